/*
 * Binds a list of AudioView items to recycled audio_view rows and keeps each row in step with its
 * item's download and play state. getView inflates or reuses a row and links item and row through
 * tags in both directions. It then installs the item's listeners and lets
 * AudioViewHolder.configure draw the item's full state. After that, the item's listeners redraw
 * only the changed part of its row. The row's click, long-click, play and seek listeners read the
 * bound item back from the tags, while AudioViewFilter chooses which items are visible and hands
 * them over through _visibleViews.
 */
package ui.table.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import audio.AudioDownloadState;
import audio.AudioPlayState;

import common.TimeConverter;

import java.util.ArrayList;
import java.util.List;

import me.mill.vmuz.R;

public class AudioListViewAdapter extends ArrayAdapter<AudioView> implements Filterable {

	static final String LOG_TAG = "AudioListViewAdapter";
	
	// members
	
	private List<AudioView> _allViews = null;
	/**
	 * Items currently shown; getCount and getItem read only this list. It stays empty until the
	 * first filter result is published, and after an empty filter it is the very same list object
	 * as _allViews.
	 */
	private List<AudioView> _visibleViews = null;
	/**
	 * Created at declaration, so it already exists when the constructor runs the first filter.
	 */
	private AudioViewFilter _filter = new AudioViewFilter();
	
	// constructors
	
	public AudioListViewAdapter(Context context, ArrayList<AudioView> allViews) {
		// Resource id 0 because rows are built in getView; getCount and getItem are overridden to
		// read _visibleViews instead of ArrayAdapter's own list.
		super(context, 0);
		_allViews = allViews;
		_visibleViews = new ArrayList<AudioView>();
		// An empty constraint publishes every item, but Filter does the work off the UI thread and
		// publishes later, so until then the adapter reports zero rows.
		_filter.filter("");
	}
	
	// public methods
	
	@Override
	public int getCount() {
		return _visibleViews.size();
	}

	@Override
	public AudioView getItem(int position) {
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
		AudioViewHolder holder = null;
		// A new row is inflated, its child views cached in a holder and its row listeners set
		// once. These listeners find the current item through the play button's tag, so they never
		// need replacing when the row is reused.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.audio_view, parent, false);
			holder = new AudioViewHolder();
			holder.artistTextView = (TextView)convertView.findViewById(R.id.artistTextView);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
			holder.durationTextView = (TextView)convertView.findViewById(R.id.durationTextView);
			holder.bitrateTextView = (TextView)convertView.findViewById(R.id.bitrateTextView);
			holder.playButton = (ImageButton)convertView.findViewById(R.id.playButton);
			holder.downloadProgressBar = (ProgressBar)convertView.findViewById(R.id.downloadProgressBar);
			holder.downloadProgressTextView = (TextView)convertView.findViewById(R.id.downloadProgressTextView);
			holder.playSeekBar = (SeekBar)convertView.findViewById(R.id.playSeekBar);
			setConvertViewListeners(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (AudioViewHolder)convertView.getTag();
			// The item last drawn in this recycled row lets go of it, so its listeners no longer
			// update a row that now shows another item.
			((AudioView)holder.playButton.getTag()).clearTag();
		}
		
		AudioView audioview = getItem(position);
		// Links item to row so the item's listeners can redraw it; the play button and seek bar
		// tags below link back the other way.
		audioview.setTag(convertView);
		// Each item has one slot per listener kind, so binding replaces whatever was set there
		// before.
		setAudioViewListeners(audioview);
		// Draws the item's whole current state, so a reused row keeps nothing of the item it
		// showed before.
		holder.configure(convertView, audioview);
		// The row, play button and seek bar listeners all read the bound item from these tags;
		// clicks on the row itself go through the play button's tag.
		holder.playButton.setTag(audioview);
		holder.playSeekBar.setTag(audioview);
		
		return convertView;
	}
	
	// private methods
	
	private void setConvertViewListeners(View convertView) {
		
		// Returning true marks the long click as handled, so no normal click follows it.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ImageButton playButton = (ImageButton)view.findViewById(R.id.playButton);
				AudioView audioView = (AudioView)playButton.getTag();
				audioView.onLongClick();
				return true;
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageButton playButton = (ImageButton)view.findViewById(R.id.playButton);
				AudioView audioView = (AudioView)playButton.getTag();
				audioView.onClick();
			}
		});
		
		ImageButton playButton = (ImageButton)convertView.findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageButton playButton = (ImageButton)view;
				AudioView audioView = (AudioView)playButton.getTag();
				audioView.onPlayButtonClick();
			}
		});
		
		SeekBar seekBar = (SeekBar)convertView.findViewById(R.id.playSeekBar);
		// Seeking is reported only when the user lets go of the thumb, with the bar's progress at
		// that moment; movement while dragging is ignored.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				AudioView audioView = (AudioView)seekBar.getTag();
				audioView.onPlayerSeekDrag(seekBar.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
	}
	
	private void setAudioViewListeners(AudioView audioView) {
		
		audioView.setOnInfoListener(new AudioView.OnInfoListener() {

			@Override
			public void onSizeChanged(AudioView audioView, int newValue) {
			}
			@Override
			public void onBitrateChanged(AudioView audioView, final int bitrate) {
				// A null tag means the item has no row to draw on; configure draws its current
				// state the next time it is bound.
				final Object tag = audioView.getTag();
				if (tag == null) {
					return;
				}
				final View convertView = (View)tag;
				// Posting runs the row update on the UI thread, whichever thread reports the
				// bitrate.
				convertView.post(new Runnable() {
					@Override
					public void run() {
						TextView bitrateTextView = (TextView)convertView.findViewById(R.id.bitrateTextView);
						// A bitrate of 0 hides the field; 320, for example, shows as the text 320.
						if (bitrate == 0) {
							bitrateTextView.setVisibility(View.GONE);
						}
						else {
							bitrateTextView.setVisibility(View.VISIBLE);
							bitrateTextView.setText("" + bitrate);
						}
					}
				});
				
			}
		});
		
		audioView.setOnDownloadStateListener(new AudioView.OnDownloadStateListener() {
			@Override
			public void onDownloadStateChanged(AudioView audioView,
					AudioDownloadState oldDState, AudioDownloadState newDState) {
				final Object tag = audioView.getTag();
				if (tag == null) {
					return;
				}
				final View convertView = (View)tag;
				// Reads the state back from the item, which matches newDState because
				// setDownloadState stores it before notifying.
				AudioDownloadState downloadState = audioView.getDownloadState();
				setConvertViewDownloadState(convertView, downloadState);
			}
		});
		
		audioView.setOnDownloadProgressListener(new AudioView.OnDownloadProgressListener() {
			@Override
			public void onDownloadProgressChanged(AudioView audioView,
					int newProgress) {
				final Object tag = audioView.getTag();
				if (tag == null) {
					return;
				}
				final View convertView = (View)tag;
				ProgressBar downloadProgressBar = (ProgressBar)convertView.findViewById(R.id.downloadProgressBar);
				downloadProgressBar.setProgress(newProgress);
				TextView downloadProgressTextView = (TextView)convertView.findViewById(R.id.downloadProgressTextView);
				downloadProgressTextView.setText(newProgress + "/100");
				// Only the exact values 15, 30, 45, 60, 75 and 90 redraw the whole list. A report
				// that skips one, such as 14 then 16, triggers nothing for that step, and other
				// values update only this row's bar and text.
				if (newProgress == 15) {
					notifyDataSetChanged();
				}
				else if (newProgress == 30) {
					notifyDataSetChanged();
				}
				else if (newProgress == 45) {
					notifyDataSetChanged();
				}
				else if (newProgress == 60) {
					notifyDataSetChanged();
				}
				else if (newProgress == 75) {
					notifyDataSetChanged();
				}
				else if (newProgress == 90) {
					notifyDataSetChanged();
				}
			}
		});
		
		audioView.setOnPlayStateListener(new AudioView.OnPlayStateListener() {
			@Override
			public void onPlayStateChanged(AudioView audioView,
					AudioPlayState oldPState, AudioPlayState newPState) {
				final Object tag = audioView.getTag();
				if (tag == null) {
					return;
				}
				final View convertView = (View)tag;
				AudioDownloadState downloadState = audioView.getDownloadState();
				// Passes the download state too because the play button icon depends on both; the
				// full redraw afterwards refreshes every visible row.
				setConvertViewPlayState(convertView, downloadState, newPState);
				notifyDataSetChanged();
			}
		});
		
		audioView.setOnPlayProgressListener(new AudioView.OnPlayProgressListener() {
			@Override
			public void onPlayProgressChanged(AudioView audioView,int newProgress) {
				final Object tag = audioView.getTag();
				if (tag == null) {
					return;
				}
				final View convertView = (View)tag;
				SeekBar seekBar = (SeekBar)convertView.findViewById(R.id.playSeekBar);
				seekBar.setProgress(newProgress);
			}
			@Override
			public void onPlayBufferingProgressChanged(AudioView audioView, int newProgress) {
				final Object tag = audioView.getTag();
				if (tag == null) {
					return;
				}
				final View convertView = (View)tag;
				SeekBar seekBar = (SeekBar)convertView.findViewById(R.id.playSeekBar);
				seekBar.setSecondaryProgress(newProgress);
			}
		});
	}
	
	/**
	 * Static so that AudioViewHolder.configure can share it. Only IN_PROCESS shows the progress
	 * row, so a recycled row never keeps another item's progress.
	 */
	public static void setConvertViewDownloadState(View convertView, AudioDownloadState downloadState) {
		LinearLayout downloadPlayProgressRow = (LinearLayout)convertView.findViewById(R.id.downloadProgressLayout);
		
		// Each state picks a background selector; IN_PROCESS_QUERY shares the in-process look but
		// keeps the progress row hidden.
		switch(downloadState) {
		case DEFAULT: {
			downloadPlayProgressRow.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.audio_row_default_selector);			
		} break;
		case IN_QUERY: {
			downloadPlayProgressRow.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.audio_row_inquery_selector);
		} break;
		case IN_PROCESS_QUERY: {
			downloadPlayProgressRow.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.audio_row_inprocess_selector);
		} break;
		case IN_PROCESS: {
			downloadPlayProgressRow.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.audio_row_inprocess_selector);
		} break;
		case DOWNLOADED: {
			downloadPlayProgressRow.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.audio_row_downloaded_selector);
		} break;
		}
	}
	
	/**
	 * Depending on play state, shows the play button, the preparing spinner or the play progress
	 * row, with a play or pause icon in a downloaded or default variant.
	 */
	public static void setConvertViewPlayState(View convertView, AudioDownloadState downloadState, AudioPlayState playState) {
		ImageButton playButton = (ImageButton)convertView.findViewById(R.id.playButton);
		ProgressBar playPrepare = (ProgressBar)convertView.findViewById(R.id.playPrepare);
		LinearLayout audioPlayProgressRow = (LinearLayout)convertView.findViewById(R.id.playProgressLayout);
		
		switch(playState) {
		case DEFAULT: {
			audioPlayProgressRow.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			playPrepare.setVisibility(View.GONE);
			// Only DOWNLOADED gets its own icon; every other download state uses the default one.
			switch(downloadState) {
			case DEFAULT:
			case IN_QUERY:
			case IN_PROCESS_QUERY:
			case IN_PROCESS: {
				playButton.setImageResource(R.drawable.ic_action_play_default);
			} break;
			case DOWNLOADED: {
				playButton.setImageResource(R.drawable.ic_action_play_downloaded);
			} break;
			}	
		} break;
		// PREPARE only swaps the button for the spinner; the progress row and the button icon keep
		// whatever the previous state set.
		case PREPARE: {
			playButton.setVisibility(View.GONE);
			playPrepare.setVisibility(View.VISIBLE);
		} break;
		case PLAYING: {
			audioPlayProgressRow.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			playPrepare.setVisibility(View.GONE);
			switch(downloadState) {
			case DEFAULT:
			case IN_QUERY:
			case IN_PROCESS_QUERY:
			case IN_PROCESS: {
				playButton.setImageResource(R.drawable.ic_action_pause_default);
			} break;
			case DOWNLOADED: {
				playButton.setImageResource(R.drawable.ic_action_pause_downloaded);
			} break;
			}
		} break;
		case PAUSED: {
			audioPlayProgressRow.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			playPrepare.setVisibility(View.GONE);
			switch(downloadState) {
			case DEFAULT:
			case IN_QUERY:
			case IN_PROCESS_QUERY:
			case IN_PROCESS: {
				playButton.setImageResource(R.drawable.ic_action_play_default);
			} break;
			case DOWNLOADED: {
				playButton.setImageResource(R.drawable.ic_action_play_downloaded);
			} break;
			}
		} break;
		}
	}
	
	/**
	 * Matching runs on Filter's worker thread; only publishResults touches the adapter's visible
	 * list, and it does so on the UI thread.
	 */
	private class AudioViewFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			// A null or empty constraint yields _allViews itself rather than a copy, so while it
			// is shown, later changes to that list appear after the next notifyDataSetChanged.
			if(constraint != null && constraint.length() > 0) {
				ArrayList<AudioView> filteredItems = new ArrayList<AudioView>();
				// The list view adds and clears under the same lock on the UI thread.
				synchronized(_allViews) {
					for(AudioView item: _allViews) {
						// contains matches the trimmed, lower-cased constraint anywhere inside
						// artist and title joined together.
						if(item.contains(constraint)) {
							filteredItems.add(item);
						}
					}
				}
				result.count = filteredItems.size();
				result.values = filteredItems;
			}
			else {
				synchronized(this) {
					result.count = _allViews.size();
					result.values = _allViews;
				}
			}
			return result;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.values != null) {
				// Replaces the list reference rather than copying items; the cast holds because
				// both branches hand over an ArrayList.
				_visibleViews = (ArrayList<AudioView>)results.values;
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Caches one inflated row's child views, kept in that row's tag, so rebinding the row skips
	 * repeated lookups.
	 */
	private static class AudioViewHolder {
		public TextView artistTextView;
		public TextView titleTextView;
		public TextView durationTextView;
		public TextView bitrateTextView;
		public ProgressBar downloadProgressBar;
		public TextView downloadProgressTextView;
		public ImageButton playButton;
		public SeekBar playSeekBar;
		
		public void configure(View convertView, AudioView audioView) {
			String artist = audioView.getAudio().artist;
			String title = audioView.getAudio().title;
			long duration = audioView.getAudio().duration;
			int bitrate = audioView.getAudio().bitrate;
			
			int downloadProgress = audioView.getDownloadProgress();
			int playProgress = audioView.getPlayProgress();
			int playBufferingProgress = audioView.getPlayBufferingProgress();
			
			// A null artist hides the field so the title stands alone; a duration or bitrate of 0
			// likewise hides its field.
			if (artist == null) {
				artistTextView.setVisibility(View.GONE);
			}
			else {
				artistTextView.setVisibility(View.VISIBLE);
				artistTextView.setText(artist);
			}
			titleTextView.setText(title);
			if (duration == 0) {
				durationTextView.setVisibility(View.GONE);
			}
			else {
				durationTextView.setVisibility(View.VISIBLE);
				durationTextView.setText(TimeConverter.secondsToTimeString(duration));
			}
			if (bitrate == 0) {
				bitrateTextView.setVisibility(View.GONE);
			}
			else {
				bitrateTextView.setVisibility(View.VISIBLE);
				bitrateTextView.setText("" + bitrate);
			}
			
			downloadProgressBar.setProgress(downloadProgress);
			downloadProgressTextView.setText("  " + downloadProgress + "/100");
			playSeekBar.setProgress(playProgress);
			playSeekBar.setSecondaryProgress(playBufferingProgress);
			
			// Download state is applied first and then passed to the play-state step, which needs
			// it to choose the icon variant.
			AudioDownloadState downloadState = audioView.getDownloadState();
			AudioListViewAdapter.setConvertViewDownloadState(convertView, downloadState);
			AudioPlayState playState = audioView.getPlayState();
			AudioListViewAdapter.setConvertViewPlayState(convertView, downloadState, playState);
		}
	}
}
