/*
 * Android started service that turns each incoming Intent into one remote API request and returns
 * the outcome through the caller's ResultReceiver. onStartCommand reads an Operation ordinal and
 * its parameters from the Intent extras, builds one of six Runnable classes, calls one of its
 * prepare methods to select the operation, and queues it on a lazily created single-thread
 * executor, so requests run one after another off the main thread. Each runnable calls
 * VkApiProvider and fills a Bundle with the request ordinal, the response and an Error ordinal. It
 * sends that Bundle under a per-class result code and then calls stopSelf with its own start id.
 * Operation and Error travel as ordinals, so sender and receiver must share the same constant
 * order.
 */
package vk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.perm.kate.api.AppUpdateInfo;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Group;
import com.perm.kate.api.KException;
import com.perm.kate.api.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Binding is refused, so the service runs only while started commands are pending; each command
 * ends through stopService with the start id it arrived with.
 */
public class VkService extends Service {
    
    /**
     * Outcome codes written under KEY_RESPONSE_EXCEPTION, where NO marks success and is written
     * only after the provider call returned. They travel as ordinals, NO 0, UNKNOWN 1,
     * WRONG_OPERATION 2 and so on up to NULL_POINTER 7, so inserting a constant anywhere but the
     * end shifts every code a receiver decodes.
     */
    public enum Error{ NO, UNKNOWN, WRONG_OPERATION, MALFORMED_URL, IO, JSON, K, NULL_POINTER;

        /**
         * values() returns a fresh array on every call; holding one copy makes fromInt a plain
         * array index.
         */
        private static Error[] cachedValues = Error.values();
        
        public static int toInt( Error e){
            return e.ordinal();
        }
        /**
         * An int outside 0..7 throws ArrayIndexOutOfBoundsException here; there is no fallback to
         * UNKNOWN.
         */
        public static Error fromInt( int e){
            return cachedValues[e];
        }
    }
    
    /**
     * Request kinds, passed in EXTRA_REQUEST and echoed under KEY_REQUEST as ordinals. Example:
     * GET_MY_AUDIOS is ordinal 10, so an Intent carrying 10 under "request" is dispatched to
     * GetAudiosRunnable.prepareGetMyAudios. UNKNOWN is ordinal 0 and is what a missing extra
     * decodes to.
     */
    public enum Operation{ UNKNOWN, CHECK_UPDATE
                                        , GET_MY_INFO, GET_USER_INFO
                                        , GET_MY_FRIENDS, GET_MY_FRIENDS_ALL
                                        , GET_MY_GROUPS, GET_MY_GROUPS_ALL
                                        , GET_AUDIO_BY_ID, GET_AUDIO_BY_ID_FOR_DOWNLOAD
                                        , GET_MY_AUDIOS, GET_MY_AUDIOS_WALL, GET_USER_AUDIOS, GET_USER_AUDIOS_WALL
                                        , GET_GROUP_AUDIOS, GET_GROUP_AUDIOS_WALL, GET_POPULAR_AUDIOS
                                        , GET_RECOMMENDED_AUDIOS, GET_SEARCH_AUDIOS, ADD_AUDIO, DELETE_AUDIO, POST_MY_WALL;

        private static Operation[] cachedValues = Operation.values();

        public static int toInt( Operation o){
            return o.ordinal();
        }
        /**
         * As with Error.fromInt, an ordinal outside 0..21 throws ArrayIndexOutOfBoundsException,
         * and onStartCommand does not catch it.
         */
        public static Operation fromInt( int o){
            return cachedValues[o];
        }
    }
    
    static final String LOG_TAG = "VkService";

    /**
     * Intent extra names read by onStartCommand; each operation reads only the ones its case
     * needs.
     */
    public final static String EXTRA_TEXT = "text"; 
    public final static String EXTRA_OFFSET = "offset";
    public final static String EXTRA_RECEIVER = "receiver";
    public final static String EXTRA_REQUEST = "request";
    public final static String EXTRA_OWNER_ID = "owner_id";
    public final static String EXTRA_DIR = "dir";
    public final static String EXTRA_SERVICE_START_ID = "startId";
    public final static String EXTRA_AUDIO_ID = "audio_id";
    public final static String EXTRA_ATTACHMENTS = "attacments";
    
    /**
     * Reply Bundle keys; most alias the matching EXTRA_ name, so a value sent in as "offset" comes
     * back under the same "offset" key. KEY_RESPONSE and KEY_RESPONSE_EXCEPTION appear only in
     * replies.
     */
    public final static String KEY_TEXT = EXTRA_TEXT; 
    public final static String KEY_OFFSET = EXTRA_OFFSET;
    public final static String KEY_OWNER_ID = EXTRA_OWNER_ID;
    public final static String KEY_REQUEST = EXTRA_REQUEST;
    public final static String KEY_RESPONSE = "response";
    public final static String KEY_DIR = EXTRA_DIR;
    public final static String KEY_RESPONSE_EXCEPTION = "exception";
    public final static String KEY_SERVICE_START_ID = EXTRA_SERVICE_START_ID;
    
    /**
     * Result codes for ResultReceiver.send, one per runnable class rather than per operation.
     * GET_MY_AUDIOS and GET_SEARCH_AUDIOS, for example, both arrive as RESULT_RESPONSE_AUDIOS, and
     * the receiver reads KEY_REQUEST to tell them apart.
     */
    public final static int RESULT_RESPONSE_APP_INFO = 8345;
    public final static int RESULT_RESPONSE_USER_INFO = 8346;
    public final static int RESULT_RESPONSE_USERS = 8347;
    public final static int RESULT_RESPONSE_GROUPS = 8348;
    public final static int RESULT_RESPONSE_AUDIO_INFO = 8349;
    public final static int RESULT_RESPONSE_AUDIOS = 8350;
    public final static int RESULT_RESPONSE_AUDIO_OPERATION = 8351;

    /**
     * Created lazily by getThreadPool on the first command, reused after that and shut down with
     * the service.
     */
    private ExecutorService _threadPool = null;
    /**
     * One worker, so queued runnables execute in submission order and never overlap, and no two
     * provider calls from this service run at the same time.
     */
    private static final int THREADS_COUNT = 1;

    public VkService(){
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // A request still running finishes; the idle worker thread then ends.
        if (_threadPool != null) _threadPool.shutdown();
    }
    
    /**
     * Returning null refuses binding; clients reach the service only through startService Intents
     * and get answers through the ResultReceiver extra.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    /**
     * Runs on the main thread, so it only decodes the Intent and builds a runnable; all network
     * work happens later on the pool thread. Each branch creates a fresh runnable bound to this
     * startId, so the stopSelf at the end of that runnable's run matches this very command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand "+startId);
        
        // A missing EXTRA_REQUEST yields UNKNOWN's ordinal 0, which reaches the default branch
        // below.
        int enumInt = Operation.toInt(Operation.UNKNOWN);
        enumInt = intent.getIntExtra(EXTRA_REQUEST, enumInt);
        Operation operation = Operation.fromInt(enumInt);
        // Held by the runnable, so the reply goes to the receiver that came with this particular
        // Intent, even when several commands are queued.
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        // Built per command from the application context rather than the service, and used only by
        // this command's runnable.
        VkApiProvider vkApi = new VkApiProvider(getApplicationContext());

        Runnable runnable = null;

        switch (operation) {
            case CHECK_UPDATE:
                GetAppInfoRunnable getAppInfoR = new GetAppInfoRunnable(startId, vkApi, receiver);
                getAppInfoR.prepareCheckUpdate();
                runnable = getAppInfoR;
                break;
            case GET_MY_INFO:
                GetUserInfoRunnable getUserInfoR = new GetUserInfoRunnable(startId, vkApi, receiver);
                getUserInfoR.prepareGetMyInfo();
                runnable = getUserInfoR;
                break;
            case GET_USER_INFO:
                // GET_USER_INFO defaults a missing owner id to 0, while the audio branches below
                // default ids to -1.
                long userId = intent.getLongExtra(EXTRA_OWNER_ID, 0L);
                getUserInfoR = new GetUserInfoRunnable(startId, vkApi, receiver);
                getUserInfoR.prepareGetUserInfo(userId);
                runnable = getUserInfoR;
                break;
            case GET_MY_FRIENDS:
                // Paged requests default to offset 0, and the same offset comes back under
                // KEY_OFFSET in the reply.
                long offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                GetUsersRunnable getUsersR = new GetUsersRunnable(startId, vkApi, receiver);
                getUsersR.prepareGetMyFriends(offset);
                runnable = getUsersR;
                break;
            // The _ALL variants take no offset, and their replies carry no KEY_OFFSET.
            case GET_MY_FRIENDS_ALL:
                getUsersR = new GetUsersRunnable(startId, vkApi, receiver);
                getUsersR.prepareGetMyFriendsAll();
                runnable = getUsersR;
                break;
            case GET_MY_GROUPS:
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                GetGroupsRunnable getGroupsR = new GetGroupsRunnable(startId, vkApi, receiver);
                getGroupsR.prepareGetMyGroups(offset);
                runnable = getGroupsR;
                break;
            case GET_MY_GROUPS_ALL:
                getGroupsR = new GetGroupsRunnable(startId, vkApi, receiver);
                getGroupsR.prepareGetMyGroupsAll();
                runnable = getGroupsR;
                break;
            case GET_AUDIO_BY_ID:
                long audioId = intent.getLongExtra(EXTRA_AUDIO_ID, -1L);
                long ownerId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                GetAudioInfoRunnable getAudioInfoR = new GetAudioInfoRunnable(startId, vkApi, receiver);
                getAudioInfoR.prepareGetAudioById(audioId, ownerId);
                runnable = getAudioInfoR;
                break;
            // dir and the extra start id are not used by the service itself; they are stored and
            // returned untouched under KEY_DIR and KEY_SERVICE_START_ID next to the Audio. That
            // extra start id is separate from this command's startId, which only governs stopSelf.
            case GET_AUDIO_BY_ID_FOR_DOWNLOAD:
                audioId = intent.getLongExtra(EXTRA_AUDIO_ID, -1L);
                ownerId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                String dir = intent.getStringExtra(EXTRA_DIR);
                int vkServiceStartId = intent.getIntExtra(EXTRA_SERVICE_START_ID, 0);
                getAudioInfoR = new GetAudioInfoRunnable(startId, vkApi, receiver);
                getAudioInfoR.prepareGetAudioByIdForDownload(audioId, ownerId, dir, vkServiceStartId);
                runnable = getAudioInfoR;
                break;
            case GET_MY_AUDIOS:
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                GetAudiosRunnable getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetMyAudios(offset);
                runnable = getAudiosR;
                break;
            // Wall variants keep the offset as a long here; GetAudiosRunnable narrows it to int
            // just before the provider call.
            case GET_MY_AUDIOS_WALL:
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetMyAudiosWall(offset);
                runnable = getAudiosR;
                break;
            case GET_USER_AUDIOS:
                userId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetUserAudios(userId, offset);
                runnable = getAudiosR;
                break;
            case GET_USER_AUDIOS_WALL:
                userId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetUserAudiosWall(userId, offset);
                runnable = getAudiosR;
                break;
            // Group requests read the group id from the same EXTRA_OWNER_ID key as user requests,
            // so only the Operation tells them apart.
            case GET_GROUP_AUDIOS:
                long groupId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetGroupAudios(groupId, offset);
                runnable = getAudiosR;
                break;
            case GET_GROUP_AUDIOS_WALL:
                groupId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetGroupAudiosWall(groupId, offset);
                runnable = getAudiosR;
                break;
            case GET_POPULAR_AUDIOS:
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetPopularAudios(offset);
                runnable = getAudiosR;
                break;
            case GET_RECOMMENDED_AUDIOS:
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareGetRecommendedAudios(offset);
                runnable = getAudiosR;
                break;
            // A missing EXTRA_TEXT gives null, which is passed to the provider as it is and echoed
            // under KEY_TEXT.
            case GET_SEARCH_AUDIOS:
                String text = intent.getStringExtra(EXTRA_TEXT);
                offset = intent.getLongExtra(EXTRA_OFFSET, 0L);
                getAudiosR = new GetAudiosRunnable(startId, vkApi, receiver);
                getAudiosR.prepareSearchAudios(text, offset);
                runnable = getAudiosR;
                break;
            case ADD_AUDIO:
                audioId = intent.getLongExtra(EXTRA_AUDIO_ID, -1L);
                ownerId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                OperateAudioRunnable operateAudioR = new OperateAudioRunnable(startId, vkApi, receiver);
                operateAudioR.prepareAddAudio(audioId, ownerId);
                runnable = operateAudioR;
                break;
            case DELETE_AUDIO:
                audioId = intent.getLongExtra(EXTRA_AUDIO_ID, -1L);
                ownerId = intent.getLongExtra(EXTRA_OWNER_ID, -1L);
                operateAudioR = new OperateAudioRunnable(startId, vkApi, receiver);
                operateAudioR.prepareDeleteAudio(audioId, ownerId);
                runnable = operateAudioR;
                break;
            // Text and the list of attachment strings are read inline; either is null when its
            // extra is missing.
            case POST_MY_WALL:
                operateAudioR = new OperateAudioRunnable(startId, vkApi, receiver);
                operateAudioR.preparePostMyWall(intent.getStringExtra(EXTRA_TEXT), intent.getStringArrayListExtra(EXTRA_ATTACHMENTS));
                runnable = operateAudioR;
                break;
            // UNKNOWN and any operation without a case end here: runnable stays null, nothing is
            // sent to the receiver, and the start id is released at once.
            default:
                Log.e(LOG_TAG, "onStartCommand UNKNOWN operation");
                stopService(startId);
        }
            
        // Null only when the default branch ran.
        if (runnable != null) {
            runOnThreadPool(runnable, THREADS_COUNT);
        }
        
        // With START_NOT_STICKY the system does not redeliver these Intents after the process is
        // killed, so a request queued at that moment gets no reply.
        return START_NOT_STICKY;
    }
    
    /**
     * Makes sure an executor exists before queuing; getThreadPool assigns _threadPool as a side
     * effect instead of returning it.
     */
    private void runOnThreadPool(Runnable runnable, int threadCount){

        getThreadPool(threadCount);
        // execute queues the runnable, and with a single worker it waits behind any request
        // already running.
        _threadPool.execute(runnable);
    }
    
    /**
     * Keeps the existing pool unless it is absent or fully terminated; in either of those cases a
     * new fixed pool of threadCount workers replaces it.
     */
    private void getThreadPool(int threadCount){
        boolean threadIsPicked = false;
        try{
            // On the first call _threadPool is still null. The resulting NullPointerException leaves
            // threadIsPicked false, so the finally block creates the pool.
            threadIsPicked = !_threadPool.isTerminated();
        } catch (NullPointerException e){
            Log.i(LOG_TAG, "ExecutorService thread is missing");
        } finally {
            if( !threadIsPicked ){
                _threadPool = Executors.newFixedThreadPool(threadCount);
                Log.i(LOG_TAG, "ExecutorService create new ThreadPool");
            } else {
                Log.i(LOG_TAG, "ExecutorService use old ThreadPool");
            }
        }
    }

    /**
     * stopSelf(int) stops the service only when startId is the newest one delivered to
     * onStartCommand. A runnable that finishes while newer commands are pending leaves the service
     * running, and a later call with the newest id stops it.
     */
    private void stopService(int startId){
        Log.d(LOG_TAG, "stopService "+startId);
        stopSelf(startId);
    }
    
    /**
     * Serves CHECK_UPDATE and replies with RESULT_RESPONSE_APP_INFO. Like the other runnables, it
     * is constructed, prepared once, and then run once on the pool thread.
     */
    private class GetAppInfoRunnable implements Runnable {

        final int _startId;
        final ResultReceiver _resultReceiver;
        final VkApiProvider _vkApiProvider;
        /**
         * Stays UNKNOWN unless a prepare method runs; in that case run() replies WRONG_OPERATION
         * without calling the provider.
         */
        Operation _operation = Operation.UNKNOWN;
        
        public GetAppInfoRunnable(int startId, VkApiProvider vkApiProvider, ResultReceiver resultReceiver){
            _startId = startId;
            _vkApiProvider = vkApiProvider;
            _resultReceiver = resultReceiver;
        }
        
        public void prepareCheckUpdate() {
            _operation = Operation.CHECK_UPDATE;
        }
        
        /**
         * The finally block sends the Bundle and then releases the start id, whatever the outcome
         * of the switch: success, wrong operation or a thrown exception.
         */
        public void run(){
            Bundle pResult = new Bundle();
            
            try {
                
                switch (_operation) {
                    case CHECK_UPDATE:
                        checkUpdate(pResult);
                        break;
                    default:
                        // Only the error code is set here, and KEY_REQUEST and KEY_RESPONSE stay
                        // absent.
                        pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.WRONG_OPERATION));
                }
                
            } catch (MalformedURLException e) {
                // MalformedURLException extends IOException, so this handler must stay ahead of
                // the IOException one; swapped, the later catch would be unreachable and the
                // compiler would reject it.
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.MALFORMED_URL));
                e.printStackTrace();
            }catch (IOException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.IO));
                e.printStackTrace();
            } catch (JSONException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.JSON));
                e.printStackTrace();
            } catch (KException e) {              
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.K));
                e.printStackTrace();
            } catch (NullPointerException e) {
                // Because this catch comes before the generic Exception one, a
                // NullPointerException is reported as NULL_POINTER rather than UNKNOWN.
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.NULL_POINTER));
                e.printStackTrace();
            } catch (Exception e){
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.UNKNOWN));
                e.printStackTrace();
            } finally {
                // The receiver gets the result before stopService is called. On any failure the
                // Bundle holds only KEY_RESPONSE_EXCEPTION, so receivers must check that key
                // before reading KEY_REQUEST or KEY_RESPONSE.
                _resultReceiver.send(RESULT_RESPONSE_APP_INFO, pResult);
                stopService(_startId);
            }
        }
        
        /**
         * The provider call comes first, so if it throws, none of these keys are written, and
         * run() adds only the error code.
         */
        private void checkUpdate(Bundle pResult) throws MalformedURLException, IOException, JSONException, KException, Exception {
            AppUpdateInfo app = _vkApiProvider.checkUpdate();
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, app);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
    }
    
    /**
     * Fetches one User, either the signed-in account or a given id, and replies with
     * RESULT_RESPONSE_USER_INFO.
     */
    private class GetUserInfoRunnable implements Runnable {

        final int _startId;
        final ResultReceiver _resultReceiver;
        final VkApiProvider _vkApiProvider;
        Operation _operation = Operation.UNKNOWN;
        /**
         * Read only for GET_USER_INFO; it stays 0 after prepareGetMyInfo.
         */
        long _userId;
        
        public GetUserInfoRunnable(int startId, VkApiProvider vkApiProvider, ResultReceiver resultReceiver){
            _startId = startId;
            _vkApiProvider = vkApiProvider;
            _resultReceiver = resultReceiver;
        }
        
        public void prepareGetMyInfo() {
            _operation = Operation.GET_MY_INFO;
        }
        
        public void prepareGetUserInfo(long userId) {
            _operation = Operation.GET_USER_INFO;
            _userId = userId;
        }

        /**
         * Exceptions from both helpers map to Error codes in the same order as in
         * GetAppInfoRunnable.run.
         */
        public void run(){
            Bundle pResult = new Bundle();

            try {
                
                switch (_operation) {
                    case GET_MY_INFO:
                        getMyInfo(pResult);
                        break;
                    case GET_USER_INFO:
                        getUserInfo(pResult, _userId);
                        break;
                    default:
                        pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.WRONG_OPERATION));
                }
                
            } catch (MalformedURLException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.MALFORMED_URL));
                e.printStackTrace();
            }catch (IOException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.IO));
                e.printStackTrace();
            } catch (JSONException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.JSON));
                e.printStackTrace();
            } catch (KException e) {              
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.K));
                e.printStackTrace();
            } catch (NullPointerException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.NULL_POINTER));
                e.printStackTrace();
            } catch (Exception e){
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.UNKNOWN));
                e.printStackTrace();
            } finally {
                // GET_MY_INFO and GET_USER_INFO share this result code, so KEY_REQUEST is what
                // separates them.
                _resultReceiver.send(RESULT_RESPONSE_USER_INFO, pResult);
                stopService(_startId);
            }
        }
        
        private void getMyInfo(Bundle pResult) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            User user = _vkApiProvider.getMyInfo();
            
        	pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, user);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        /**
         * Same reply layout as getMyInfo; the requested id is not echoed back in the Bundle.
         */
        private void getUserInfo(Bundle pResult, long userId) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            User user = _vkApiProvider.getUserInfo(userId);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, user);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
    }
    
    /**
     * Fetches the friend list, either one page by offset or the whole list, and replies with
     * RESULT_RESPONSE_USERS.
     */
    private class GetUsersRunnable implements Runnable {
        
        final int _startId;
        final ResultReceiver _resultReceiver;
        final VkApiProvider _vkApiProvider;
        Operation _operation = Operation.UNKNOWN;
        /**
         * Used only by GET_MY_FRIENDS; the _ALL variant ignores it.
         */
        long _offset;
        
        public GetUsersRunnable(int startId, VkApiProvider vkApiProvider, ResultReceiver resultReceiver){
            _startId = startId;
            _vkApiProvider = vkApiProvider;
            _resultReceiver = resultReceiver;
        }
        
        public void prepareGetMyFriends(long offset) {
            _operation = Operation.GET_MY_FRIENDS;
            _offset = offset;
        }
        
        public void prepareGetMyFriendsAll() {
            _operation = Operation.GET_MY_FRIENDS_ALL;
        }
        
        public void run(){
            Bundle pResult = new Bundle();
            
            try {
                
                switch (_operation) {
                    case GET_MY_FRIENDS:
                        getMyFriends(pResult, _offset);
                        break;
                    case GET_MY_FRIENDS_ALL:
                        getMyFriendsAll(pResult);
                        break;
                    default:
                        pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.WRONG_OPERATION));
                }
                
            } catch (MalformedURLException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.MALFORMED_URL));
                e.printStackTrace();
            }catch (IOException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.IO));
                e.printStackTrace();
            } catch (JSONException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.JSON));
                e.printStackTrace();
            } catch (KException e) {              
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.K));
                e.printStackTrace();
            } catch (NullPointerException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.NULL_POINTER));
                e.printStackTrace();
            } catch (Exception e){
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.UNKNOWN));
                e.printStackTrace();
            } finally {
                _resultReceiver.send(RESULT_RESPONSE_USERS, pResult);
                stopService(_startId);
            }
        }
        
        /**
         * The offset is echoed so the receiver can match the reply to the page it asked for. For
         * example, a request at offset 100 returns KEY_OFFSET 100 alongside the list.
         */
        private void getMyFriends(Bundle pResult, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<User> users = _vkApiProvider.getMyFriends(offset);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, users);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * Calls the provider's no-argument overload and writes no KEY_OFFSET; the reply is
         * recognised by KEY_REQUEST being GET_MY_FRIENDS_ALL.
         */
        private void getMyFriendsAll(Bundle pResult) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<User> users = _vkApiProvider.getMyFriends();
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, users);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
    }
    
    /**
     * The same pattern as GetUsersRunnable, applied to groups: one page by offset or the whole
     * list, replying with RESULT_RESPONSE_GROUPS.
     */
    private class GetGroupsRunnable implements Runnable {
        
        final int _startId;
        final ResultReceiver _resultReceiver;
        final VkApiProvider _vkApiProvider;
        Operation _operation = Operation.UNKNOWN;
        /**
         * Read only by GET_MY_GROUPS.
         */
        long _offset;
        
        public GetGroupsRunnable(int startId, VkApiProvider vkApiProvider, ResultReceiver resultReceiver){
            _startId = startId;
            _vkApiProvider = vkApiProvider;
            _resultReceiver = resultReceiver;
        }
        
        public void prepareGetMyGroups(long offset) {
            _operation = Operation.GET_MY_GROUPS;
            _offset = offset;
        }
        
        public void prepareGetMyGroupsAll() {
            _operation = Operation.GET_MY_GROUPS_ALL;
        }
        
        public void run(){
            Bundle pResult = new Bundle();
            
            try {
                
                switch (_operation) {
                    case GET_MY_GROUPS:
                        getMyGroups(pResult, _offset);
                        break;
                    case GET_MY_GROUPS_ALL:
                        getMyGroupsAll(pResult);
                        break;
                    default:
                        pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.WRONG_OPERATION));
                }
                
            } catch (MalformedURLException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.MALFORMED_URL));
                e.printStackTrace();
            }catch (IOException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.IO));
                e.printStackTrace();
            } catch (JSONException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.JSON));
                e.printStackTrace();
            } catch (KException e) {              
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.K));
                e.printStackTrace();
            } catch (NullPointerException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.NULL_POINTER));
                e.printStackTrace();
            } catch (Exception e){
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.UNKNOWN));
                e.printStackTrace();
            } finally {
                _resultReceiver.send(RESULT_RESPONSE_GROUPS, pResult);
                stopService(_startId);
            }
        }
        
        /**
         * The offset is echoed under KEY_OFFSET, as for friend pages.
         */
        private void getMyGroups(Bundle pResult, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Group> groups = _vkApiProvider.getMyGroups(offset);

            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, groups);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * This reply has no offset key, matching getMyFriendsAll.
         */
        private void getMyGroupsAll(Bundle pResult) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Group> groups = _vkApiProvider.getMyGroups();
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, groups);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
    }
    
    /**
     * Fetches one Audio by audio id and owner id and replies with RESULT_RESPONSE_AUDIO_INFO. The
     * download variant also carries the caller's directory and start id back.
     */
    private class GetAudioInfoRunnable implements Runnable {
        
        final int _startId;
        final ResultReceiver _resultReceiver;
        final VkApiProvider _vkApiProvider;
        Operation _operation = Operation.UNKNOWN;
        long _audioId;
        long _ownerId;
        /**
         * _callbackDir and _callbackStartId are set only by prepareGetAudioByIdForDownload;
         * otherwise they stay null and 0.
         */
        String _callbackDir;
        int _callbackStartId;
        
        public GetAudioInfoRunnable(int startId, VkApiProvider vkApiProvider, ResultReceiver resultReceiver){
            _startId = startId;
            _vkApiProvider = vkApiProvider;
            _resultReceiver = resultReceiver;
        }
        
        public void prepareGetAudioById(long audioId, long ownerId) {
            _operation = Operation.GET_AUDIO_BY_ID;
            _audioId = audioId;
            _ownerId = ownerId;
        }
        
        public void prepareGetAudioByIdForDownload(long audioId, long ownerId, String dir, int startId) {
            _operation = Operation.GET_AUDIO_BY_ID_FOR_DOWNLOAD;
            _audioId = audioId;
            _ownerId = ownerId;
            _callbackDir = dir;
            _callbackStartId = startId;
        }
        
        /**
         * The two cases differ only in which helper runs; the result code and the error mapping
         * are the same for both.
         */
        public void run(){
            Bundle pResult = new Bundle();
            
            try {
                
                switch (_operation) {
                    case GET_AUDIO_BY_ID:
                        getAudioById(pResult, _audioId, _ownerId);
                        break;
                    case GET_AUDIO_BY_ID_FOR_DOWNLOAD:
                        getAudioByIdForDownload(pResult, _audioId, _ownerId, _callbackDir, _callbackStartId);
                        break;
                    default:
                        pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.WRONG_OPERATION));
                }
                
            } catch (MalformedURLException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.MALFORMED_URL));
                e.printStackTrace();
            }catch (IOException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.IO));
                e.printStackTrace();
            } catch (JSONException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.JSON));
                e.printStackTrace();
            } catch (KException e) {              
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.K));
                e.printStackTrace();
            } catch (NullPointerException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.NULL_POINTER));
                e.printStackTrace();
            } catch (Exception e){
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.UNKNOWN));
                e.printStackTrace();
            } finally {
                _resultReceiver.send(RESULT_RESPONSE_AUDIO_INFO, pResult);
                stopService(_startId);
            }
        }
        
        /**
         * Ids come straight from the Intent, so a missing extra arrives here as -1 and is passed
         * to the provider unchanged.
         */
        private void getAudioById(Bundle pResult, long audioId, long ownerId) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            Audio audio = _vkApiProvider.getAudioById(audioId, ownerId);
            
        	pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audio);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * Makes the same provider call as getAudioById; the only difference is the two extra keys
         * echoed into the reply.
         */
        private void getAudioByIdForDownload(Bundle pResult, long audioId, long ownerId, String dir, int startId) throws MalformedURLException, IOException, JSONException, KException, Exception {

            Audio audio = _vkApiProvider.getAudioById(audioId, ownerId);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audio);
            pResult.putString(KEY_DIR, dir);
            pResult.putInt(KEY_SERVICE_START_ID, startId);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
    }
    
    /**
     * Handles every audio-list operation, and all of them reply with RESULT_RESPONSE_AUDIOS. Each
     * prepare method sets the operation plus only the fields that operation reads, and run()
     * dispatches on _operation.
     */
    private class GetAudiosRunnable implements Runnable {
        
        final int _startId;
        final ResultReceiver _resultReceiver;
        final VkApiProvider _vkApiProvider;
        Operation _operation = Operation.UNKNOWN;
        /**
         * Holds a user id or a group id, depending on the operation; it is unused by the my,
         * popular, recommended and search variants.
         */
        long _ownerId;
        long _offset;
        /**
         * Search text, read only by GET_SEARCH_AUDIOS.
         */
        String _text;
        
        public GetAudiosRunnable(int startId, VkApiProvider vkApiProvider, ResultReceiver resultReceiver){
            _startId = startId;
            _vkApiProvider = vkApiProvider;
            _resultReceiver = resultReceiver;
        }
        
        public void prepareGetMyAudios(long offset) {
            _operation = Operation.GET_MY_AUDIOS;
            _offset = offset;
        }
        
        public void prepareGetMyAudiosWall(long offset) {
            _operation = Operation.GET_MY_AUDIOS_WALL;
            _offset = offset;
        }
        
        public void prepareGetUserAudios(long userId, long offset) {
            _operation = Operation.GET_USER_AUDIOS;
            _ownerId = userId;
            _offset = offset;
        }
        
        public void prepareGetUserAudiosWall(long userId, long offset) {
            _operation = Operation.GET_USER_AUDIOS_WALL;
            _ownerId = userId;
            _offset = offset;
        }
        
        public void prepareGetGroupAudios(long groupId, long offset) {
            _operation = Operation.GET_GROUP_AUDIOS;
            _ownerId = groupId;
            _offset = offset;
        }
        
        public void prepareGetGroupAudiosWall(long groupId, long offset) {
            _operation = Operation.GET_GROUP_AUDIOS_WALL;
            _ownerId = groupId;
            _offset = offset;
        }
        
        public void prepareGetPopularAudios(long offset) {
            _operation = Operation.GET_POPULAR_AUDIOS;
            _offset = offset;
        }
        
        public void prepareGetRecommendedAudios(long offset) {
            _operation = Operation.GET_RECOMMENDED_AUDIOS;
            _offset = offset;
        }
        
        public void prepareSearchAudios(String text, long offset) {
            _operation = Operation.GET_SEARCH_AUDIOS;
            _text = text;
            _offset = offset;
        }
        
        /**
         * Fields the chosen operation does not use keep their defaults and are never passed to the
         * provider.
         */
        public void run(){
            Bundle pResult = new Bundle();
            
            try {
                
                switch (_operation) {
                    case GET_MY_AUDIOS:
                        getMyAudios(pResult, _offset);
                        break;
                    case GET_MY_AUDIOS_WALL:
                        getMyAudiosWall(pResult, _offset);
                        break;
                    case GET_USER_AUDIOS:
                        getUserAudios(pResult, _ownerId, _offset);
                        break;
                    case GET_USER_AUDIOS_WALL:
                        getUserAudiosWall(pResult, _ownerId, _offset);
                        break;
                    case GET_GROUP_AUDIOS:
                        getGroupAudios(pResult, _ownerId, _offset);
                        break;
                    case GET_GROUP_AUDIOS_WALL:
                        getGroupAudiosWall(pResult, _ownerId, _offset);
                        break;
                    case GET_POPULAR_AUDIOS:
                        getPopularAudios(pResult, _offset);
                        break;
                    case GET_RECOMMENDED_AUDIOS:
                        getRecommendedAudios(pResult, _offset);
                        break;
                    case GET_SEARCH_AUDIOS:
                        searchAudios(pResult, _text, _offset);
                        break;
                    default:
                        pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.WRONG_OPERATION));
                }
                
            } catch (MalformedURLException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.MALFORMED_URL));
                e.printStackTrace();
            }catch (IOException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.IO));
                e.printStackTrace();
            } catch (JSONException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.JSON));
                e.printStackTrace();
            } catch (KException e) {              
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.K));
                e.printStackTrace();
            } catch (NullPointerException e) {
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.NULL_POINTER));
                e.printStackTrace();
            } catch (Exception e){
                pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.UNKNOWN));
                e.printStackTrace();
            } finally {
                // Every audio-list operation shares this code, so receivers must read KEY_REQUEST,
                // and KEY_OWNER_ID where present, to route the list.
                _resultReceiver.send(RESULT_RESPONSE_AUDIOS, pResult);
                stopService(_startId);
            }
        }
        
        /**
         * Plain list variants pass the offset to the provider as a long.
         */
        private void getMyAudios(Bundle pResult, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Audio> audios = _vkApiProvider.getMyAudios(offset);

            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }

        /**
         * The provider takes an int offset here, so the long is narrowed; small offsets such as 50
         * pass through unchanged, and KEY_OFFSET still echoes the original long.
         */
        private void getMyAudiosWall(Bundle pResult, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {

            ArrayList<Audio> audios = _vkApiProvider.getMyAudiosWall( (int) offset);

            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }

        /**
         * Echoes the owner id along with the offset, so replies for different users' lists can be
         * told apart.
         */
        private void getUserAudios(Bundle pResult, long userId, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {

            ArrayList<Audio> audios = _vkApiProvider.getUserAudios(userId, offset);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OWNER_ID, userId);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * Narrows the offset to int like getMyAudiosWall, and echoes both the user id and the
         * original long offset.
         */
        private void getUserAudiosWall(Bundle pResult, long userId, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Audio> audios = _vkApiProvider.getUserAudiosWall(userId, (int)offset);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OWNER_ID, userId);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * Same layout as getUserAudios; the group id also goes under KEY_OWNER_ID, so only
         * KEY_REQUEST separates user replies from group replies.
         */
        private void getGroupAudios(Bundle pResult, long groupId, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Audio> audios = _vkApiProvider.getGroupAudios(groupId, offset);
        	
        	pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OWNER_ID, groupId);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        private void getGroupAudiosWall(Bundle pResult, long groupId, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Audio> audios = _vkApiProvider.getGroupAudiosWall(groupId, (int)offset);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OWNER_ID, groupId);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * No owner id is involved, so the reply carries only the list and the offset.
         */
        private void getPopularAudios(Bundle pResult, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Audio> audios = _vkApiProvider.getPopularAudios(offset);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * The operation and provider names differ here: GET_RECOMMENDED_AUDIOS is served by
         * getMyAudiosRecommendations.
         */
        private void getRecommendedAudios(Bundle pResult, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Audio> audios = _vkApiProvider.getMyAudiosRecommendations(offset);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
        /**
         * Echoes the query under KEY_TEXT along with the offset, so a reply can be matched to the
         * search that produced it.
         */
        private void searchAudios(Bundle pResult, String text, long offset) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            ArrayList<Audio> audios = _vkApiProvider.searchAudios(text, offset);
            
            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putSerializable( KEY_RESPONSE, audios);
            pResult.putLong(KEY_OFFSET, offset);
            pResult.putString(KEY_TEXT, text);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
    }
    
    /**
     * Handles ADD_AUDIO, DELETE_AUDIO and POST_MY_WALL, replying with RESULT_RESPONSE_AUDIO_OPERATION.
     * An audio result carries the audio id, not an Audio object; a wall post result carries none.
     */
    private class OperateAudioRunnable implements Runnable {
        
        final int _startId;
        final ResultReceiver _resultReceiver;
        final VkApiProvider _vkApiProvider;
        Operation _operation = Operation.UNKNOWN;
        long _audioId;
        long _ownerId;
        String _text;
        /**
         * Read only by POST_MY_WALL, together with _text.
         */
        ArrayList<String> _attachments;
        
        public OperateAudioRunnable(int startId, VkApiProvider vkApiProvider, ResultReceiver resultReceiver){
            _startId = startId;
            _vkApiProvider = vkApiProvider;
            _resultReceiver = resultReceiver;
        }
        
        public void prepareAddAudio(long audioId, long ownerId) {
            _operation = Operation.ADD_AUDIO;
            _audioId = audioId;
            _ownerId = ownerId;
        }
        
        public void prepareDeleteAudio(long audioId, long ownerId) {
            _operation = Operation.DELETE_AUDIO;
            _audioId = audioId;
            _ownerId = ownerId;
        }

        public void preparePostMyWall(String text, ArrayList<String> attachments) {
            _operation = Operation.POST_MY_WALL;
            _text = text;
            _attachments = attachments;
        }
        
        public void run(){
            Bundle pResult = new Bundle();
            
            try {
                
                switch (_operation) {
                    case ADD_AUDIO:
                        addAudio(pResult, _audioId, _ownerId);
                        break;
                    case DELETE_AUDIO:
                        deleteAudio(pResult, _audioId, _ownerId);
                        break;
                    case POST_MY_WALL:
                        // Handled inline rather than through a helper; the reply has KEY_REQUEST
                        // and the error code but no KEY_RESPONSE.
                        _vkApiProvider.postMyWall(_text, _attachments);
                        pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
                        pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
                        break;
                    default:
                    	pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.WRONG_OPERATION));
                }
                
            } catch (MalformedURLException e) {
            	pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.MALFORMED_URL));
                e.printStackTrace();
            }catch (IOException e) {
            	pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.IO));
                e.printStackTrace();
            } catch (JSONException e) {
            	pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.JSON));
                e.printStackTrace();
            } catch (KException e) {              
            	pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.K));
                e.printStackTrace();
            } catch (NullPointerException e) {
            	pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.NULL_POINTER));
                e.printStackTrace();
            } catch (Exception e){
            	pResult.putInt(KEY_RESPONSE_EXCEPTION,Error.toInt(Error.UNKNOWN));
                e.printStackTrace();
            } finally {
                _resultReceiver.send(RESULT_RESPONSE_AUDIO_OPERATION, pResult);
                stopService(_startId);
            }
        }
        
        /**
         * The reply echoes audioId as a long under KEY_RESPONSE; ownerId is not returned.
         */
        private void addAudio(Bundle pResult, long audioId, long ownerId) throws MalformedURLException, IOException, JSONException, KException, Exception {
            
            _vkApiProvider.addAudio(audioId, ownerId);

            pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putLong(KEY_RESPONSE, audioId);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }

        /**
         * Same reply shape as addAudio; both arrive as RESULT_RESPONSE_AUDIO_OPERATION, so
         * KEY_REQUEST distinguishes an add from a delete.
         */
        private void deleteAudio(Bundle pResult, long audioId, long ownerId) throws MalformedURLException, IOException, JSONException, KException, Exception {

            _vkApiProvider.deleteAudio(audioId, ownerId);

        	pResult.putInt(KEY_REQUEST, Operation.toInt(_operation));
            pResult.putLong(KEY_RESPONSE, audioId);
            pResult.putInt(KEY_RESPONSE_EXCEPTION, Error.toInt(Error.NO));
        }
        
    }
    
}
