package player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

/**
 * MediaPlayer wrapper, which can handle some events of the MediaPlayer
 * class.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, 
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	
	static final String LOG_TAG = "Player";
	/**
	 * Used for handle player state events output.
	 */
	public interface OnPlayerListener {
	
		/**
		 * Called when play was started.
		 */
		public void onStart();
		
		/**
		 * Called when play was stopped.
		 */
		public void onStop();
	
	    /**
	     * Called when playback was paused.
	     */
	    public void onPause();
	    
	    /**
	     * Called when playback was resumed.
	     */
	    public void onResume();
	
	    /**
	     * Called when the end of a media source has been reached
	     * during playback.
	     */
	    public void onCompletion();
	    
		/**
		 * Called to indicate an error.
		 */
		public void onError(Player.Error error);
	
		/**
		 * Called during playing to indicate the progress (100%).
		 */
		public void onProgressChange(int currentPercentage);
		
	    /**
	     * Called during playing to indicate the progress in milliseconds.
	     */
	    public void onProgressTimeChange(int totalMilliseconds, int currentMilliseconds);
		
	    /**
	     * Called during playing to indicate the buffered progress (100%).
	     */
	    public void onBufferingProgressChange(int currentPercentage);
	    
	}
	
	
    /**
     * Lists enum of the errors.
     */
    public enum Error {
        /**
         * Unknown error.
         */
        UNKNOWN,
        /**
         * Malformed media data.
         */
        MALFORMED,
        /**
         * Media timeout occurred
         */
        TIMED_OUT,
        /**
         * If the media contains an unsupported feature.
         */
        UNSUPPORTED_FORMAT,
        /**
         * An I/O error occurred.
         */
        IO,
        /**
         * Invalid state occurs. 
         */
        ILLEGAL_STATE,
        /**
         * Invalid argument.
         */
        ILLEGAL_ARGUMENT,
        /**
         * Error in progress update thread.
         */
        PROGRESS_UPDATE,
    }
	
	
	/**
	 * Used for interprate and control the state of headset.
	 */
	public interface OnHeadsetListener {
	
		/**
		 * Called when headset was pluged to device.
		 */
		public void onPlugged();
		
		/**
		 * Called when the headset was unpluged from device.
		 */
		public void onUnplugged();
		
	}
	
	
    /**
     * These fields are written and read from several threads: the caller's, the prepare, pause,
     * resume and seek threads, and the progress thread.
     */
    private volatile         MediaPlayer _mediaPlayer                = null;
    private 				 ProgressUpdater _mediaProgressUpdater   = null;	
    private volatile 		 OnPlayerListener _playerListener        = null;
	private volatile 		 OnHeadsetListener _headsetListener      = null;
    private volatile         boolean _isMediaPlayerPrepared;
    
    
    /**
     * The headset receiver and the call listener are registered for as long as the given context
     * lives. Both only pause playback.
     */
    public Player(Context context)
    {
        BroadcastReceiver headsetReceiver = new HeadsetReceiver();
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        
        TelephonyManager telephoneManager = ((TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE));
        telephoneManager.listen(new IncomingCallListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    
    /**
     * Set player state listener for playing events. Manage playing.
     * @param listener<set> receive notifications from the player.
     */
    public void setOnPlayerListener(OnPlayerListener listener) {
        _playerListener = listener;
    }
    
    
	/**
	 * Set headset state listener for play/pause operations. Manage playing.
	 * @param listener<set> receive notification from the headset.
	 */
	public void setOnHeadsetListener(OnHeadsetListener listener) {
		_headsetListener = listener;
	}
    
    
    /**
     * Plays media file from specified uri(url/path). Manage playing.
     * Errors are reported to the player listener.
     * @param url<String> uri for media resource.
     */
    public void play(String url)
    {
        // A null url reports ILLEGAL_ARGUMENT and then onStop, without creating a MediaPlayer.
        if (url == null) {
        	_playerListener.onError(Error.ILLEGAL_ARGUMENT);
        	_playerListener.onStop();
        	return;
        }
    	
        // A track still loaded or playing is stopped and released first.
        stop();
        try
        {
            _mediaPlayer =  new MediaPlayer();
           	_mediaPlayer.setDataSource(url);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            
            // Seeking is ignored until onPrepared sets this flag back to true.
            _isMediaPlayerPrepared = false;
            
            // prepare() blocks until the source is ready, so it runs on its own thread. Its
            // failures are reported from that thread.
            Thread mediaPlayerInitThread = new Thread(new Runnable() {
               @Override
               public void run()
               {
	                try {
	                	_mediaPlayer.prepare();
	             	}
	                catch (IllegalArgumentException e) {	 
	                	_playerListener.onError(Error.ILLEGAL_ARGUMENT);
	                	_playerListener.onStop();
	                }
	                catch (IllegalStateException e) {
	                	_playerListener.onError(Error.ILLEGAL_STATE);
	                	_playerListener.onStop();
	                }
	                catch (IOException e) {
	                	_playerListener.onError(Error.IO);
	                	_playerListener.onStop();
	                }
	                catch (Exception e) {
	                	_playerListener.onError(Error.UNKNOWN);
	                	_playerListener.onStop();
	                }
                }
            });
            mediaPlayerInitThread.start();
        }
        catch (IllegalArgumentException e) {
        	_playerListener.onError(Error.ILLEGAL_ARGUMENT);
        	_playerListener.onStop();
        }
        catch (IllegalStateException e) {
        	_playerListener.onError(Error.ILLEGAL_STATE);
        	_playerListener.onStop();
        }
        catch (IOException e) {
        	_playerListener.onError(Error.IO);
        	_playerListener.onStop();
        }
        catch (Exception e) {
        	_playerListener.onError(Error.UNKNOWN);
        	_playerListener.onStop();
        }
    }
    
    
    /**
     * Stop playing and release all media resources.
     */
    public void stop() {
        // Calling stop with no player is a no-op.
        if(_mediaPlayer != null) {
        	try {
	        	_mediaPlayer.release();
	        	_isMediaPlayerPrepared = false;
	    	    // Releasing the updater ends its loop after its current one-second sleep.
	    	    if (_mediaProgressUpdater != null)
	    	    	_mediaProgressUpdater.release();
	        	_playerListener.onStop();
        	} 
            catch (IllegalStateException e) {
            	_playerListener.onError(Error.ILLEGAL_STATE);
            	_playerListener.onStop();
			}
        	finally {
                // The field is cleared even if release throws, so later calls see no player.
                _mediaPlayer = null;
        	}
        }
    }
    
    
    /**
     * Pause playing.
     */
    public void pause() {
        if(_mediaPlayer != null) {
        	// Pause, resume and seek each run on a new thread, so their listener callbacks also
        	// arrive off the caller's thread. Each works on the player of its call and does nothing
        	// once a stop has released that player.
        	final MediaPlayer mediaPlayer = _mediaPlayer;
        	Thread mediaPlayerPauseThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer != _mediaPlayer)
						return;
					try {
					    mediaPlayer.pause();
					    _playerListener.onPause();
					}
					catch (IllegalStateException e) {
						_playerListener.onError(Error.ILLEGAL_STATE);
						_playerListener.onStop();
					}
				}
        	});
        	mediaPlayerPauseThread.start();
        }
    }
    
    
    /**
     * Start playing.
     */
    public void resume() {
        if (_mediaPlayer != null) {	
        	final MediaPlayer mediaPlayer = _mediaPlayer;
        	Thread mediaPlayerResumeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer != _mediaPlayer)
						return;
					try {
					    mediaPlayer.start();
					    _playerListener.onResume();
					}
					catch (IllegalStateException e) {
						_playerListener.onError(Error.ILLEGAL_STATE);
						_playerListener.onStop();
					}
				}
        	});
        	mediaPlayerResumeThread.start();
        }
    }
    
    
    /**
     * Seeks to specified time position.
     * @param percent<int> set seek position in % (percents).
     */
    public void seekTo(int percent) {
	   	 if(_mediaPlayer != null && _isMediaPlayerPrepared == true) {
		     final MediaPlayer mediaPlayer = _mediaPlayer;
	    	 Thread mediaPlayerSeekThread = new Thread(new Runnable() {
			    @Override
			    public void run() {
			   	 	if (mediaPlayer != _mediaPlayer)
			   	 		return;
			   	 	try {
			   	 		int time = mediaPlayer.getDuration();
			   	 		// A negative duration skips the seek.
			   	 		if (time >= 0) {
			   	 			// Dividing first drops up to 99 ms: 12345 ms at 50% gives 123 * 50 =
			   	 			// 6150 ms.
			   	 			int newTime = (time / 100) * percent;
			   	 			mediaPlayer.seekTo(newTime);
			   	 		}
			   	 	}
			   	 	catch (IllegalStateException e) {
			   	 		_playerListener.onError(Error.ILLEGAL_STATE);
			   	 		_playerListener.onStop();
			   	 	}
		        }
	        });
	        mediaPlayerSeekThread.start();
	   	 }
    }
    
    
    /**
     * Checks whether the MediaPlayer is playing.
     * @return true if currently playing, false otherwise.
     */
    public boolean isPlaying()
    {
    	return _mediaPlayer == null ? false : _mediaPlayer.isPlaying();
    }
    
    
	/**
	 * Called when the media file is ready for playback.
	 * @param mp, should be equals _mediaPlayer.
	 */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
    	try {
    		// Playback starts as soon as preparation ends. The progress thread then reports about
    		// once per second.
    		_mediaPlayer.start();
    		_isMediaPlayerPrepared = true;
        	_mediaProgressUpdater = new ProgressUpdater();
        	_mediaProgressUpdater.start();
	
        	_playerListener.onStart();
        	_playerListener.onProgressChange(0);
            _playerListener.onProgressTimeChange(mp.getDuration(), 0);
    	}
    	catch (IllegalStateException e) {
    		_playerListener.onError(Error.ILLEGAL_STATE);
    		_playerListener.onStop();
    	}
    }
    
    
    /**
     * Called for update progress on time.
     * @param totalMilliseconds, currentMilliseconds.
     */
    public void onProgressUpdate(MediaPlayer mp, int totalMilliseconds, int currentMilliseconds) {
    	try {
			// 30000 ms of 120000 ms gives 25. A zero total throws ArithmeticException, which is
			// caught, so no progress is sent.
			int percentage = currentMilliseconds * 100 / totalMilliseconds;
			_playerListener.onProgressChange(percentage);
	        _playerListener.onProgressTimeChange(totalMilliseconds, currentMilliseconds);
		}
		catch (ArithmeticException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Called for update the buffered progress.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {    	
    	_playerListener.onBufferingProgressChange(percent);
    }
    
    
    /**
     * Called for trigger "onCompletion" event
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
    		_playerListener.onCompletion();
    }
    
    
    /**
     * Called for handle the errors (media data and system errors)
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Stopping first releases the player and sends onStop, then the specific error follows.
        // Codes not listed here send nothing more.
        stop();
        
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
            	_playerListener.onError(Error.MALFORMED);
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            	_playerListener.onError(Error.TIMED_OUT);
            	break;
            case MediaPlayer.MEDIA_ERROR_IO:
            	_playerListener.onError(Error.IO);
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            	_playerListener.onError(Error.UNSUPPORTED_FORMAT);
                break;
            default: break;
        }
        
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
    
	/**
	 * Manage headset event receiver.
	 */
    private class HeadsetReceiver extends BroadcastReceiver
    {
        private static final int PLUGGED = 1;
        private static final int UNPLUGGED = 0;
        
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing state reads as -1 and is ignored.
            int state = intent.getIntExtra("state", -1);
            
            if (state == UNPLUGGED)
            {
                // Unplugging pauses only while playing. Plugging in never resumes by itself.
                if (isPlaying())
                	pause();
                
                if (_headsetListener != null)
                    _headsetListener.onUnplugged();
            }
            
            else if (state == PLUGGED)
            {
                if (_headsetListener != null)
                	_headsetListener.onPlugged(); 
            }
        }
    }
	
    /**
     * Manage the incoming calls.
     * Pauses the player when the call state changes.
     */
    private class IncomingCallListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // Any call state change pauses playback, including a return to idle. Nothing here
            // resumes it.
            if (isPlaying())
            	pause();
        }
    }
    
    
    /**
     * Implements the player progress update thread.
     */
    private class ProgressUpdater extends Thread
    {
    	private volatile boolean _finish = false;
    	

    	public void release() {
    		_finish = true;
    	}
    	
    	
        @Override
        public void run()
        {
            while (_finish == false) {
                try {
                    // An interrupt only cuts the sleep short; the loop runs on until release is
                    // called.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                try {
                	// Read once: stop may clear the field while this runs.
                	MediaPlayer mediaPlayer = _mediaPlayer;
                	if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                		int totalMilliseconds = mediaPlayer.getDuration();
		                int currentMilliseconds = mediaPlayer.getCurrentPosition();
		                onProgressUpdate(mediaPlayer, totalMilliseconds, currentMilliseconds);
                	}
                }
				catch (IllegalStateException e) {
					e.printStackTrace();
				}
            }
        }
    }
    
}
