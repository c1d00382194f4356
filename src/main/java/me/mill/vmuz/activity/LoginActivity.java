package me.mill.vmuz.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.mill.vmuz.R;

import vk.VkApiProvider;

/**
 * VK sign-in: a WebView on VK's OAuth authorize page. The redirect to REDIRECT_URL carries the
 * access token and user id in its fragment; they go back to the caller as "token" and "user_id"
 * with RESULT_OK. An error redirect, or Back, gives RESULT_CANCELED.
 */
public final class LoginActivity extends Activity {
	static final String LOG_TAG = "LoginActivity";

	static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";
	static final String SCOPE = "audio,wall,friends,groups,offline";

	WebView _webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.login);

		_webView = new WebView(this);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new LoginWebViewClient());
		setContentView(_webView);

		_webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + VkApiProvider.API_ID + "&scope=" + SCOPE
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URL) + "&display=touch&response_type=token");
	}

	class LoginWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			processUrl(url);
		}

		private void processUrl(String url) {
			if (url == null || !url.startsWith(REDIRECT_URL))
				return;

			// The reply is in the fragment: access_token=...&expires_in=...&user_id=..., or error=...
			String fragment = Uri.parse(url).getEncodedFragment();
			Uri params = Uri.parse("?" + (fragment == null ? "" : fragment));
			String token = params.getQueryParameter("access_token");
			String userId = params.getQueryParameter("user_id");

			if (token != null && userId != null) {
				Intent result = new Intent();
				result.putExtra("token", token);
				result.putExtra("user_id", Long.parseLong(userId));
				setResult(RESULT_OK, result);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
