/*
 * Drives the main screen against the stub server: login through the login activity's redirect
 * handling, logout, paging through audio lists, search with its local filter, the row dialog's
 * author search, list errors and exit. Tests read the activity's fields directly (_optionsMenu,
 * _audioTableLayout, _searchView). They wait on them with pumpUntil, because loading runs through
 * started services and other threads. showList is the shared check: a list opens with the expected
 * titles, and clicking More reaches its end.
 */
package me.mill.vmuz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import me.mill.vmuz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ui.table.MoreTableRow;
import vk.VkApiProvider;

public class MainScreenTest extends HostTestBase {
    private static boolean visible(MainActivity activity, int id) {
        // Reads visibility from the menu the activity kept, not from a rendered toolbar.
        return activity._optionsMenu.findItem(id).isVisible();
    }

    /** The shown More row, or null. */
    private static MoreTableRow moreRow(MainActivity activity) {
        for (int i = 0; i < activity._audioTableLayout.getChildCount(); i++) {
            View child = activity._audioTableLayout.getChildAt(i);
            if (child instanceof MoreTableRow && child.getVisibility() == View.VISIBLE)
                return (MoreTableRow) child;
        }
        return null;
    }

    /** Live threads of the executors' default thread factory ("pool-N-thread-M"). */
    private static long poolThreads() {
        // Counts by name prefix alone, so the value is only useful as a difference against a
        // baseline taken earlier.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** Clicks the menu item, waits for the rows and pages on to the list's end. */
    private void showList(MainActivity activity, int menuItem, String title, String... expected) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Waits for the first page before checking the title and rows.
        pumpUntil(() -> !rows(activity).isEmpty());
        assertEquals(title, activity.getTitle().toString());
        assertEquals(Arrays.asList(expected), titles(activity));

        // The More row must exist after the first page. Clicking it requests more, and the end is
        // seen when the row disappears and the end-of-list toast shows.
        moreRow(activity).performClick();
        pumpUntil(() -> moreRow(activity) == null);
        assertEquals(activity.getString(R.string.audio_list_end), ShadowToast.getTextOfLatestToast());
        // The unchanged count shows the request for more added no rows.
        assertEquals(expected.length, rows(activity).size());
    }

    @Test
    public void logInThroughTheOAuthRedirect() {
        MainActivity activity = launch();
        assertTrue(visible(activity, R.id.action_login));
        assertFalse(visible(activity, R.id.action_audios));

        shadowOf(activity).clickMenuItem(R.id.action_login);
        // The login screen is started for a result. Its intent builds LoginActivity and is later
        // used again to deliver the result back.
        Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        WebView webView = login._webView;
        // Feeding the redirect URL straight to the WebViewClient replays the page start without
        // loading anything; the fragment carries the token, expiry and user id.
        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                "https://oauth.vk.com/blank.html#access_token=token-ivan&expires_in=0&user_id=1", null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Robolectric does not route the login result back on its own, so it is handed over
        // explicitly.
        shadowOf(activity).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The logout title gains the user's name only after the profile is fetched, so the test
        // waits for it before checking the exact text.
        pumpUntil(() -> activity._optionsMenu.findItem(R.id.action_logout).getTitle().toString().contains("Testov"));
        assertEquals("Log out (Testov Ivan)", activity._optionsMenu.findItem(R.id.action_logout).getTitle().toString());
        assertFalse(visible(activity, R.id.action_login));
        assertTrue(visible(activity, R.id.action_logout));
        assertTrue(visible(activity, R.id.action_audios));
        assertTrue(visible(activity, R.id.action_search));
        // New VkApiProvider instances see the session, so it was stored and not merely held by the
        // activity.
        assertTrue(new VkApiProvider(app).isLogined());
        assertEquals(1, new VkApiProvider(app).getMyId());
    }

    @Test
    public void anErrorRedirectCancelsTheLogin() {
        // Built without an intent, since only the error redirect is under test.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login._webView).getWebViewClient().onPageStarted(login._webView,
                "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied", null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void logOut() {
        login();
        MainActivity activity = launch();
        // Loads a list first, so that logout can be seen to empty the table.
        showList(activity, R.id.action_my_audios_list, "My audios", "First Light", "Second Wind", "Night Drive", "Paper Moon");

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Checked right after the click with no pumping, so logout must update the menu and table
        // synchronously.
        assertTrue(visible(activity, R.id.action_login));
        assertFalse(visible(activity, R.id.action_logout));
        assertFalse(visible(activity, R.id.action_audios));
        assertTrue(rows(activity).isEmpty());
        assertFalse(new VkApiProvider(app).isLogined());
    }

    @Test
    public void myAudiosAndWallPage() {
        // Baseline of pool threads taken before this test's login and requests.
        long threads = poolThreads();
        login();
        MainActivity activity = launch();
        showList(activity, R.id.action_my_audios_list, "My audios", "First Light", "Second Wind", "Night Drive", "Paper Moon");
        showList(activity, R.id.action_my_audios_list_wall, "Wall: My audios", "Morning Rain", "Glass River", "Loud Garage");
        // Each request ran in a service that stopped itself; only the latest one's worker is left.
        pumpUntil(() -> poolThreads() <= threads + 1);
    }

    @Test
    public void recommendationsAndPopular() {
        login();
        MainActivity activity = launch();
        showList(activity, R.id.action_my_audios_list_recommendations, "Recommendations",
                "Morning Rain", "Blue Hour", "Glass River", "Quiet Street");
        // All thirteen popular titles arrive on the first page; the More click still has to reach
        // the end.
        showList(activity, R.id.action_popular_audios, "Popular", "Morning Rain", "Night Drive", "Glass River",
                "Loud Garage", "Smoky Room", "First Light", "Blue Hour", "Basement Echo", "Second Wind", "Quiet Street",
                "Paper Moon", "No Extension", "Long Set");
    }

    @Test
    public void searchSubmitFilterAndLeave() {
        login();
        MainActivity activity = launch();
        // The SearchView lives in the collapsible action view, so it is expanded before a query is
        // set.
        MenuItemCompat.expandActionView(activity._optionsMenu.findItem(R.id.action_search));
        // Submitting sends the query to the server, and the results arrive asynchronously.
        activity._searchView.setQuery("mock orchestra", true);
        pumpUntil(() -> rows(activity).size() == 2);
        assertEquals("Search: mock orchestra", activity.getTitle().toString());
        assertEquals(Arrays.asList("Night Drive", "Morning Rain"), titles(activity));

        // An unsubmitted query only filters the loaded rows, so no pumping is needed: "rain" keeps
        // "Morning Rain" and drops "Night Drive".
        activity._searchView.setQuery("rain", false);
        assertEquals(Arrays.asList("Morning Rain"), titles(activity));

        View queryText = activity._searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Losing focus on the query text drops the local filter and brings back both result rows.
        queryText.getOnFocusChangeListener().onFocusChange(queryText, false);
        assertEquals(Arrays.asList("Night Drive", "Morning Rain"), titles(activity));
    }

    @Test
    public void searchTheAuthorFromTheRowDialog() {
        login();
        MainActivity activity = launch();
        showList(activity, R.id.action_my_audios_list, "My audios", "First Light", "Second Wind", "Night Drive", "Paper Moon");
        // Long-clicking the fourth row ("Paper Moon") opens its dialog; item 1 of that dialog's
        // list starts a search for the row's author.
        rows(activity).get(3).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Waits for both the title and the row count, because the title can change before the
        // results land.
        pumpUntil(() -> activity.getTitle().toString().equals("Search: Dummy Duo") && rows(activity).size() == 2);
        assertEquals(Arrays.asList("Paper Moon", "Glass River"), titles(activity));
    }

    @Test
    public void listErrorsShowTheirMessageAndDropTheProgressRow() {
        // With this token the server answers the popular-list request with an error, which the app
        // reports through the get-audios error toast.
        new VkApiProvider(app).login("refused-token", 1);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_popular_audios);
        pumpUntil(() -> activity.getString(R.string.get_audios_error).equals(ShadowToast.getTextOfLatestToast()));
        // The progress row is removed after a failure as well as after success.
        assertEquals(null, moreRow(activity));

        // With the server stopped, the request cannot connect, and the app reports a network error
        // instead.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_popular_audios);
        pumpUntil(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, moreRow(activity));
    }

    @Test
    public void exitFinishes() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }
}
