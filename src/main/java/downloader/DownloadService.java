/*
 * Downloads audio tracks one at a time into a chosen directory, and resumes partial files with an
 * HTTP Range request. Each start intent carries an Audio and a directory. onStartCommand records
 * the track in the internal audio cache as queued, then hands a DownloadRunnable to a
 * single-thread executor. The runnable fetches a current URL through VkApiProvider, creates the
 * target file and streams the bytes. Along the way it updates one shared notification and an
 * optional listener, then writes the final state to the cache. Bound clients reach the instance
 * through DownloadServiceBinder; stop and restart only set volatile flags, which the copy loop and
 * each queued task read.
 */
package downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import data.audio.AudioDownloadState;
import data.audio.cache.AudioCache;
import data.audio.cache.InternalAudioCache;

import com.perm.kate.api.Audio;

import exception.AudioCachingException;
import exception.EmptyUrlException;
import exception.EmptyUrlExtensionException;
import exception.PathNotFoundException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.mill.vmuz.activity.MainActivity;
import me.mill.vmuz.R;

import org.json.JSONException;

import settings.Settings;

import vk.VkApiProvider;

public final class DownloadService extends Service
{
	// static 	------------------------------------------------------------------------------------------------------------------------------

	public static final String EXTRA_AUDIO		= "audio";
	public static final String EXTRA_DIR		= "dir";
	
	public static final String KEY_PROGRESS		= "progress";
	public static final String KEY_AUDIO_ID		= "audio_id";
	
	public static final String EXTRA_RECEIVER 	= "receiver";
	
	/**
	 * Used as the notification id by every download, so each task's notification replaces the
	 * previous one instead of stacking.
	 */
	public static final int SERVICE_ID 		= 8345;
	
	static final String LOG_TAG = "DownloadService";
	
	private static final int THREADS_COUNT = 1; // TODO: TO PREF
	
	public static enum Error
	{
		UNKNOWN,
		EMPTY_URL_EXTENSION,
		EMPTY_URL,
		MALFORMED_URL,
		JSON,
		CREATE_DIR,
		CREATE_FILE,
		CONNECT,
		DOWNLOAD_PROCESS;
		
		/**
		 * values() returns a new array on each call, so one copy is kept for fromInt lookups.
		 */
		private static Error[] cachedValues = Error.values();
		
		/**
		 * Uses the ordinal, so reordering or inserting constants changes the numbers of the later
		 * ones.
		 */
		public static int toInt( Error error )
		{
			return error.ordinal();
		}
		/**
		 * Inverse of toInt; a value outside 0 to 8 throws ArrayIndexOutOfBoundsException instead
		 * of mapping to UNKNOWN.
		 */
		public static Error fromInt( int value )
		{
			return cachedValues[ value ];
		}		
	}
	
	// private 	------------------------------------------------------------------------------------------------------------------------------

	private ExecutorService _downloadExecutor = null;
	private volatile VkApiProvider _vkApiProvider;
	
	/**
	 * Aid of the track being transferred, read by bound clients from other threads; 0 means no
	 * task is inside its download block.
	 */
	private volatile long _currentAudioId = 0;
	/**
	 * Set by client calls and read on the worker thread; volatile makes a stop visible to the copy
	 * loop between 1 KB reads.
	 */
	private volatile boolean _stop;
	private volatile boolean _restart;
	/**
	 * Number of commands accepted for download during this service instance; it is never
	 * decremented and is shown as the total in "(startId/count)" notification text.
	 */
	private int _downloadQueryCount;
	
	/**
	 * Null when no client listens; every callback site checks for null first and calls it on the
	 * worker thread.
	 */
	private volatile OnEventListener _onDownloadListener = null;
	
	// public  	------------------------------------------------------------------------------------------------------------------------------

	public interface OnEventListener
	{
		public void onDownloadSuccess(long audioId);
		public void onDownloadProgress(long audioId, int progress);
		public void onDownloadPrepare(long audioId);
		public void onDownloadStopped();
		public void onDownloadRestarted();
		public void onDownloadError(long audioId);
	}
	
	// private 	------------------------------------------------------------------------------------------------------------------------------

	private ExecutorService getDownloadExecutor()
	{
		// isShutdown is true right after onStop or onRestart calls shutdown, even though the old
		// thread may still be finishing its current task.
		if ( _downloadExecutor == null || _downloadExecutor.isShutdown() )
		{
			// onStop and onRestart shut the executor down, so a fresh pool is made for the next
			// command, even while the stopped task is still finishing. With one thread, downloads
			// run one at a time in order of arrival.
			_downloadExecutor = Executors.newFixedThreadPool( THREADS_COUNT );
		}
		
		return _downloadExecutor;
	}
	
	// override 	------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d( LOG_TAG, "onCreate" );
		
		// The provider is built once per service instance, and every runnable uses it to fetch the
		// track's current URL.
		initVkApiProvider();
	}
	
	private void initVkApiProvider()
	{
		_vkApiProvider = new VkApiProvider( getApplicationContext() );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d( LOG_TAG, "onDestroy" );
		// Queued tasks still run; the idle worker thread then ends.
		if ( _downloadExecutor != null ) _downloadExecutor.shutdown();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		Log.d( LOG_TAG, "onBind" );	
		return new DownloadServiceBinder();
	}
	
	@Override
	public void onRebind( Intent intent )
	{
		super.onRebind( intent );
		Log.d( LOG_TAG, "onRebind" );	
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		Log.d( LOG_TAG, "onUnbind" );	
		return super.onUnbind( intent );
	}
	
	@Override
	public int onStartCommand( Intent intent, int flag, final int startId ) 
	{		
		// Both extras are read before the Wi-Fi check because both branches need the Audio for the
		// cache record.
		final Audio audio = (Audio) intent.getSerializableExtra( EXTRA_AUDIO );
		final String dir = intent.getStringExtra( EXTRA_DIR );
		
		boolean wifiOnly = Settings.getDownloadByWifi( this.getApplicationContext() );
		// Without Wi-Fi the audio is only recorded as queued and waiting for redownload; no task
		// is started, the counter is not increased and this start id is released, so the checker
		// alarm restarts it later.
		if ( wifiOnly )
		{
			// Checks only the Wi-Fi network type, so mobile data does not satisfy the setting even
			// when connected.
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo info = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI);
			if ( !info.isConnected() )
			{
				try
				{
					// Write audio  
					AudioCache cache = new AudioCache( audio );
					cache.setState( AudioDownloadState.IN_PROCESS_QUERY );
					cache.waitRedownload();
					InternalAudioCache.writeAudio( cache, this.getApplicationContext() );
				}
				catch( AudioCachingException exception )
				{
				}
				
				// Releasing this start id right away lets the service end if no earlier command is
				// still pending.
				stopService( startId );
				return START_NOT_STICKY;
			}
		}
		
		// The queued state is written before the task runs, so a client reading the cache sees the
		// track as queued while earlier downloads are still going.
		try
		{
			// Write audio  
			AudioCache cache = new AudioCache( audio );
			cache.setState( AudioDownloadState.IN_PROCESS_QUERY );
			InternalAudioCache.writeAudio( cache, this.getApplicationContext() );
		}
		catch( AudioCachingException exception )
		{
		}
		
		// Increased only here, so tracks deferred for lack of Wi-Fi never count toward the total
		// shown in notifications.
		_downloadQueryCount ++;		
		Runnable downloadRunnable = new DownloadRunnable( startId, audio, dir );
		getDownloadExecutor().execute( downloadRunnable );
		
		// If the process dies before stopSelf is called with this start id, the system restarts
		// the service and delivers this intent again, so the track is queued anew.
		return START_REDELIVER_INTENT; 
	}

	// STOP 	------------------------------------------------------------------------------------------------------------------------------

	private void stopService( int startId ) 
	{
		// stopSelf(int) stops the service only when startId is the latest one received; with
		// commands 1 to 3 queued, the call for 1 or 2 is ignored and the call for 3 stops it.
		stopSelf( startId );
		Log.d( LOG_TAG, "stopService " + startId );
    }
	
	// interface 	------------------------------------------------------------------------------------------------------------------------------

	public void setOnEventListener( OnEventListener onDownloadListener )
	{
		_onDownloadListener = onDownloadListener;
	}

	public void removeOnDownloadListener()
	{
		_onDownloadListener = null;
	}
	
	public void stop()
	{
		_stop = true;
	}
	
	public void restart()
	{
		_restart = true;
	}
	
	public long getCurrentAudioId()
	{
		return _currentAudioId;
	}
	
	// inner class 	------------------------------------------------------------------------------------------------------------------------------

	public class DownloadServiceBinder extends Binder
	{
		public DownloadService getService()
		{
			return DownloadService.this; // Return this instance so clients can call public methods
		}
	}
	
	// Notify 	------------------------------------------------------------------------------------------------------------------------------

	private class DownloadNotification
	{
		final int _id;
		final int _startId;
		
		Notification _notification = null;
		NotificationManager _notificationManager = null;
		NotificationCompat.Builder _builder;
		
		public DownloadNotification( int id, int startId, Audio audio )
		{
			_id = id;
			_startId = startId;
						
	    	// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
	    	// one when the notification is tapped.
	    	Intent appIntent = new Intent( getApplicationContext(), MainActivity.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
	    	PendingIntent appPendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, appIntent, 0 );
	    	
	    	String artistAndTitleText;
	    	// A null artist gives just the title, so "null - Song" never appears in the
	    	// notification.
	    	if ( audio.artist == null )
	    	{
	    		artistAndTitleText = audio.title;
	    	}	    	
	    	else
	    	{
	    		artistAndTitleText = audio.artist + " - " + audio.title;
	    	}
	    	
	        _notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
	        // The builder is kept so later state changes alter only the fields they set; the title
	        // set here stays unless onError replaces it.
	        _builder = new NotificationCompat.Builder(DownloadService.this)
	            .setContentTitle( artistAndTitleText )
	            .setContentText( getString( R.string.notification_download_prepare ) )
	            .setSmallIcon( R.drawable.ic_action_download )
	            .setContentIntent( appPendingIntent );
	        
	        // Building here does not post anything; the notification first shows when onPrepare
	        // calls notify.
	        _notification = _builder.build();
		}
		
		public void onPrepare()
		{
	    	String contentText = getString( R.string.notification_download_prepare ) ;
	        
	        _builder
	        	.setContentText( contentText + " (" + _startId + "/" + _downloadQueryCount  + ")" )
	        	.setSmallIcon( R.drawable.ic_action_download )
	        	.setProgress( 0, 0, true );
	        
	        _notification = _builder.build();
	        _notificationManager.notify( _id, _notification );
		}
		
		public void onProgressChange( int progress )
		{
			String contentText = getString( R.string.notification_download_progress ) ;
	        
	        _builder
	        	.setContentText( contentText + ": " + progress + "/" + 100 + " (" + _startId + "/" + _downloadQueryCount + ")" )
	        	.setProgress( 100, progress, false );
	        
	        _notification = _builder.build();
	        _notificationManager.notify( _id, _notification );
		}
		
		public void onSuccess()
		{
	    	String contentText = getString( R.string.notification_download_success ) ;
	        
	        _builder
	        	.setContentText( contentText + " (" + _startId + "/" + _downloadQueryCount + ")" )
	        	.setSmallIcon( R.drawable.ic_action_note )
	        	.setProgress( 0, 0, false );
	        
	        _notification = _builder.build();
	        _notificationManager.notify( _id, _notification );
		}
		
		public void onStop()
		{
	    	String contentText = getString( R.string.notification_download_stop ) ;
	        
	        _builder
	        	.setContentText( contentText + " (" + _downloadQueryCount + ")" )
	        	.setSmallIcon( R.drawable.ic_action_cancel )
	        	.setProgress( 0, 0, false );
	        
	        _notification = _builder.build();
	        _notificationManager.notify( _id, _notification );
		}
		
		public void onRestart()
		{
	    	String contentText = getString( R.string.notification_download_restart ) ;
	        
	        _builder
	        	.setContentText( contentText )
	        	.setSmallIcon( R.drawable.ic_action_refresh )
	        	.setProgress( 0, 0, false );
	        
	        _notification = _builder.build();
	        _notificationManager.notify( _id, _notification );
		}
		
		public void onAlreadyExists()
		{
	    	String contentText = getString( R.string.notification_download_already_exists ) ;
	        
	        _builder
	        	.setContentText( contentText )
	        	.setSmallIcon( R.drawable.ic_action_note )
	        	.setProgress( 0, 0, false );
	        
	        _notification = _builder.build();
	        _notificationManager.notify( _id, _notification );
		}
		
		public void onError( Error error )
		{
			String contentTitle = "";
			String contentText = "";
			// JSON, UNKNOWN, CONNECT and DOWNLOAD_PROCESS get the restart title, matching the
			// errors that DownloadRunnable.onError stores for redownload; the rest get the stop
			// title.
			switch ( error )
			{
			case UNKNOWN:
				contentTitle = getString( R.string.notification_download_restart ) ;
				contentText = getString( R.string.notification_download_error_unknown );
				break;
			case EMPTY_URL_EXTENSION:
				contentTitle = getString( R.string.notification_download_stop );
				contentText = getString( R.string.notification_download_error_empty_url_extension );
				break;
			case EMPTY_URL:
				contentTitle = getString( R.string.notification_download_stop ) ;
				contentText = getString( R.string.notification_download_error_empty_url ) ; 
				break;
			case MALFORMED_URL:
				contentTitle = getString( R.string.notification_download_stop ) ;
				contentText = getString( R.string.notification_download_error_malformed_url ) ; 
				break;
			case JSON:
				contentTitle = getString( R.string.notification_download_restart ) ;
				contentText = getString( R.string.notification_download_error_json ) ; 
				break;
			case CREATE_DIR:
				contentTitle = getString( R.string.notification_download_stop ) ;
				contentText = getString( R.string.notification_download_error_create_dir ) ;
				break;
			case CREATE_FILE:
				contentTitle = getString( R.string.notification_download_stop ) ;
				contentText = getString( R.string.notification_download_error_create_file ) ;
				break;
			case CONNECT:
				contentTitle = getString( R.string.notification_download_restart ) ;
				contentText = getString( R.string.notification_download_error_connect ) ;
				break;
			case DOWNLOAD_PROCESS:
				contentTitle = getString( R.string.notification_download_restart ) ;
				contentText = getString( R.string.notification_download_error_download_process ) ;
				break;
			default:
				contentTitle = getString( R.string.notification_download_stop ) ;
				contentText = getString( R.string.notification_download_error_unknown ) ;
				break;
			}
	        
	        _builder
	        	.setContentTitle( contentTitle + " (" + _startId + "/" + _downloadQueryCount + ")" )
	        	.setContentText( contentText )
	        	.setSmallIcon( R.drawable.ic_action_cancel )
	        	.setProgress( 0, 0, false );
	        
	        _notification = _builder.build();
	        _notificationManager.notify( _id, _notification );
		}
		
		public void close()
		{
			// Removes the shared notification id, so whatever download text was last posted
			// disappears too.
			_notificationManager.cancel( _id );
		}	
	}
	
	// Download 	------------------------------------------------------------------------------------------------------------------------------

	private class DownloadRunnable implements Runnable
	{
		final int _startId;
		final Audio _audio;
		final String _dir;
		
		/**
		 * Stays null until initFile succeeds, so handlers reached before that point must not rely
		 * on it.
		 */
		File _file = null;
		/**
		 * Starts at 0, so a download whose size is unknown never passes the change test and posts
		 * no progress.
		 */
		int _lastProgress = 0; 
		DownloadNotification _notification = null;

		public DownloadRunnable( int startId, Audio audio, String dir )
		{
			super();
			
			// The constructor runs on the main thread in onStartCommand, before the task is
			// queued, so each new command clears a stop or restart asked for earlier.
			_stop = false;
			_restart = false;
			
			_startId = startId;
			_audio = audio;
			_dir = dir;
		}

		@Override
		public void run() 
		{
			// Tasks queued before a stop or restart still run after shutdown, find the flag still
			// set and only release their start id, so the whole queue is dropped without network
			// work.
			if ( _restart || _stop )
			{
				stopService( _startId );
			}
			else
			{
				try
				{
					// Set before anything can throw, so the finally block below is what returns it
					// to 0.
					_currentAudioId = _audio.aid;
					_notification = new DownloadNotification( SERVICE_ID, _startId, _audio );
					
					// The track is looked up again by aid and owner, and only the URL from this
					// fresh result is used, not one carried in the intent.
					Audio audio = _vkApiProvider.getAudioById( _audio.aid, _audio.owner_id );
					
					String urlString = audio.getUrl();
					if ( urlString == null) throw new EmptyUrlException( "Audio audio = _vkApiProvider.getAudioById( _audio.aid, _audio.owner_id )" );
					
					// getFileExtensionFromUrl returns an empty string when it finds no extension,
					// so that case is tested with isEmpty and not for null.
					String extension = MimeTypeMap.getFileExtensionFromUrl( urlString );
					if ( extension.isEmpty() ) throw new EmptyUrlExtensionException( "String fileExtension = MimeTypeMap.getFileExtensionFromUrl( audioUrl )" );
					
					_file = initFile( audio, _dir, extension );
		            
		            URL url = new URL( urlString );
		            // openConnection does no network work yet, which lets download set the Range
		            // header before connect.
		            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		  
					// When getResponseCode itself throws below, the exception leaves this handler
					// and reaches the outer IOException catch, where it is reported as CONNECT.
					try
					{
						onPrepare();
						download( connection, _file );
						
						// The flags are checked after download returns, because the copy loop ends
						// quietly on a stop or restart just as it does at end of stream.
						if ( _stop )
						{
							onStop();
						}
						else if ( _restart )
						{
							onRestart();
						}
						else
						{
							onSuccess();
						}						
					}
					catch ( IOException e )
					{
						// 416: requested range not satisfiable, the file is already complete
						if ( connection.getResponseCode() == 416 )
						{
							onAlreadyExists();
						}
						else
						{						
							onError( Error.DOWNLOAD_PROCESS );
						}
					}
				}
				catch ( FileNotFoundException e ) 
				{
					// FileNotFoundException and MalformedURLException extend IOException, so their
					// handlers must stay before the IOException one to keep their own error kinds.
					onError( Error.CREATE_FILE );
					e.printStackTrace();
				}
				catch ( PathNotFoundException exception ) 
				{
					onError( Error.CREATE_DIR );
					exception.printStackTrace();
				}
				catch ( EmptyUrlException exception ) 
				{
					onError( Error.EMPTY_URL );
					exception.printStackTrace();
				}
				catch ( EmptyUrlExtensionException exception ) 
				{
					onError( Error.EMPTY_URL_EXTENSION );
					exception.printStackTrace();
				}
				catch ( MalformedURLException exception )
				{
					onError( Error.MALFORMED_URL );
					exception.printStackTrace();
				}
				catch ( IOException exception )
				{
					onError( Error.CONNECT );
					exception.printStackTrace();
				}
				catch ( JSONException exception ) 
				{
					onError( Error.JSON );
					exception.printStackTrace();
				}
				catch ( Exception exception ) // Unknown 
				{
					onError( Error.UNKNOWN );
					exception.printStackTrace();
				}
				finally
				{					
					// Runs on every path, including errors, so each accepted command releases its
					// start id exactly once.
					_currentAudioId = 0;
					stopService( _startId ); 
				}
			}	
		}
		
		private File initFile( Audio audio, String dir, String extension ) throws PathNotFoundException, FileNotFoundException
		{ 
        	File downloadDir = new File( dir );
        	if ( !downloadDir.exists() )
        	{
        		// mkdirs also creates missing parent folders; the exception becomes a CREATE_DIR
        		// error in run.
        		if ( !downloadDir.mkdirs() ) throw new PathNotFoundException( "DownloadService can't create DIRECTORY: " + dir + " (initFile)" );
        	}          	
                	
            // TODO: test
        	File file = new File( dir + "/" + audio.artist + "-" + audio.title + "." + extension );
    		try
            {
    			// An artist of "AC/DC" turns the name into the subpath AC/DC-title.mp3, which
    			// stays inside the directory but has a missing parent folder. createNewFile then
    			// throws, and the aid-based name is used instead. A name that resolves outside the
    			// directory is sent to the same fallback.
    			if ( !isInsideDir( file, downloadDir ) ) throw new IOException( "DownloadService FILE is not inside DIRECTORY: " + dir + " (initFile)" );
    			// createNewFile returns false and keeps an existing file, which is what lets a
    			// second attempt resume from the bytes already on disk.
    			file.createNewFile();
            } 
            catch ( IOException e )
            {
            	// Fall back to a name built from the audio id
            	file = new File( dir + "/" + audio.aid + "." + extension );
                try
                {
                    file.createNewFile();
                }
                catch ( IOException exception )
                {
                	throw new FileNotFoundException( "DownloadService can't create FILE (initFile)" );
                }
            }
    		
    		return file;
		}
		
		private boolean isInsideDir( File file, File dir ) throws IOException
		{
			String dirPath = dir.getCanonicalPath();
			// The trailing separator keeps "/music2/a.mp3" from passing as inside "/music", since
			// a plain prefix test would accept it.
			if ( !dirPath.endsWith( File.separator ) ) dirPath += File.separator;
			// Canonical paths resolve ".." segments and links first, so a title containing "../x"
			// is judged by where it really points.
			return file.getCanonicalPath().startsWith( dirPath );
		}
		
        private void download( HttpURLConnection connection, File file ) throws IOException, Exception
        {	            	        
            connection.setDoInput( true );
            connection.setDoOutput( false );         
            // An empty new file asks for "bytes=0-", the whole track; a file holding 300 KB asks
            // for "bytes=307200-".
            connection.setRequestProperty( "Range", "bytes=" + file.length() + "-" );
            connection.connect();
            
            // With a range request the length is that of the remaining part, so the local size is
            // added to get the full size: 300 KB on disk plus 700 KB sent gives 1000 KB, and
            // progress starts at 30. A server that ignores the range answers 200 with the whole
            // file, which then replaces the bytes on disk. An unknown length (-1) gives no progress.
            boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            long fileLength = connection.getContentLength();
            long downloadedSize = resumed ? file.length() : 0;
            long totalSize = fileLength < 0 ? 0 : fileLength + downloadedSize;
            
            Log.e( LOG_TAG, "toDownloadBytes " + fileLength );
  
            // When the range starts at or past the end, the server answers 416, getInputStream
            // throws IOException, and run reports the file as already complete.
            InputStream input = new BufferedInputStream( connection.getInputStream() );
            // Appending is required by a range reply; overwriting would drop the bytes already on
            // disk.
            OutputStream output = new FileOutputStream( file, resumed ); // a range reply is written to the end of the file rather than the beginning
  
            try
            {
                byte data[] = new byte[1024];
                
                int count;
                while ( ( count = input.read( data ) ) != -1 )
                {
                	// On a stop or restart, the chunk just read is dropped unwritten, so the file
                	// ends at the last full write and can be resumed.
                	if ( _stop || _restart ) break;
                	
                    downloadedSize += count;
                    output.write(data, 0, count);
                    
                    onProgressChange( downloadedSize, totalSize );
                }
            }
            finally
            {
                // The finally block closes the file and stream even when a read or write throws,
                // so the partial bytes stay on disk for the next attempt.
                output.flush();  
                output.close();  
                input.close();
            }
        }
        
        private void onPrepare()
        {	        	
        	// Write audio  
			try
			{
				// The cache entry now includes the file, so clients can find the partial download
				// while it is in progress.
				AudioCache cache = new AudioCache( _audio, _file );
				cache.setState( AudioDownloadState.IN_PROCESS );
				InternalAudioCache.writeAudio( cache, getApplicationContext() );
			}
			catch( AudioCachingException exception )
			{
			}	
        	
        	_notification.onPrepare();
        	
        	if ( _onDownloadListener != null ) _onDownloadListener.onDownloadPrepare( _audio.aid );
        }
        
        private void onProgressChange( long downloadedSize, long totalSize )
        {
        	// Integer percent: 512000 of 1024000 bytes gives 50; a zero total gives 0 and avoids
        	// division by zero.
        	int progress = totalSize == 0 ? 0 : (int) ( downloadedSize * 100 / totalSize );
        	
        	// Callbacks fire only when the percent changes, so a 5 MB track posts at most about
        	// 100 updates, not one per 1 KB chunk.
        	if ( _lastProgress != progress )
        	{
        		_lastProgress	 = progress;
        		
        		_notification.onProgressChange( progress );            
        		if ( _onDownloadListener != null ) _onDownloadListener.onDownloadProgress( _audio.aid, _lastProgress );
        	}
        }
        
        private void onSuccess()
        {
        	// Asks the media scanner to index the new file so it shows up in the device's media
        	// library.
        	sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( _file ) ) );
        	
        	// Write audio  
			try
			{
				AudioCache cache = new AudioCache( _audio, _file );
				cache.setState( AudioDownloadState.DOWNLOADED );
				InternalAudioCache.writeAudio( cache, getApplicationContext() );
			}
			catch( AudioCachingException exception )
			{
			}
        	_notification.onSuccess(); // TODO: set in extra PATH
        	
        	if ( _onDownloadListener != null ) _onDownloadListener.onDownloadSuccess( _audio.aid );
        	
        }
        
        private void onStop()
        {
			// A stopped download deletes its partial file, unlike restart, which keeps the bytes
			// so the next attempt can resume.
			_file.delete();
			_notification.close();
			
			if ( _onDownloadListener != null ) _onDownloadListener.onDownloadStopped();
			// Shutdown stops the executor from taking new tasks; queued ones still run but skip
			// their work because _stop stays set.
			_downloadExecutor.shutdown(); 			
        	
        }
        
        private void onRestart()
        {
			// The notification stays visible with the restart text, and the file is left in place
			// for a Range resume.
			_notification.onRestart();
			
			if ( _onDownloadListener != null ) _onDownloadListener.onDownloadRestarted();
			_downloadExecutor.shutdown(); 
        }
        
        private void onAlreadyExists()
    	{
			// Write audio  
			try
			{
				AudioCache cache = new AudioCache( _audio, _file );
				cache.setState( AudioDownloadState.DOWNLOADED );
				InternalAudioCache.writeAudio( cache, getApplicationContext() );
			}
			catch( AudioCachingException exception )
			{
			}
			
    		_notification.onAlreadyExists(); // TODO: set in extra PATH
    		
    		// A file that was already complete counts as a successful download for listeners.
    		if ( _onDownloadListener != null ) _onDownloadListener.onDownloadSuccess( _audio.aid );
    	}
        
        private void onError( DownloadService.Error error )
        {          	
        	
        	switch ( error )
			{
			// TODO: CONNECT, PROCESS
			case JSON:
			case UNKNOWN:
			case DOWNLOAD_PROCESS:	
			case CONNECT:
						
				// Write audio  
				try
				{
					// _file is null when the failure happened before initFile, for example while
					// fetching the URL, so the record is then written without a path.
					AudioCache cache = _file == null ? new AudioCache( _audio ) : new AudioCache( _audio, _file );
					cache.setState( AudioDownloadState.IN_PROCESS_QUERY );
					cache.waitRedownload();
					InternalAudioCache.writeAudio( cache, getApplicationContext() );
				}
				catch( AudioCachingException exception )
				{
				}
				break;
				
			default:
				// EMPTY_URL, EMPTY_URL_EXTENSION, MALFORMED_URL, CREATE_DIR and CREATE_FILE are
				// not retried, so the track's cache entry is removed.
				InternalAudioCache.deleteAudio( _audio.aid, getApplicationContext() ); 
				break;
			}
        	
			_notification.onError( error );
			
			if ( _onDownloadListener != null ) _onDownloadListener.onDownloadError( _audio.aid );
        }
	}
}
