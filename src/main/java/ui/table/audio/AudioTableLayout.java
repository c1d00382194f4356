/*
 * Lists audio items as rows, keeps each row's download state in line with the audio cache, and
 * counts how many rows wait in the download queue. Each row reports long clicks, player actions
 * and download state changes back to this layout, which passes them on to the listeners set from
 * outside. The queue counter changes only through those state reports. Callers mark rows with
 * queryAll, take the queued rows with getQuery, or drop them with clearQuery.
 */
package ui.table.audio;

import android.content.Context;
import android.util.AttributeSet;

import com.perm.kate.api.Audio;

import data.audio.AudioDownloadState;
import data.audio.cache.AudioCache;
import data.audio.cache.AudioCacheManager;

import ui.table.BaseTableLayout;

public class AudioTableLayout
        extends BaseTableLayout
        implements AudioTableRow.OnEventListener,
        AudioTableRow.OnDownloadStateEventListener,
        AudioTableRow.OnPlayerEventListener {
    static final String LOG_TAG = "AudioTableLayout";

    private Query _query;
    private AudioCacheManager _cacheManager;

    private AudioTableRowList _audioRows = new AudioTableRowList();

    private AudioTableRow.OnEventListener _onRowEventListener = null;
    private AudioTableRow.OnDownloadStateEventListener _onDownloadStateEventListener = null;
    private AudioTableRow.OnPlayerEventListener _onRowPlayerEventListener = null;

    public AudioTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initQuery();
        initCacheManager();
    }

    private void initQuery() {
        _query = new Query();
    }

    public void queryAll() {
        // Only rows in DEFAULT are queued; rows that are already queued, in process or in any
        // other state keep their state.
        for (AudioTableRow audioRow : _audioRows)
            if (audioRow.getDownloadState() == AudioDownloadState.DEFAULT)
                audioRow.setDownloadState(AudioDownloadState.IN_QUERY);
    }

    public AudioTableRowList getQuery() {
        // Each call moves the queued rows to IN_PROCESS_QUERY, so a second call right after
        // returns an empty list unless rows were queued in between.
        return _query.getAndProcess();
    }

    public int getQueryCount() {
        return _query.getCount();
    }

    public void clearQuery() {
        _query.clear();
    }

    private void initCacheManager() {
        _cacheManager = new AudioCacheManager(this.getContext());
    }

    public AudioCacheManager getCacheManager() {
        return _cacheManager;
    }

    public void setOnRowEventListener(AudioTableRow.OnEventListener listener) {
        _onRowEventListener = listener;
    }

    public void setOnRowDownloadStateEventListener(AudioTableRow.OnDownloadStateEventListener listener) {
        _onDownloadStateEventListener = listener;
    }

    public void setOnRowPlayerEventListener(AudioTableRow.OnPlayerEventListener listener) {
        _onRowPlayerEventListener = listener;
    }

    @Override
    public void onAudioRowLongClick(AudioTableRow audioRow) {
        if (_onRowEventListener != null) _onRowEventListener.onAudioRowLongClick(audioRow);
    }

    @Override
    public void onAudioRowDownloadStateChanged(AudioTableRow row, AudioDownloadState oldState, AudioDownloadState newState) {
        // A move into IN_QUERY from a state other than DEFAULT does not add to the counter, while
        // any move out of IN_QUERY takes one away; for example, three rows queued from DEFAULT
        // give 3, and once they report the move to IN_PROCESS_QUERY made by getQuery, the counter
        // falls back to 0.
        if (oldState == AudioDownloadState.DEFAULT && newState == AudioDownloadState.IN_QUERY)
            _query.inc();
        else if (oldState == AudioDownloadState.IN_QUERY)
            _query.dec();

        if (_onDownloadStateEventListener != null)
            _onDownloadStateEventListener.onAudioRowDownloadStateChanged(row, oldState, newState);
    }

    @Override
    public void onPlayerPlayClick(AudioTableRow audioRow) {
        if (_onRowPlayerEventListener != null) _onRowPlayerEventListener.onPlayerPlayClick(audioRow);
    }

    @Override
    public void onPlayerPauseClick() {
        if (_onRowPlayerEventListener != null) _onRowPlayerEventListener.onPlayerPauseClick();
    }

    @Override
    public void onPlayerResumeClick() {
        if (_onRowPlayerEventListener != null) _onRowPlayerEventListener.onPlayerResumeClick();
    }

    @Override
    public void onPlayerSeekDrag(int newSeek) {
        if (_onRowPlayerEventListener != null) _onRowPlayerEventListener.onPlayerSeekDrag(newSeek);
    }

    public void addAudio(Audio audio) {
        // The row's listeners are set before its cached state is applied, so a state report from
        // that call already reaches this layout and its counter.
        AudioTableRow audioRow = new AudioTableRow(audio, getContext());
        audioRow.setOnEventListener(this);
        audioRow.setOnDownloadStateEventListener(this);
        audioRow.setOnPlayerEventListener(this);

        AudioCache audioCache = _cacheManager.getAudio(audio);
        if (audioCache != null)
            audioRow.setDownloadState(audioCache.getState());

        addItem(audioRow);
        _audioRows.add(audioRow);
    }

    public AudioTableRow getAudioRow(long audioId) {
        // Lookups by id, by neighbour and by random pick go to the row list, whose own rules
        // decide what happens for an unknown id or an empty list.
        return _audioRows.get(audioId);
    }

    public AudioTableRow getAudioRowNextTo(long audioId) {
        return _audioRows.getNextTo(audioId);
    }

    public AudioTableRow getAudioRowPreviousTo(long audioId) {
        return _audioRows.getPreviousTo(audioId);
    }

    public AudioTableRow getAudioRowRandom(long excludeAudioId) {
        return _audioRows.getRandom(excludeAudioId);
    }

    public void refresh() {
        for (AudioTableRow audioRow : _audioRows) {
            AudioCache audioCache = _cacheManager.getAudio(audioRow.getAudio());
            // Rows with no cache entry go back to DEFAULT, and this also takes a queued row out of
            // the queue.
            if (audioCache != null)
                audioRow.setDownloadState(audioCache.getState());
            else
                audioRow.setDownloadState(AudioDownloadState.DEFAULT);
        }
    }

    @Override
    public void search(String text) {
        // Hidden rows stay in the layout and in the item count; search changes only their
        // visibility.
        for (AudioTableRow audioRow : _audioRows)
            if (!audioRow.containsText(text))
                audioRow.hide();
            else
                audioRow.show();
    }

    /**
     * Queued rows leave the queue first, so the counter does not count rows that are gone.
     */
    @Override
    public void clear() {
        clearQuery();
        super.clear();
        // The row list is emptied last because Query.clear walks it to reset the queued rows; if
        // it were emptied first, Query.clear would find no rows to reset.
        _audioRows.clear();
    }

    /**
     * Declared as an inner class so it can read the layout's _audioRows directly; it stores only
     * the counter and finds the queued rows by their state.
     */
    private class Query {
        private int _count = 0;

        public Query() {
        }

        public void inc() {
            _count++;
        }

        public void dec() {
            // The zero check keeps the counter from going negative when a row leaves IN_QUERY
            // without its entry having been counted.
            if (_count > 0)
                _count--;
        }

        public AudioTableRowList getAndProcess() {
            AudioTableRowList queryAudioRows = new AudioTableRowList();
            for (AudioTableRow audioRow : _audioRows) {
                if (audioRow.getDownloadState() == AudioDownloadState.IN_QUERY) {
                    queryAudioRows.add(audioRow);
                    audioRow.setDownloadState(AudioDownloadState.IN_PROCESS_QUERY);
                }
            }
            return queryAudioRows;
        }

        public int getCount() {
            return _count;
        }

        public void clear() {
            // Rows moved back to DEFAULT leave IN_QUERY, so their state reports bring the counter
            // back down.
            for (AudioTableRow audioRow : _audioRows)
                if (audioRow.getDownloadState() == AudioDownloadState.IN_QUERY)
                    audioRow.setDownloadState(AudioDownloadState.DEFAULT);
        }
    }
}
