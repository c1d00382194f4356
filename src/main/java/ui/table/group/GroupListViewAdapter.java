/*
 * Feeds a list view from the owner's list of group rows through a filter that picks which rows
 * show. Count, item lookup and row building all read the visible list that the filter last
 * published. Each recycled row view keeps a holder, and its text view is tagged with the group row
 * it shows so that clicks reach that row.
 */
package ui.table.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.mill.vmuz.R;

public class GroupListViewAdapter extends ArrayAdapter<GroupView> {

	final static String LOG_TAG = "GroupListViewAdapter";
	private List<GroupView> _allViews = null;
	/**
	 * After an empty search this is the full list itself, so later adds show on the next refresh;
	 * after a real search it is a copy that later adds miss until the next search.
	 */
	private List<GroupView> _visibleViews = null;
	private GroupViewFilter _filter = new GroupViewFilter();
	
	public GroupListViewAdapter(Context context, ArrayList<GroupView> views) {
		
		// Count and item lookup are overridden to read the visible list, so the base class's own
		// list stays empty.
		super(context, 0);
		
		_allViews = views;
		_visibleViews = new ArrayList<GroupView>();
		
		// The filter publishes on the UI thread later, so the count is zero until then.
		_filter.filter("");
	}
	
	@Override
	public int getCount() {
		return _visibleViews.size();
	}

	@Override
	public GroupView getItem(int position) {
		return _visibleViews.get(position);
	}
	
	@Override
	public Filter getFilter() {
		return _filter;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GroupViewHolder holder;
		
		// create new convert view, otherwise reuse
		if (null == convertView) {
			
			// create
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_view, parent, false);
			
			// create holder
			holder = new GroupViewHolder();
			holder.nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
			// fire event on convert view
			configureConvertView(convertView);
			convertView.setTag(holder);
			
		} else { // reuse holder
			
			holder = (GroupViewHolder)convertView.getTag();
		}
		
		// bind holders
		GroupView view = this.getItem(position);
		// Links the group row to the row view now showing it; the list view's scroll listener
		// clears this link when the row leaves the screen.
		view.setTag(convertView);
		holder.configure(convertView, view);
		
		// tags for fire event
		holder.nameTextView.setTag(view);
		
		return convertView;
	}
	
	private void configureConvertView(View convertView) {
		// Set once per inflated view, but the listener reads the tag on each click, so a recycled
		// view reaches the row bound to it last.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView nameTextView = (TextView)v.findViewById(R.id.nameTextView);
				GroupView view = (GroupView)nameTextView.getTag();
				view.onClick();
			}
		});
	}
	
	private class GroupViewFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			
			// need filtering
			if (null != constraint && 0 < constraint.length()) {
				
				ArrayList<GroupView> filtered = new ArrayList<GroupView>();
				// The list view adds and clears under the same lock on the UI thread.
				synchronized (_allViews) {
					for (GroupView view : _allViews) {
						
						if (view.contains(constraint)) {
							filtered.add(view);
						}
					}
				}
				
				results.count = filtered.size();
				results.values = filtered;
			
			} else { // reset
				
				synchronized (this) {
				
					results.count = _allViews.size();
					results.values = _allViews;
				}
			}
			
			return results;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

			// update UI
			if (filterResults.values != null) {
				
				_visibleViews = (ArrayList<GroupView>)filterResults.values;
				GroupListViewAdapter.this.notifyDataSetChanged();
			}
		}
	}
	
	private static class GroupViewHolder {
		public TextView nameTextView;
		
		public void configure(View convertView, GroupView view) {
			
			String info = view.getGroup().name;
			this.nameTextView.setText(info);
		}
	}
}
