/*
 * A ListView of AudioView rows that keeps together the backing AudioViewArray, its filtering
 * adapter, a download queue and the cache lookup. A row comes either from a cache entry or from an
 * Audio that is matched against AudioCacheContainer or sent to AudioInfoReceiver. Every row
 * reports long clicks, download-state changes and player events to one shared listener, which
 * updates the queue tally and forwards each event to the caller's listeners. The queue is the set
 * of rows in IN_QUERY state: queryAll marks rows, then processQuery or clearQuery moves them on,
 * while the count and byte size follow the state changes the rows report.
 */
package ui.table.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import audio.AudioDownloadState;
import audio.cache.AudioCache;
import audio.cache.AudioCacheContainer;
import audio.cache.InternalAudioCache;
import audio.info.AudioInfoReceiver;

import com.perm.kate.api.Audio;

import exception.AudioCachingException;

import ui.table.BaseListView;
import ui.table.BaseView;

/**
 * AudioListView Class
 *
 * ui.table.audio.AudioListView - ListView to hold and manage AudioView objects
 */
public class AudioListView extends BaseListView {

    /**
     * One instance is registered on every row. Each method reads its outer listener field at call
     * time, so listeners set after rows were added still get events.
     */
    private class AudioViewListener implements BaseView.OnLongClickListener, AudioView.OnDownloadStateListener,
            AudioView.OnPlayerEventListener {

        @Override
        public void onLongClick(BaseView sender) {
            if (_onLongClickListener != null) {
                _onLongClickListener.onLongClick(sender);
            }
        }

        @Override
        public void onDownloadStateChanged(AudioView sender, AudioDownloadState oldState, AudioDownloadState newState) {
            // A change from DEFAULT to IN_QUERY counts a row into the queue, and leaving IN_QUERY
            // for any state counts it out. For example, a 4000000-byte row that is queued and then
            // processed moves the count 0, 1, 0 and the size 0, 4000000, 0. Other transitions
            // leave the tally as it is.
            if ( oldState == AudioDownloadState.DEFAULT && newState == AudioDownloadState.IN_QUERY ) {
                _query.inc();
                _query.incSize(sender.getAudio().size);
            }
            else if ( oldState == AudioDownloadState.IN_QUERY ) {
                _query.dec();
                _query.decSize(sender.getAudio().size);
            }
            if (_onDownloadStateEventListener != null) {
                _onDownloadStateEventListener.onDownloadStateChanged(sender, oldState, newState);
            }
        }

        @Override
        public void onPlayClick(AudioView sender) {
            if (_onPlayerEventListener != null) {
                _onPlayerEventListener.onPlayClick(sender);
            }
        }

        @Override
        public void onPauseClick() {
            if (_onPlayerEventListener != null) {
                _onPlayerEventListener.onPauseClick();
            }
        }

        @Override
        public void onResumeClick() {
            if (_onPlayerEventListener != null) {
                _onPlayerEventListener.onResumeClick();
            }
        }

        @Override
        public void onSeekDrag(int offset) {
            if (_onPlayerEventListener != null) {
                _onPlayerEventListener.onSeekDrag(offset);
            }
        }

    }

    /**
     * Holds only the running count and byte total. Membership is not stored; get, process and
     * clear find it again by scanning _views for IN_QUERY.
     */
    private class Query {

        private long _size;
        private int _count = 0;

        public Query() {}

        public void inc() {
            ++_count;
        }

        public void dec() {
            // This floors at zero, so an extra leave event cannot push the count negative.
            if (_count > 0) {
                --_count;
            }
        }

        public void incSize(int size) {
            // The size is widened to long before adding, so many large files can sum past the int
            // range.
            _size += (long) size;
        }

        public void decSize(int size) {
            // The step is skipped when the total is zero or less. Otherwise the full size is
            // subtracted, even if it is larger than the total.
            if (_size > 0) {
                _size -= (long) size;
            }
        }

        /**
         * Each call returns a new array that holds the same row objects.
         */
        public AudioViewArray get() {
            AudioViewArray queryAudioViews = new AudioViewArray();
            for (AudioView audioView : _views) {
                if (AudioDownloadState.IN_QUERY == audioView.getDownloadState()) {
                    queryAudioViews.add(audioView);
                }
            }
            return queryAudioViews;
        }

        public int getCount() { return _count; }

        public long getSize() { return _size; }

        /**
         * Moves each queued row to IN_PROCESS_QUERY. Through the listener, that change takes the
         * rows out of the count and size.
         */
        public void process() {
            for (AudioView audioView : _views) {
                if (AudioDownloadState.IN_QUERY == audioView.getDownloadState()) {
                    audioView.setDownloadState(AudioDownloadState.IN_PROCESS_QUERY);
                }
            }
        }

        public void clear() {
            for (AudioView audioView : _views) {
                if (AudioDownloadState.IN_QUERY == audioView.getDownloadState()) {
                    audioView.setDownloadState(AudioDownloadState.DEFAULT);
                }
            }
        }

    }

    static final String LOG_TAG = "AudioListView";

    private AudioListViewAdapter     _adapter;
    private final AudioViewListener  _viewListener = new AudioViewListener();
    private final AudioViewArray     _views = new AudioViewArray();
    private AudioCacheContainer      _cacheContainer;
    private AudioInfoReceiver        _infoReceiver;
    private Query                    _query;

    private BaseView.OnLongClickListener            _onLongClickListener = null;
    private AudioView.OnDownloadStateListener       _onDownloadStateEventListener = null;
    private AudioView.OnPlayerEventListener         _onPlayerEventListener = null;

    /**
     * super adds the loader footer before initAdapter sets the adapter. addAudio needs the query,
     * info receiver and cache container, and all are created here.
     */
    public AudioListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOnScrollListener();
        initAdapter();
        initQuery();
        initInfoReceiver();
        initCacheManager();
    }

    private void initOnScrollListener() {
        // This registers the framework AbsListView listener, not the BaseListView overload, and
        // turns positions into atBegin and atEnd calls. onScroll also runs on layout and on every
        // scroll step, so these calls can repeat while the position holds.
        setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if ( firstVisibleItem == 0 ) {
                    if ( _onScrollListener != null ) _onScrollListener.atBegin();
                }
                else if ( firstVisibleItem > 0 ) {
                    // The row just above the visible range has just scrolled out at the top, so
                    // its tag is cleared. An IndexOutOfBoundsException from getItem is ignored.
                    try {
                        // Positions are those of the shown, possibly filtered, list.
                        AudioView upperAudioView = _adapter.getItem(firstVisibleItem - 1);
                        upperAudioView.clearTag();
                    }
                    catch (IndexOutOfBoundsException ex) {
                        //== do nothing
                    }
                }
                // totalItemCount includes the loader footer even while it is hidden. With 10 rows
                // the total is 11, so showing positions 6 to 10 gives 6 + 5 = 11, the footer is on
                // screen, and atEnd fires.
                if ( totalItemCount == (firstVisibleItem + visibleItemCount) ) {
                    if ( _onScrollListener != null ) _onScrollListener.atEnd();
                }
                else if ( totalItemCount > (firstVisibleItem + visibleItemCount) ) {
                    try {
                        // This is the first position below the visible range: first 3 and count 5
                        // give index 8. When that position is the footer, it lies past the
                        // adapter's rows and the exception is caught.
                        AudioView lowerAudioView = _adapter.getItem(firstVisibleItem + visibleItemCount);
                        lowerAudioView.clearTag();
                    }
                    catch (IndexOutOfBoundsException ex) {
                        //== do nothing
                    }
                }
            }

        });
    }

    private void initAdapter() {
        _adapter = new AudioListViewAdapter(getContext(), _views);
        setAdapter(_adapter);
    }

    private void initQuery() {
        _query = new Query();
    }

    /**
     * Only DEFAULT rows are queued. Rows that are already queued, in process or in any other state
     * keep their state, and the tally changes only through the rows' state reports.
     */
    public void queryAll() {
        for (AudioView audioView : _views) {
            if ( AudioDownloadState.DEFAULT == audioView.getDownloadState() ) {
                audioView.setDownloadState(AudioDownloadState.IN_QUERY);
            }
        }
    }

    public AudioViewArray getQuery() { return _query.get(); }

    /**
     * The count and size come from running counters, unlike getQuery, which rescans the rows.
     */
    public int getQueryCount() { return _query.getCount(); }

    public long getQuerySize() { return _query.getSize(); }

    //== Marks all queued AudioView's as being processed
    public void processQuery() { _query.process(); }

    //== Resets all queued AudioView's to the default state
    public void clearQuery() { _query.clear(); }

    private void initInfoReceiver() { _infoReceiver = new AudioInfoReceiver(); }

    private void initCacheManager() { _cacheContainer = new AudioCacheContainer(getContext()); }

    public AudioCacheContainer getCacheContainer() { return _cacheContainer; }

    public void setOnAudioLongClickListener(BaseView.OnLongClickListener l) { _onLongClickListener = l; }

    public void setOnAudioDownloadStateEventListener(AudioView.OnDownloadStateListener l) {_onDownloadStateEventListener = l; }

    public void setOnAudioPlayerEventListener(AudioView.OnPlayerEventListener l) {_onPlayerEventListener = l; }

    /**
     * The download state is taken straight from the cache entry, without a cache lookup or a
     * remote info request.
     */
    public void addAudio( AudioCache audioCache ) {
        AudioView audioView = new AudioView(audioCache.getAudio());
        audioView.setDownloadState(audioCache.getDownloadState());
        audioView.setOnLongClickListener(_viewListener);
        audioView.setOnListDownloadStateListener(_viewListener);
        audioView.setOnPlayerEventListener(_viewListener);
        //== Under the lock the adapter's filter holds while it reads the list
        synchronized (_views) { _views.add(audioView); }
        // The adapter is notified after the lock is released, so it re-reads a list that already
        // holds the new row.
        _adapter.notifyDataSetChanged();
    }

    public void addAudio( Audio audio ) {
        AudioView audioView = new AudioView(audio);
        // The lookup is keyed by the Audio object, and a null result means the file has no cache
        // entry.
        AudioCache audioCache = _cacheContainer.get(audio);
        if ( audioCache == null ) {
            //== Not cached: request remote info about the file
            _infoReceiver.getRemoteInfo(audioView);
        }
        else {
            //== Set all as same as cache's one
            long audioId = audioCache.getAudioId();
            if ( audioId < 0 ) {
                //== Cached under a negative id: re-store it under the real audio id
                try {
                    // The steps run in order: the entry takes the real id, the old negative-id
                    // entry is deleted from storage and from the container, the updated entry is
                    // written, and the container reloads it under the new id. For example, an
                    // entry at -7 for aid 123 ends up stored and indexed as 123. If caching fails,
                    // the steps already done stay done.
                    audioCache.setAudioId(audio.aid);
                    InternalAudioCache.deleteAudio(audioId, this.getContext());
                    _cacheContainer.remove(audioId);
                    InternalAudioCache.writeAudio(audioCache, this.getContext());
                    _cacheContainer.readFromCache(audio.aid);
                } catch (AudioCachingException e) { }
            }
            // State, size and bitrate come from the cache entry found above, not from the incoming
            // Audio.
            audioView.setDownloadState(audioCache.getDownloadState());
            audioView.setAudioSize(audioCache.getAudio().size);
            audioView.setAudioBitrate(audioCache.getAudio().bitrate);
        }
        audioView.setOnLongClickListener(_viewListener);
        audioView.setOnListDownloadStateListener(_viewListener);
        audioView.setOnPlayerEventListener(_viewListener);
        //== Under the lock the adapter's filter holds while it reads the list
        synchronized (_views) { _views.add(audioView); }
        _adapter.notifyDataSetChanged();
    }

    public AudioView getAudioView(long aid) { return _views.get(aid); }

    /**
     * Neighbour and random lookups use the full backing list, not the filtered rows shown after
     * search.
     */
    public AudioView getAudioViewNextTo(long aid) { return _views.getNextTo(aid); }

    public AudioView getAudioViewPreviousTo(long aid) { return _views.getPreviousTo(aid); }

    public AudioView getAudioViewRandom(long excludeAid) { return _views.getRandom(excludeAid); }

    public void clear() {
        //== Queued views leave the queue first, so its count and size drop them
        _query.clear();
        synchronized (_views) { _views.clear(); }
        _adapter.notifyDataSetChanged();
    }

    /**
     * Each row's state is read again from the cache, and rows with no entry are reset to DEFAULT,
     * so a queued row without an entry leaves the queue. This loop runs without the _views lock.
     */
    public void refresh() {
        for (AudioView audioView : _views) {
            AudioCache audioCache = _cacheContainer.get(audioView.getAudio());
            if ( audioCache != null ) {
                audioView.setDownloadState(audioCache.getDownloadState());
            }
            else {
                audioView.setDownloadState(AudioDownloadState.DEFAULT);
            }
        }
    }

    /**
     * Filtering runs through the adapter's Filter, which works asynchronously, and _views itself
     * always keeps every row.
     */
    public void search(String query) { _adapter.getFilter().filter(query); }

}
