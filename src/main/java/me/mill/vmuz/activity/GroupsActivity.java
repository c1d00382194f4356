/*
 * Loads the user's groups page by page into a table, lets the user filter them with a search box,
 * and returns the chosen group to the calling activity. At creation the requester clears the table
 * and starts VkService with an intent that carries an operation code, an offset and a
 * ResultReceiver. The receiver adds each returned group, then adds a "more" row whose click asks
 * for the next offset. The query text is kept in a field so that every page that arrives is
 * filtered again. Picking list or wall in the group dialog sets RESULT_OK with the choice, the
 * group id and the name, then finishes.
 */
package me.mill.vmuz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.perm.kate.api.Group;

import java.util.ArrayList;

import me.mill.vmuz.R;

import ui.dialog.group.GroupDialog;
import ui.table.MoreTableRow;
import ui.table.MoreTableRow.State;
import ui.table.group.GroupTableLayout;
import ui.table.group.GroupTableRow;

import vk.VkApiProvider;
import vk.VkService;
import vk.VkService.Operation;
import vk.VkService.Error;

public final class GroupsActivity extends ActionBarActivity {

	final static String LOG_TAG = "GroupsActivity";

	public enum Result {
		LIST, WALL
	}

	/**
	 * The caller reads these keys from the result intent; EXTRA_RESULT holds a Result value passed
	 * as a Serializable enum.
	 */
	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_GROUP_ID = "group_id";
	public static final String EXTRA_GROUP_NAME = "group_name";

	/**
	 * Shared by the search listener, the row listener, the requester and the receiver, so it must
	 * be set before any request is sent.
	 */
	GroupTableLayout _groupTableLayout;
	VkGroupsRequester _vkGroupsRequester;

	Menu _optionsMenu;
	SearchView _searchView;
	/**
	 * An empty string means no filter; the receiver checks its length before reapplying the filter
	 * to a new page.
	 */
	String _searchText = "";

	public GroupsActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.groups_layout);
		setTitle(getResources().getString(R.string.groups));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		initGroupTableUi();
		// This must run after initGroupTableUi, because the request clears the table and adds a
		// progress row to it right away.
		initVkGroupsRequesterAndRequest();
	}

	private void initGroupTableUi() {
		_groupTableLayout = (GroupTableLayout) findViewById(R.id.groupTable);

		_groupTableLayout.setOnRowEventListener(new GroupRowEventListener());
	}

	private void initVkGroupsRequesterAndRequest() {
		_vkGroupsRequester = new VkGroupsRequester();
        _vkGroupsRequester.getMyGroups();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_optionsMenu = menu;

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.groups, _optionsMenu);

		// This depends on _optionsMenu being assigned above, since it looks up the search item in
		// that menu.
		initSearchView();

		return true;
	}

	private void initSearchView() {
		MenuItem searchItem = _optionsMenu
				.findItem(R.id.action_groups_search);
		_searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);

		SearchViewListener searchViewListener = new SearchViewListener();

		_searchView
				.setQueryHint(getResources().getString(R.string.search));

		_searchView.setOnQueryTextListener(searchViewListener);
		_searchView.setOnQueryTextFocusChangeListener(searchViewListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// True is returned for every item, including ones not handled by the switch.
		return true;
	}

	protected class SearchViewListener implements
			SearchView.OnQueryTextListener, View.OnFocusChangeListener {

		@Override
		public boolean onQueryTextChange(String searchText) {
			_searchText = searchText;

			_groupTableLayout.search(searchText);

			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String text) {
			// Returning false leaves the submit to the SearchView's default handling; filtering
			// already happens on each text change.
			return false;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// When focus is lost the filter and the stored text are both reset, so the full list
			// shows again.
			if (!hasFocus) {
				_searchText = "";
				_groupTableLayout.search("");
			}
		}
	}

	protected class GroupRowEventListener implements GroupTableRow.OnEventListener {
		@Override
		public void onGroupClick(Group group) {
			showGroupDialog(group);
		}

		private void showGroupDialog(Group group) {
			GroupDialog groupDialog = new GroupDialog(GroupsActivity.this,
					group);

			groupDialog.setOnClickListener(new GroupDialog.OnClickListener() {

				@Override
				public void onListClick(Group group) {
					Intent result = new Intent();
					result.putExtra(EXTRA_RESULT, Result.LIST);
					result.putExtra(EXTRA_GROUP_ID, group.gid);
					result.putExtra(EXTRA_GROUP_NAME, group.name);

					setResult(RESULT_OK, result);
					finish();
				}

				@Override
				public void onWallClick(Group group) {
					Intent result = new Intent();
					result.putExtra(EXTRA_RESULT, Result.WALL);
					result.putExtra(EXTRA_GROUP_ID, group.gid);
					result.putExtra(EXTRA_GROUP_NAME, group.name);

					setResult(RESULT_OK, result);
					finish();
				}
			});

			groupDialog.show();
		}
	}

	class VkGroupsRequester {
		VkGroupsReceiver _vkGroupsReceiver;

		public VkGroupsRequester() {
			initVkGroupsReceiver();
		}

		private void initVkGroupsReceiver() {
			// A Handler built with no looper uses the thread that creates it. Here that is the
			// thread running onCreate, so onReceiveResult and its table updates run on that
			// thread.
			_vkGroupsReceiver = new VkGroupsReceiver(new Handler());
		}

		public void getMyGroups() {
			// A fresh load always restarts at offset 0 on an empty table.
			_groupTableLayout.clear();
			getMyGroups(0);
		}

		private void getMyGroups(long offset) {
            // This progress row stays until a result replaces it with a "more" row or removes it.
            _groupTableLayout.addMoreTableRow(State.PROGRESS_BAR, null);

			Intent intent = new Intent(GroupsActivity.this, VkService.class);

			int operation = Operation.toInt(Operation.GET_MY_GROUPS);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkGroupsReceiver);

			startService(intent);
		}
	}

	class VkGroupsReceiver extends ResultReceiver {

		public VkGroupsReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// Result code of the groups request
			if (resultCode == VkService.RESULT_RESPONSE_GROUPS) {
				processGroupsResult(resultData);
			}
		}

		protected void processGroupsResult(Bundle resultData) {
			Operation op = Operation.fromInt(resultData
					.getInt(VkService.KEY_REQUEST));
			Error exception = Error.fromInt(resultData
					.getInt(VkService.KEY_RESPONSE_EXCEPTION));

			// A GET_MY_GROUPS_ALL result leaves the table unchanged, while any other unexpected
			// operation removes the progress row.
			if (exception == Error.NO) {
				switch (op) {
				case GET_MY_GROUPS:
					setMyGroups(resultData);
					break;

				case GET_MY_GROUPS_ALL:
					break;

				default:
                    _groupTableLayout.removeMoreTableRow();
					break;
				}
			} else {
				if (exception == Error.IO) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.get_groups_error),
							Toast.LENGTH_LONG).show();
				}
                // This runs on both error paths, so the user has no row left to retry from.
                _groupTableLayout.removeMoreTableRow();
			}
		}

		private void setMyGroups(Bundle resultData) {
			final ArrayList<Group> groups = (ArrayList<Group>) resultData
					.getSerializable(VkService.KEY_RESPONSE);
			// The offset comes back with the response, so the next page uses it plus
			// OFFSET_GROUPS_STEP. For example, offset 0 leads to OFFSET_GROUPS_STEP, and that
			// leads to twice the step.
			final long offset = resultData.getLong(VkService.KEY_OFFSET);

			for (Group group : groups) {
				_groupTableLayout.addGroup(group);
			}

			// An empty page is taken as the end of the list, so no "more" row is added after it.
			if (groups.size() > 0) {
                MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						// Next page of 200 groups
						_vkGroupsRequester.getMyGroups(offset + VkApiProvider.OFFSET_GROUPS_STEP);
					}
				};
                _groupTableLayout.addMoreTableRow(State.TEXT, listener);
			} else {
                _groupTableLayout.removeMoreTableRow();
				Toast.makeText(GroupsActivity.this.getApplicationContext(),
						getString(R.string.group_list_end), Toast.LENGTH_SHORT)
						.show();
			}

			// Rows added after a query was typed are not yet filtered, so the stored query is
			// applied again to the whole table.
			if (_searchText.length() > 0) {
				_groupTableLayout.search(_searchText);
			}
		}
	}
}
