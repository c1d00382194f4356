/*
 * Shows the user's groups and returns the one the user picks to the calling activity. Pages of
 * groups are requested from VkService, and the answers come back through a ResultReceiver. Each
 * page is appended to the list, and the next page loads on reaching the end of the list or on the
 * more button. A search view filters the shown groups. Picking a group opens a dialog, and its
 * list or wall choice is put into the result intent.
 */
package me.mill.vmuz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.perm.kate.api.Group;

import java.util.ArrayList;

import ui.dialog.group.GroupDialog;
import ui.table.BaseListView;
import ui.table.BaseView;
import ui.table.LoaderView;
import ui.table.group.GroupListView;
import ui.table.group.GroupView;

import vk.VkApiProvider;
import vk.VkService;

public final class GroupsActivity extends ActionBarActivity {
	final static String LOG_TAG = "GroupsActivity";

	/**
	 * Keys of the result intent, which carries a Result plus the chosen group's gid and name.
	 */
	public final static String EXTRA_GROUP_ID = "group_id";
	public final static String EXTRA_GROUP_NAME = "group_name";
	public final static String EXTRA_RESULT = "result";

	public enum Result {
		LIST,
		WALL,
	}

	private GroupListView _groupListView;
	private VkGroupsRequester _vkGroupsRequester;

	private Menu _optionsMenu;
	private SearchView _searchView;
	/**
	 * While true, reaching the list end shows the LOAD_MORE button instead of fetching the next
	 * page at once.
	 */
	private boolean _isSearchViewFocused = false;

	/**
	 * Kept so the filter can be applied again after each new page arrives.
	 */
	private String _searchText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_activity);

		setTitle(getResources().getString(R.string.groups));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before the request, because getMyGroups clears and drives _groupListView.
		initGroupListView();

		initVkGroupsRequesterAndRequest();
	}

	private void initGroupListView() {
		_groupListView = (GroupListView) findViewById(R.id.groupListView);

		GroupViewListener groupViewListener = new GroupViewListener();
		_groupListView.setOnGroupClickListener(groupViewListener);
	}

	private void initVkGroupsRequesterAndRequest() {
		_vkGroupsRequester = new VkGroupsRequester();
		_vkGroupsRequester.getMyGroups();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored so initSearchView can look up the search action item.
		_optionsMenu = menu;

		getMenuInflater().inflate(R.menu.groups, _optionsMenu);

		initSearchView();

		return true;
	}

	private void initSearchView() {
		MenuItem actionSearchItem = _optionsMenu
				.findItem(R.id.action_groups_search);
		_searchView = (SearchView) MenuItemCompat.getActionView(actionSearchItem);
		_searchView.setQueryHint(getResources().getString(R.string.search));

		SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String text) {
				_searchText = text;
				_groupListView.search(_searchText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String text) {
				// Returning false leaves the submit action to SearchView's default handling,
				// because filtering already happened on each text change.
				return false;
			}

		};
		_searchView.setOnQueryTextListener(listener);

		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				_isSearchViewFocused = hasFocus;

				// Gaining focus applies the current query again. Losing focus clears the filter,
				// so all loaded groups show again.
				if (_isSearchViewFocused == true) {
					_searchText = _searchView.getQuery().toString();
					_groupListView.search(_searchText);
				}
				else {
					_searchText = "";
					_groupListView.search(_searchText);
				}
			}
		};
		_searchView.setOnQueryTextFocusChangeListener(focusListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation closes the activity without setting a result.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class GroupViewListener implements BaseView.OnClickListener {
		@Override
		public void onClick(BaseView baseView) {
			GroupView groupView = (GroupView) baseView;
			if (groupView != null) {
				showGroupDialog(groupView.getGroup());
			}
		}
	}

	private void showGroupDialog(Group group) {
		GroupDialog groupDialog = new GroupDialog(GroupsActivity.this, group);
		groupDialog.setOnClickListener(new GroupDialog.OnClickListener() {
			@Override
			public void onListClick(Group group) {
				// Both choices return RESULT_OK with the same extras and differ only in the Result
				// value.
				Intent returnIntent = new Intent();
				returnIntent.putExtra(EXTRA_RESULT, Result.LIST);
				returnIntent.putExtra(EXTRA_GROUP_ID, group.gid);
				returnIntent.putExtra(EXTRA_GROUP_NAME, group.name);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}

			@Override
			public void onWallClick(Group group) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(EXTRA_RESULT, Result.WALL);
				returnIntent.putExtra(EXTRA_GROUP_ID, group.gid);
				returnIntent.putExtra(EXTRA_GROUP_NAME, group.name);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});
		groupDialog.show();
	}

	/**
	 * Holds one receiver that is reused for every page request.
	 */
	private class VkGroupsRequester {
		VkGroupsReceiver _vkGroupsReceiver;

		public VkGroupsRequester() {
			initVkGroupsReceiver();
		}

		private void initVkGroupsReceiver() {
			// The Handler is created on the thread that builds the requester, which here is the UI
			// thread in onCreate, so results are delivered there.
			_vkGroupsReceiver = new VkGroupsReceiver(new Handler());
		}

		public void getMyGroups() {
			// A fresh load clears old rows and starts from offset 0.
			_groupListView.clear();
			getMyGroups(0L);
		}

		private void getMyGroups(final long offset) {
			_groupListView.getLoaderView().show(LoaderView.State.LOADING);

			// The retry button captures this offset, so a retry asks for the same page again.
			_groupListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMyGroups(offset);
				}
			});

			// Removed while the request is pending, so scrolling cannot start a duplicate fetch.
			// setMyGroups adds it back only for a non-empty page.
			_groupListView.removeOnScrollListener();

			Intent intent = new Intent(GroupsActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_MY_GROUPS);
			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkGroupsReceiver);
			startService(intent);
		}
	}

	@SuppressLint("HandlerLeak")
	private class VkGroupsReceiver extends ResultReceiver {
		public VkGroupsReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// A null resultData, for example, throws inside processResult and lands in the catch,
			// which hides the loader and shows an error.
			try {
				super.onReceiveResult(resultCode, resultData);

				// result code sent by VkService
				if (resultCode == VkService.RESULT_RESPONSE_GROUPS) {
					processResult(resultData);
				}
			}
			catch (NullPointerException e) {
				_groupListView.getLoaderView().hide();

				Toast.makeText(getApplicationContext(), getString(R.string.get_groups_error), Toast.LENGTH_LONG).show();
			}
		}

		protected void processResult(Bundle resultData) {
			// Both enums are sent as ints in the bundle and decoded with fromInt.
			final VkService.Operation operation = VkService.Operation.fromInt(resultData.getInt(VkService.KEY_REQUEST));
			final VkService.Error exception = VkService.Error.fromInt(resultData.getInt(VkService.KEY_RESPONSE_EXCEPTION));

			if (exception == VkService.Error.NO) {
				switch (operation) {
					case GET_MY_GROUPS: {
						setMyGroups(resultData);
						break;
					}
				}
				_groupListView.getLoaderView().hide();
			}
			else if (exception == VkService.Error.IO) {
				Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
				_groupListView.getLoaderView().show(LoaderView.State.RETRY);
			}
			else if (exception == VkService.Error.NULL_POINTER) {
				Toast.makeText(getApplicationContext(), getString(R.string.api_authorization_error), Toast.LENGTH_LONG).show();
				_groupListView.getLoaderView().hide();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.get_groups_error), Toast.LENGTH_LONG).show();
				_groupListView.getLoaderView().hide();
			}
		}

		private void setMyGroups(Bundle resultData) {
			@SuppressWarnings("unchecked")
			ArrayList<Group> groups = (ArrayList<Group>) resultData.getSerializable(VkService.KEY_RESPONSE);
			// The echoed offset gives the next page: a page at offset 0 leads to a request at
			// OFFSET_GROUPS_STEP, then at twice that.
			final long offset = resultData.getLong(VkService.KEY_OFFSET);

			for (Group group : groups) {
				_groupListView.addGroup(group);
			}

			// An empty page sets no scroll listener, because the earlier request removed it, so
			// automatic paging stops there.
			if (groups.size() > 0) {
				BaseListView.OnScrollListener onScrollListener = new BaseListView.OnScrollListener() {
					@Override
					public void atBegin() {
					}

					@Override
					public void atEnd() {
						if (_isSearchViewFocused) {
							_groupListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
						}
						else {
							_vkGroupsRequester.getMyGroups(offset + VkApiProvider.OFFSET_GROUPS_STEP);
						}
					}
				};
				_groupListView.setOnScrollListener(onScrollListener);

				_groupListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_vkGroupsRequester.getMyGroups(offset + VkApiProvider.OFFSET_GROUPS_STEP);
					}
				});
			}

			// Newly added groups would otherwise show unfiltered while a search is active.
			if (_searchText.length() > 0) {
				_groupListView.search(_searchText);
			}
		}
	}
}
