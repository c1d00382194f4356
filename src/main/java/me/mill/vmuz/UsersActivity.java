/*
 * Shows a paged list of friends fetched through VkService, lets the user filter it from an action
 * bar search view, and hands a chosen friend back to the calling activity. onCreate binds the list
 * and starts the first request. VkUsersRequester sends each page request with an offset and a
 * ResultReceiver. VkUsersReceiver handles the reply by appending users and installing scroll and
 * "more" listeners that ask for the next page. The current search text and focus flag are shared
 * state: they decide whether reaching the list end fetches automatically, and the filter is
 * reapplied after every page.
 */
package me.mill.vmuz;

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

import ui.dialog.user.UserDialog;
import ui.table.BaseListView;
import ui.table.BaseView;
import ui.table.LoaderView;
import ui.table.user.UserListView;
import ui.table.user.UserView;

import vk.VkApiProvider;
import vk.VkService;

public final class UsersActivity extends ActionBarActivity
{
	static final String LOG_TAG = "UsersActivity";
	
	/**
	 * Key for a Result enum value; showUserDialog always writes it together with the id and both
	 * name extras before finishing.
	 */
	public static final String EXTRA_RESULT = "result";	
	public enum Result
	{
		LIST,
		WALL
	}
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_USER_FIRST_NAME = "user_name";
	public static final String EXTRA_USER_LAST_NAME = "user_surname";
	
	private UserListView _userListView;
	private VkUsersRequester _vkUsersRequester;
	private Menu _optionsMenu;
	private SearchView _searchView;
	/**
	 * While true, reaching the end of the list shows the LOAD_MORE button instead of fetching the
	 * next page on its own.
	 */
	private boolean _isSearchViewFocused = false;
	private String _searchText = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.users_activity);
		
		setTitle(getResources().getString(R.string.friends));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		initGroupListView();
		// Must follow initGroupListView, because getMyFriends immediately clears and drives
		// _userListView.
		initVkUsersRequesterAndRequest();
	}

	private void initGroupListView() 
	{
		_userListView = (UserListView)findViewById(R.id.userListView);
		UserViewListener listener = new UserViewListener();
		_userListView.setOnUserClickListener(listener);
	}

	private void initVkUsersRequesterAndRequest() 
	{
		_vkUsersRequester = new VkUsersRequester();
		
		_vkUsersRequester.getMyFriends();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		_optionsMenu = menu;
		
		getMenuInflater().inflate(R.menu.users, _optionsMenu);
		
		initSearchView();
		
		return true;
	}

	private void initSearchView() 
	{
		// Runs from onCreateOptionsMenu, so _optionsMenu is already set when the item is looked up
		// here.
		MenuItem searchItem = _optionsMenu.findItem(R.id.action_users_search);		
		_searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		_searchView.setQueryHint(this.getResources().getString(R.string.search));
		_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{		
			@Override
			public boolean onQueryTextSubmit(String query) 
			{
				// Returning false leaves submit to SearchView's default handling; filtering
				// already happens on every text change.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String text) 
			{	
				_searchText = text;				
				_userListView.search(_searchText);
				
				return true;
			}
		});
		_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() 
		{			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Gaining focus reapplies the query already typed; losing focus resets the filter
				// to empty so the full list shows, while the text in the view itself is left as
				// is.
				_isSearchViewFocused = hasFocus;
				
				if(_isSearchViewFocused)
				{
					_searchText = _searchView.getQuery().toString();					
					_userListView.search(_searchText);					
				}
				else
				{
					_searchText = "";					
					_userListView.search(_searchText);
				}				
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Home finishes the activity but still falls through to the superclass handler.
			case android.R.id.home:
				this.finish();
				break;				
		}		
		
		return super.onOptionsItemSelected(item);
	}
	
	private class VkUsersRequester
	{
		VkUsersReceiver _vkUsersReceiver;
		
		public VkUsersRequester()
		{
			initVkUsersReceiver();
		}

		private void initVkUsersReceiver() 
		{
			// The Handler binds to the thread building the requester, the main thread in onCreate,
			// so onReceiveResult can touch views.
			_vkUsersReceiver = new VkUsersReceiver(new Handler());
		}

		public void getMyFriends()
		{
			// Clearing before offset 0 makes a fresh load replace the list instead of appending to
			// it.
			_userListView.clear();
			
			getMyFriends(0);
		}
		
		/**
		 * Each call shows the loader, rebinds retry to this same offset so a failed page is
		 * requested again exactly, and removes the scroll listener so atEnd cannot send a
		 * duplicate request while this one is pending.
		 */
		private void getMyFriends(final long offset)
		{
			_userListView.getLoaderView().show(LoaderView.State.LOADING);
			_userListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					getMyFriends(offset);
				}
			});
			
			_userListView.removeOnScrollListener();			
			
			Intent intent = new Intent(UsersActivity.this, VkService.class);				
			int operation = VkService.Operation.toInt(VkService.Operation.GET_MY_FRIENDS);			
			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkUsersReceiver);				
			startService(intent);
		}
	}
	

	private class UserViewListener implements BaseView.OnClickListener
	{
		@Override
		public void onClick(BaseView baseView) 
		{
			// A null view is skipped, so no dialog opens for it.
			UserView userView = (UserView)baseView;			
			if(userView != null)
				showUserDialog(userView.getUser());
		}
	}
	
	private void showUserDialog(User user) 
	{	
		UserDialog dialog = new UserDialog(this, user);
		dialog.setOnClickListener(new UserDialog.OnClickListener() 
		{			
			@Override
			public void onWallClick(User user) 
			{								
				// The wall and list choices build identical results except for the Result value.
				Intent intent = new Intent();
				intent.putExtra(EXTRA_RESULT, Result.WALL);
				intent.putExtra(EXTRA_USER_ID, user.uid);
				intent.putExtra(EXTRA_USER_FIRST_NAME, user.first_name);
				intent.putExtra(EXTRA_USER_LAST_NAME, user.last_name);
				setResult(RESULT_OK, intent);				
		        finish();
			}
			
			@Override
			public void onListClick(User user) 
			{					
				Intent intent = new Intent();
				intent.putExtra(EXTRA_RESULT, Result.LIST);
				intent.putExtra(EXTRA_USER_ID, user.uid);
				intent.putExtra(EXTRA_USER_FIRST_NAME, user.first_name);
				intent.putExtra(EXTRA_USER_LAST_NAME, user.last_name);				
				setResult(RESULT_OK, intent);				
		        finish();				
			}
		});
		dialog.show();
	}
	
	private class VkUsersReceiver extends ResultReceiver
	{

		public VkUsersReceiver(Handler handler) 
		{
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) 
		{
			// A NullPointerException while reading the reply is treated like a failed request: the
			// loader hides and a generic error shows.
			try
			{
				super.onReceiveResult(resultCode, resultData);			
				
				// result code sent by VkService for a friends request
				if (resultCode == VkService.RESULT_RESPONSE_USERS) 
				{
			    	// Other result codes are ignored, leaving the loader in its current state.
			    	processResult(resultData);			    	
			    }
			}
			catch(NullPointerException e)
			{
				_userListView.getLoaderView().hide();

				Toast.makeText(getApplicationContext(), 
	                     getString(R.string.get_friends_error), 
	                     Toast.LENGTH_LONG).show();
			}
		}
		
		protected void processResult(Bundle resultData) 
		{
			int requestInt = resultData.getInt(VkService.KEY_REQUEST);
	    	VkService.Operation operation = VkService.Operation.fromInt(requestInt);
	    	int exceptionInt = resultData.getInt(VkService.KEY_RESPONSE_EXCEPTION);
	    	VkService.Error error = VkService.Error.fromInt(exceptionInt);
	    	   	
	    	// Only an IO error switches the loader to RETRY, whose button re-requests the same
	    	// offset; the remaining errors just hide the loader after a message.
	    	if(error == VkService.Error.NO)
	    	{
	    		switch(operation)
				{
					case GET_MY_FRIENDS:
						setMyFriends(resultData);
						break;
				}						
	    		
	    		_userListView.getLoaderView().hide();
	    	}
	    	else if(error == VkService.Error.IO)
	    	{
	    		Toast.makeText(getApplicationContext(), 
	                     	   getString(R.string.network_error), 
	                     	   Toast.LENGTH_LONG).show();
	    		
	    		_userListView.getLoaderView().show(LoaderView.State.RETRY);
	    	}
	    	else if(error == VkService.Error.NULL_POINTER)
	    	{
	    		Toast.makeText(getApplicationContext(), 
                     	   getString(R.string.api_authorization_error), 
                     	   Toast.LENGTH_LONG).show();
	    		
	    		_userListView.getLoaderView().hide();
	    	}
	    	else
	    	{
	    		Toast.makeText(getApplicationContext(), 
	                     	   getString(R.string.get_friends_error), 
	                     	   Toast.LENGTH_LONG).show();
	    		
	    		_userListView.getLoaderView().hide();
	    	}
		}		
		
		private void setMyFriends(Bundle resultData)
		{
			ArrayList<User> list = (ArrayList<User>) resultData.getSerializable(VkService.KEY_RESPONSE);
			// The service echoes back the offset of this page; the next request adds the step to
			// it, so offset 0 leads to a request at OFFSET_FRIENDS_STEP, and that one to twice the
			// step.
			final long offset = resultData.getLong(VkService.KEY_OFFSET);
			
			for(User item : list)
			{
				_userListView.addUser(item);
			}
			
			// An empty page installs no scroll or more listener, and since getMyFriends removed
			// the old scroll listener, automatic paging stops there.
			if(list.size() > 0)
			{
				_userListView.setOnScrollListener(new BaseListView.OnScrollListener()
				{
					@Override
					public void atEnd() 
					{
						if(_isSearchViewFocused)
						{
							// Paging is held back while searching; the user must tap the more
							// button to fetch.
							_userListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
						}
						else
						{
							_vkUsersRequester.getMyFriends(offset + VkApiProvider.OFFSET_FRIENDS_STEP);
						}
					}
					
					@Override
					public void atBegin() {}
				});
				
				// The more button requests the same next offset as atEnd, so either path continues
				// from this page.
				_userListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() 
		    	{				
					@Override
					public void onClick(View v) 
					{
						_vkUsersRequester.getMyFriends(offset + VkApiProvider.OFFSET_FRIENDS_STEP);				
					}
				});
			}
			
			// New rows arrive unfiltered, so an active search is reapplied to include them.
			if(_searchText.length() > 0)
			{
				_userListView.search(_searchText);
			}
		}
	}
}
