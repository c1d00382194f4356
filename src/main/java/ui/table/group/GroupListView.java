package ui.table.group;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;

import com.perm.kate.api.Group;

import ui.table.BaseListView;
import ui.table.BaseView;

/**
 * Group list whose _views is shared by reference with the adapter as its unfiltered data.
 */
public class GroupListView extends BaseListView {

	static final String LOG_TAG = "GroupListView";
	
	private final GroupViewArray _views = new GroupViewArray();
	private GroupListViewAdapter _adapter;
	private final GroupViewListener _viewListener = new GroupViewListener();
	private BaseView.OnClickListener _onClickListener = null;
	
	public GroupListView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		initOnScrollListener();
		initAdapter();
	}
	
    private void initOnScrollListener() {
    	setOnScrollListener(new AbsListView.OnScrollListener() {
    		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// clear tags which out of screen visibility
				
				// clear prev. tag
				if (0 == firstVisibleItem) {
					// callback "top" event
					if (null != _onScrollListener) {
						_onScrollListener.atBegin();
					}
				} else if (0 < firstVisibleItem) {
					// _views.get throws when the index is out of range; the empty catch keeps the
					// scroll callback from failing on that.
					try {
						// The row just above the first visible one has left the screen, so its row
						// binding is dropped.
						// Positions are those of the shown, possibly filtered, list.
						GroupView upperView = _adapter.getItem(firstVisibleItem - 1);
						upperView.clearTag();
						Log.i(LOG_TAG, "upper cleared: " + upperView.getGroup().name);
					} catch (IndexOutOfBoundsException ex) {
					}
				}
				
				// clear next tag
				int lastVisibleItem = firstVisibleItem + visibleItemCount;
				// lastVisibleItem is one past the last visible position. E.g. first 5, 10 visible
				// gives 15: a total of 15 means the end is reached, otherwise index 15 is the
				// first row below the screen.
				if (totalItemCount == lastVisibleItem) {
					// callback "end" event
					if (null != _onScrollListener) {
						_onScrollListener.atEnd();
					}
				} else if (totalItemCount > lastVisibleItem) {
					try {
						GroupView lowerView = _adapter.getItem(lastVisibleItem);
						lowerView.clearTag();
						Log.i(LOG_TAG, "lower cleared: " + lowerView.getGroup().name);
					} catch (IndexOutOfBoundsException ex) {
					}
				}
			}
		});
    }
    
    private void initAdapter() {
    	// The adapter keeps this same list, so addGroup and clear change its data without copying.
    	_adapter = new GroupListViewAdapter(getContext(), _views);
    	setAdapter(_adapter);
    }
    
    public void setOnGroupClickListener(BaseView.OnClickListener listener) {
    	_onClickListener = listener;
    }
	
	public void addGroup(Group group) {
		
		GroupView view = new GroupView(group);
		// The listener reads _onClickListener at click time, so it may be set after groups are
		// added.
		view.setOnClickListener(_viewListener);
		// Under the lock the adapter's filter holds while it reads the list.
		synchronized (_views) {
			_views.add(view);
		}
		// After a non-empty search the visible list is a separate filtered list, so new groups
		// appear only when the filter runs again.
		_adapter.notifyDataSetChanged();
	}
	
	public void clear() {
		
		synchronized (_views) {
			_views.clear();
		}
		_adapter.notifyDataSetChanged();
	}
	
	public void search(String text) {
		_adapter.getFilter().filter(text);
	}
	
	private class GroupViewListener implements BaseView.OnClickListener {

		@Override
		public void onClick(BaseView view) {
			
			if (null != _onClickListener) {
				_onClickListener.onClick(view);
			}
		}
	}
}
