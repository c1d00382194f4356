/*
 * Plays an audio stream from a URL as a foreground service, driven by start intents that carry a
 * Type ordinal and a serialized Audio. For a URL request, onStartCommand releases the current
 * track and builds a PlayRemoteRunnable, whose constructor posts the foreground notification. It
 * then runs the runnable on a new thread that prepares a MediaPlayer. The runnable listens to its
 * own player: preparing starts playback, buffering updates the notification text, and completion
 * releases the player, removes the notification and stops the service.
 */
package player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.perm.kate.api.Audio;

import java.io.IOException;

import me.mill.vmuz.R;
import me.mill.vmuz.activity.MainActivity;

public class PlayerService extends Service{
	static final String LOG_TAG						= "PlayerService";
	/**
	 * Serves as both the notification id and the foreground id, so every update replaces the same
	 * notification.
	 */
	public static final int SERVICE_ID				= 8344;
	
	public static final String EXTRA_AUDIO          = "audio";
    public static final String EXTRA_TYPE           = "type";
    
    /**
     * Written by onStartCommand and read from the worker thread in onError, hence volatile.
     */
    private volatile PlayRemoteRunnable _playRemote = null;
    
    public enum Type{
		UNKNOWN,URL,FILE;
		/**
		 * Cached because values() returns a new array on each call.
		 */
		private static Type[] cachedValues	= Type.values();
		public static int toInt(Type type){
			return type.ordinal();
		}
		public static Type fromInt(int n){
			// A number outside 0 to 2 throws ArrayIndexOutOfBoundsException.
			return cachedValues[n];
		}
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "onBind");
		// Returning null means clients can only start the service, not bind to it.
		return null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand " + startId);
		final int unknownTypeInt		= Type.toInt(Type.UNKNOWN);

		// A missing EXTRA_TYPE, or no intent at all on a sticky restart, defaults to UNKNOWN, which
		// stops the service.
		final Type playType			= Type.fromInt(intent == null ? unknownTypeInt : intent.getIntExtra(EXTRA_TYPE, unknownTypeInt));
		final Audio audio			= intent == null ? null : (Audio)intent.getSerializableExtra(EXTRA_AUDIO);

		switch(playType){
		case URL:{
			// The constructor runs here on the calling thread and calls startForeground before
			// playback starts. prepare() blocks until the stream is ready, so it runs on its own
			// thread.
			// A track already playing is released before the new one starts.
			if(_playRemote != null)
				_playRemote.release();
			_playRemote				= new PlayRemoteRunnable(audio);
			Thread thread			= new Thread(_playRemote);

			thread.start();
		}break;
		case FILE:{
			
		}break;
		case UNKNOWN:
		default:{
			Log.e(LOG_TAG, "onStartCommand UNKNOWN type");
			stopService();
		}break;
		}
		
		
		return START_STICKY;
	}
	
	private void stopService(){
		Log.d(LOG_TAG, "stopService");
		stopSelf();
	}
	
	
	/**
	 * Plays one remote track; each instance owns one MediaPlayer and one notification, and a new
	 * instance is made for the next track.
	 */
	class PlayRemoteRunnable implements Runnable, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener{
		Audio					_audio			= null;
		MediaPlayer				_mediaPlayer	= null;
		PlayerNotification		_notification	= null;
		
		public PlayRemoteRunnable(Audio audio){
			_audio				= audio;
			_notification		= new PlayerNotification(SERVICE_ID, _audio);
			_notification.setPrepare();
		}
		
		@Override
		public void run() {
			try{
				_mediaPlayer			= new MediaPlayer();
				// Listeners are registered before prepare() so the prepared, buffering and
				// completion events reach this instance.
				_mediaPlayer.setOnPreparedListener(this);
				_mediaPlayer.setOnBufferingUpdateListener(this);
				_mediaPlayer.setOnCompletionListener(this);
				_mediaPlayer.setDataSource(_audio.url);
				_mediaPlayer.prepare();
			}catch(IllegalArgumentException e){
				e.printStackTrace();
				onError();
			}catch(SecurityException e){
				e.printStackTrace();
				onError();
			}catch(IllegalStateException e){
				e.printStackTrace();
				onError();
			}catch(IOException e){
				e.printStackTrace();
				onError();
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			_mediaPlayer.start();
			// Switches the notification from the indeterminate bar shown while preparing to a
			// determinate bar at 0 of 100.
			_notification.setProgress(0);
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.i(LOG_TAG, " " + mp.getCurrentPosition());
			// percent is how much of the stream is buffered, from 0 to 100; the position logged
			// above is in milliseconds.
			_notification.setBufferingProgress(percent);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
			_notification.close();
			stopService();
		}
		
		/**
		 * A stream that can't be prepared releases its player and, unless a newer track has
		 * replaced it, stops the service.
		 */
		private void onError(){
			release();
			if(_playRemote == this){
				_notification.close();
				stopService();
			}
		}
		
		void release(){
			// Still null if this runs before run() has created the player, as when a newer track
			// replaces this one first.
			if(_mediaPlayer != null)
				_mediaPlayer.release();
		}
	}

	class PlayLocalRunnable implements Runnable{
		public PlayLocalRunnable(){
			
		}
		
		@Override
		public void run() {
			
		}
		
	}
	
	/**
	 * Each setter changes the one shared builder, then rebuilds and reposts under _id, so earlier
	 * settings such as the title carry over.
	 */
	class PlayerNotification{
		int							_id;
		int							_startId;
		NotificationManager			_notificationManager;
		NotificationCompat.Builder	_builder;
		Notification				_notification;
		 
		@SuppressWarnings("deprecation")
		public PlayerNotification(int id, Audio audio){
			_id					= id;

			Context context		= getApplicationContext();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(PlayerService.this, MainActivity.class), 0);
		    _notificationManager	= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    
		    _builder			 	= new NotificationCompat.Builder(PlayerService.this)
		            					.setContentTitle(audio.artist + " - " + audio.title)
		            					.setSmallIcon(R.drawable.ic_action_play_downloaded)
		            					.setContentIntent(contentIntent);
		    _notification			= _builder.build();
		    // Posts the notification and puts the service in the foreground in one step, before
		    // playback begins.
		    PlayerService.this.startForeground(id, _notification);
		}
		
		public void setPrepare(){
			// A zero maximum with indeterminate set to true shows a moving bar for the preparing
			// phase.
			_builder.setProgress(0, 0, true);
			_notification			= _builder.build();
			_notificationManager.notify(_id, _notification);
		}
		
		public void setProgress(int percent){
			_builder.setProgress(100, percent, false);
			_notification			= _builder.build();
			_notificationManager.notify(_id, _notification);
		}
		
		public void setBufferingProgress(int percent){
			// With 45 percent buffered, the text is the resource string followed by ": 45/100".
			_builder.setContentText(getString(R.string.notification_bufferization)+ ": " + percent + "/" + 100);
			_notification			= _builder.build();
			_notificationManager.notify(_id, _notification);
		}
		
		public void close(){
			// true also removes the notification.
			PlayerService.this.stopForeground(true);
		}
	}
}
