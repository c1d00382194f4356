/*
 * Shows the user's friends in a paged, searchable table and returns the chosen friend to the
 * calling activity. On creation the table is cleared and the first page is requested by starting
 * VkService with an offset and a ResultReceiver. The receiver appends each returned page, then
 * adds a "more" row whose click asks for the next offset. The current search query is kept in a
 * field so each newly arrived page is filtered too. Tapping a row opens a dialog whose two choices
 * both finish the activity with RESULT_OK and the friend's id and names.
 */
package me.mill.vmuz.activity;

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

import com.perm.kate.api.User;

import java.util.ArrayList;

import me.mill.vmuz.R;

import ui.dialog.user.UserDialog;
import ui.table.MoreTableRow;
import ui.table.user.UserTableLayout;
import ui.table.user.UserTableRow;

import vk.VkApiProvider;
import vk.VkService;

public final class UsersActivity extends ActionBarActivity {

    /**
     * Tells the caller which dialog choice was picked; it is put into EXTRA_RESULT as a
     * Serializable enum value.
     */
    public enum Result {
        LIST,
        WALL
    }

    /**
     * Keys of the result intent; their string values differ from the constant names, so the caller
     * must read the extras through these constants.
     */
    public static final String EXTRA_RESULT         = "result";
    public static final String EXTRA_USER_ID        = "user_id";
    public static final String EXTRA_USER_FIRST_NAME = "user_name";
    public static final String EXTRA_USER_LAST_NAME  = "user_surname";
	
	static final String LOG_TAG = "UsersActivity";
		
	Menu _optionsMenu;
	SearchView _searchView;
	UserTableLayout _userTableLayout;
	VkUsersRequester _vkUsersRequester;
	/**
	 * Starts empty so pages arriving before any query are not filtered; it holds the last query
	 * text until the search field loses focus.
	 */
	String _searchText = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.users_layout);
        setTitle(getResources().getString(R.string.friends));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        initUserTableUi();
        // The request comes after the table is bound, because getMyFriends clears that table and
        // adds a progress row to it.
        initVkUsersRequesterAndRequest();
    }
    
    
    private void initUserTableUi() {
    	_userTableLayout = (UserTableLayout)findViewById(R.id.userTable);
    	_userTableLayout.setOnRowEventListener(new UserRowEventListener());
    }
    
    
    private void initVkUsersRequesterAndRequest() {
    	_vkUsersRequester = new VkUsersRequester();
    	_vkUsersRequester.getMyFriends();
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	_optionsMenu = menu;
        getMenuInflater().inflate(R.menu.users, _optionsMenu);
        // _optionsMenu must already be set here, since initSearchView looks up the search item in
        // it.
        initSearchView();
        return true;
    }
    
    
    private void initSearchView () {
    	MenuItem searchItem = _optionsMenu.findItem(R.id.action_users_search);
    	_searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
    	SearchViewListener searchViewListener = new SearchViewListener();
    	_searchView.setQueryHint(getResources().getString(R.string.search));
    	_searchView.setOnQueryTextListener(searchViewListener);
    	_searchView.setOnQueryTextFocusChangeListener(searchViewListener);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled; it finishes without calling setResult, so the caller
        // gets the default canceled result.
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	break;
	        	
	        default:
	        	return true;
        }
        
        return true;
    }

    
    class UserRowEventListener implements UserTableRow.OnEventListener {

		@Override
		public void onUserClick(User user) {
			showUserDialog(user);
		}
    	
		
    	private void showUserDialog(User user) {
    		UserDialog dialog = new UserDialog(UsersActivity.this, user);
    		dialog.setOnClickListener(new UserDialog.OnClickListener() {

				@Override
				public void onListClick(User user) {
			    	// The list and wall handlers build the same intent and differ only in the
			    	// Result value they put.
			    	Intent result = new Intent();
		            result.putExtra(EXTRA_RESULT, Result.LIST);
			    	result.putExtra(EXTRA_USER_ID, user.uid);
			    	result.putExtra(EXTRA_USER_FIRST_NAME, user.first_name);
			    	result.putExtra(EXTRA_USER_LAST_NAME, user.last_name);
			    	setResult(RESULT_OK, result);
	      	    	finish();
				}

				@Override
				public void onWallClick(User user) {
			    	Intent result = new Intent();
		            result.putExtra(EXTRA_RESULT, Result.WALL);
			    	result.putExtra(EXTRA_USER_ID, user.uid);
			    	result.putExtra(EXTRA_USER_FIRST_NAME, user.first_name);
			    	result.putExtra(EXTRA_USER_LAST_NAME, user.last_name);
			    	setResult(RESULT_OK, result);
	      	    	finish();
				}
    		});
    		dialog.show();
    	}

    }
    
    
	class VkUsersRequester {
		VkUsersReceiver _vkUsersReceiver;
		
		public VkUsersRequester() {
			initVkUsersReceiver();
		}
		
		
		private void initVkUsersReceiver() {
			// The Handler is created on the thread running onCreate, so onReceiveResult runs there
			// and can change the table directly.
			_vkUsersReceiver = new VkUsersReceiver(new Handler());
		}
			
		
		/**
		 * This public entry point starts over at offset 0, while the private overload used for
		 * later pages keeps the rows already shown.
		 */
		public void getMyFriends() {
			_userTableLayout.clear();
			getMyFriends(0);
		}
		
		
		private void getMyFriends(long offset) {
			_userTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);
	    	Intent intent = new Intent(UsersActivity.this, VkService.class);
			int request = VkService.Operation.toInt(VkService.Operation.GET_MY_FRIENDS);
			intent.putExtra(VkService.EXTRA_REQUEST, request);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			// A ResultReceiver is Parcelable, so it travels in the intent and lets the service
			// send its results back to this activity.
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkUsersReceiver);
			UsersActivity.this.startService(intent);
		}
				
	}
		 
	
	class VkUsersReceiver extends ResultReceiver {

		public VkUsersReceiver(Handler handler) {
			super(handler);
		}

    	
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// Any other result code is ignored, and the progress row stays in place.
			if (resultCode == VkService.RESULT_RESPONSE_USERS) {
				processUsersResult(resultData);
			}
		}


		protected void processUsersResult(Bundle resultData) {
			VkService.Operation op = VkService.Operation.fromInt(resultData.getInt(VkService.KEY_REQUEST));
			VkService.Error ex = VkService.Error.fromInt(resultData.getInt(VkService.KEY_RESPONSE_EXCEPTION));
			
	        if (ex == VkService.Error.NO) {
	        	switch (op) { 
		        	case GET_MY_FRIENDS: 
		        		setMyFriends(resultData);
		        		break;
		        		
		        	// GET_MY_FRIENDS_ALL leaves the table unchanged, while any other error-free
		        	// operation only drops the more row.
		        	case GET_MY_FRIENDS_ALL:
		        		break;
		        		
		        	default:
		        		_userTableLayout.removeMoreTableRow();
		        		break;
	        	}
	        	
	        } else {
	        	// An IO error shows the network message and any other error shows the friends
	        	// message; both then remove the more row.
	        	if (ex == VkService.Error.IO) { 
	     			Toast.makeText(getApplicationContext(), 
	     					getString(R.string.network_error), Toast.LENGTH_LONG).show();
	     		}
	        	else {
	        		Toast.makeText(getApplicationContext(), 
	     					getString(R.string.get_friends_error), Toast.LENGTH_LONG).show();
	        	}
	   	   		_userTableLayout.removeMoreTableRow();
	        }
		}
		

		private void setMyFriends(Bundle resultData) {
        	@SuppressWarnings("unchecked")
			final ArrayList<User> users = (ArrayList<User>)resultData.getSerializable(VkService.KEY_RESPONSE);
        	// This is the offset the page was requested with. With offset 0, a click on the more
        	// row requests 0 + OFFSET_FRIENDS_STEP.
        	final long offset = resultData.getLong(VkService.KEY_OFFSET);
        	
      	   	for (User user : users) {
      	   		_userTableLayout.addUser(user);
      	   	}
      	   	
      	   	// Any non-empty page offers another request. Only an empty page ends paging and shows
      	   	// the end-of-list message, so reaching the end takes one extra request.
      	   	if (users.size() > 0) {
	       		final MoreTableRow.OnEventListener moreTableRowEventListener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						_vkUsersRequester.getMyFriends(offset + VkApiProvider.OFFSET_FRIENDS_STEP);
					}         	   				
      	   		};
      	   		_userTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, moreTableRowEventListener);
      	   	}
      	   	else {
      	   		_userTableLayout.removeMoreTableRow();
      	   		Toast.makeText(getApplicationContext(), 
 					getString(R.string.user_list_end), Toast.LENGTH_SHORT).show();
      	   	}
      	   	
      	   	// Reapplies the active query so that the newly added rows follow the current filter.
      	   	if (_searchText.length() > 0) {
      	   		_userTableLayout.search(_searchText);
      	   	}
		}
		
    }
    

	class SearchViewListener implements SearchView.OnQueryTextListener, View.OnFocusChangeListener {

    	
		@Override
	    public boolean onQueryTextChange(String text) {
			// The text is stored so that pages arriving later are filtered with it as well.
			_searchText = text;
			_userTableLayout.search(text);
	        return true;
	    }


		@Override
		public boolean onQueryTextSubmit(String text) {
			// Returning false leaves submission to the default handling; filtering has already
			// happened as the text changed.
			return false;
		}

		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// When focus is lost, the stored query is cleared and all rows are shown again, but
			// the text in the field itself is left as it is.
			if (hasFocus != true) {
				_searchText = "";
				_userTableLayout.search("");
			}
		}

	}
	
	
}
