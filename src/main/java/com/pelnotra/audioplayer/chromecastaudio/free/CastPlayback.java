/*
 * Plays the app's current track on a Cast receiver by running a small HTTP server on port 8080
 * that serves the track file and its album art. It then tells the receiver's RemoteMediaClient to
 * load a URL built from the device ip and a fresh random token. A Handler timer repeats every 4
 * seconds while the app reports Playing: it posts onCompletion when the stream is within 2 seconds
 * of its end. While waitingToLoad is set, the same timer reloads from the last sampled position or
 * gives up and posts completion. Session and media-client listeners start or stop the server and
 * turn remote player states into PlaybackState values sent through the Callback. initialize must
 * run first, because it sets the application object and ip that nearly every method reads.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of Playback that talks to Cast.
 */
public class CastPlayback  implements Playback {

    /**
     * Content type given to the receiver in MediaInfo and used on every audio response from
     * WebServer.
     */
    private static final String MIME_TYPE_AUDIO_MPEG = "audio/mpeg";
    private static final String TAG = "CastPlayback";
    /**
     * Multiplied by 400 when the timer reposts itself, so the timer runs every 4000 ms and the
     * retry branch acts every third tick, about every 12 seconds.
     */
    private static final int MONITOR_INTERVAL = 10;

    /**
     * Key in the custom JSON sent with each load; it holds the item path, which
     * getCurrentlyPlayingItemPath and updateMetadata read back to tell which track the receiver
     * has.
     */
    private static final String ITEM_ID = "itemId";

    /**
     * Created lazily by getInstance and returned on every later call.
     */
    private static CastPlayback singleton = null;
    /**
     * Receives the last remote player state seen by updatePlaybackState; being static, it is
     * shared by every instance.
     */
    private static int prevStatus =-22222;
    /**
     * Host address placed in both the audio and album art URLs; set by initialize.
     */
    String ip;

    private Callback mCallback;
    /**
     * Last known position in milliseconds; getCurrentStreamPosition returns it when there is no
     * session or the remote query throws.
     */
    private volatile int mCurrentPosition;
    /**
     * Path of the item last passed to loadMedia; updateMetadata compares it with the ITEM_ID the
     * receiver reports.
     */
    private volatile String mCurrentMediaId;

    /**
     * A PlaybackState STATE_* value, reported to mCallback whenever it changes here.
     */
    private int mState;


    private SessionManagerListener<CastSession> mSessionManagerListener = null;
    private CastStateListener mCastStateListener = null;
    private RemoteMediaClient.Listener mCastPlaybackListener = null;


    /**
     * Set when the receiver reports IDLE or BUFFERING, or after the timer posts a completion;
     * cleared on PLAYING. While set, the timer counts ticks in timeSinceLoaded and may reload.
     */
    volatile boolean waitingToLoad = false;
    volatile int timeSinceLoaded = 0;
    /**
     * Position and duration sampled by the timer while the receiver plays; a reload resumes from
     * lastKnownPosition.
     */
    volatile int lastKnownPosition = 0;
    volatile int lastKnownDuration = 0;
    /**
     * Counts reloads in the current waiting spell; the timer skips the track once it exceeds 2.
     */
    volatile int numberOfAttempts = 0;

    /**
     * Serves the current track and its art; startServer makes a new one when it is null or no
     * longer alive.
     */
    private WebServer server;
    /**
     * A Handler built with no arguments runs timerRunnable on the looper of the thread that
     * created this instance.
     */
    Handler timerHandler = new Handler();
    /**
     * Does work only while a Cast session is connected and the app is Playing, but it reposts
     * itself on every run, so it keeps ticking until stopServer removes it.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if(isCastConnected() && isConnected())
            {
                if(mApp.getPlayerStatus()== MusicService.State.Playing)
                {
                    MusicRetriever.Item item = mApp.getCurrentPlayItem();
                    if(item!=null)
                    {
                        // The receiver is idle or buffering, or a completion was just posted, so
                        // ticks are counted toward a retry decision instead of sampling the
                        // position.
                        if(waitingToLoad){

                            timeSinceLoaded++;
                            // True on ticks 3, 6, 9 and so on, which spaces the retry decisions
                            // about 12 seconds apart.
                            if(timeSinceLoaded%3==0)
                            {
                                // Skips the track once it has been reloaded more than twice, or
                                // when the last sampled position was beyond a third of the
                                // duration (e.g. 70000 of 180000 ms), where a reload is judged
                                // not worth it.
                                if(numberOfAttempts>2||lastKnownPosition>lastKnownDuration/3)
                                {
                                    Log.e("====Cast====", "Timer===Posting Completion due to failure!!");
                                    // Clears the counters so the next track starts fresh.
                                    // waitingToLoad stays set, so the timer keeps watching until
                                    // the receiver reports PLAYING again.
                                    lastKnownDuration=0;
                                    lastKnownPosition=0;
                                    timeSinceLoaded=0;
                                    numberOfAttempts = 0;
                                    waitingToLoad = true;
                                    mCallback.onCompletion();
                                }
                                else
                                {
                                    Log.e("====Cast====", "Timer===Loading Media Again...");
                                    timeSinceLoaded=0;
                                    numberOfAttempts++;
                                    // loadMedia issues a new token and URL, and resumes at the
                                    // last position sampled while playing.
                                    loadMedia(true, lastKnownPosition);
                                }
                            }
                        }
                        else
                        {
                            // The receiver is playing: the retry counters reset and the position a
                            // later reload would resume from is refreshed.
                            timeSinceLoaded=0;
                            numberOfAttempts = 0;
                            lastKnownDuration = (int)item.duration;
                            lastKnownPosition = getCurrentStreamPosition();
                            // With a duration of 180000 and a position of 178500, the gap is 1500,
                            // so completion is posted. Setting waitingToLoad sends the following
                            // ticks down the retry path instead of posting completion again.
                            if(lastKnownDuration-lastKnownPosition<2000)
                            {
                                Log.e("====Cast====", "Timer===Posting Completion");
                                lastKnownDuration=0;
                                lastKnownPosition=0;
                                waitingToLoad = true;
                                mCallback.onCompletion();
                            }
                        }
                    }
                }
            }
            // 10 * 400 = 4000 ms between runs.
            timerHandler.postDelayed(this, MONITOR_INTERVAL*400);
        }


    };
    /**
     * Result of the previous isCastConnected call; lets it act once when the media client goes
     * from absent to present.
     */
    private boolean mPreviousCastState = false;
    /**
     * Source of the per-load token that gates the web server's URLs.
     */
    Random mRandom = new SecureRandom();
    /**
     * Set by initialize; methods that read it before then would dereference null.
     */
    MuzigridApplication mApp;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static CastPlayback getInstance()
    {
        if(singleton==null)
            singleton = new CastPlayback();
        return singleton;
    }

    @Override
    public void initialize(MuzigridApplication app, String ipAddress)
    {
        mApp = app;
        ip = ipAddress;
        createCastStateListener();
        createSessionManagerListener();
        createCastPlaybackListener();
        setupCastListeners();
        startServer();
    }


    /**
     * The timer is posted only after server.start succeeds. If starting throws, for example
     * because port 8080 is taken, the exception is logged and no timer is posted.
     */
    private void startServer(){

        try {
            if(server==null||!server.isAlive()) {
                server = new WebServer(mApp);
                server.start();
                timerHandler.postDelayed(timerRunnable,  0);
                Log.e("====WEBSERVER====", "STARTED");
            }


        } catch (Exception ex) {
            Log.e("===CAST", "SERVER Start Exception "+ex.getMessage());
        }

    }

    /**
     * The timer is removed only when a live server is stopped, so the timer shares the server's
     * lifetime.
     */
    private void stopServer(){


        try {
            if(server!=null&&server.isAlive()) {
                server.stop();
                timerHandler.removeCallbacks(timerRunnable);
                Log.e("====WEBSERVER====", "STOPPED");
            }


        } catch (Exception ex) {
            Log.e("===CAST", "SERVER Start Exception "+ex.getMessage());
        }
    }


    /**
     * Called by almost every method, and it has side effects. When mApp.checksum is negative and
     * HAS_SKU_CAST is false, it unregisters listeners, stops the server and returns false.
     * Otherwise it returns true only if the whole chain down to a RemoteMediaClient exists; any
     * exception leaves the result false.
     */
    private boolean isCastConnected()
    {
        boolean result = false;
        if(mApp.checksum<0&&!mApp.HAS_SKU_CAST)
        {
            removeCastListeners();
            stopServer();
        }
        else
        {
            result  = false;
            try{
                if(CastContext.getSharedInstance(mApp)!=null&&CastContext.getSharedInstance(mApp).getSessionManager()!=null&&
                        CastContext.getSharedInstance(mApp).getSessionManager().getCurrentCastSession()!=null&&CastContext.
                        getSharedInstance(mApp).getSessionManager().getCurrentCastSession().getRemoteMediaClient()!=null) {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }catch(Exception e)
            {

            }
            // On a change from no media client to one, the listeners are registered on the new
            // client and the server is started. This happens once per change, not on every call.
            if(result&&(!mPreviousCastState))
            {
                setupCastListeners();
                startServer();
            }
            mPreviousCastState = result;
        }


        return result;

    }

    /**
     * Made only once; the listener only logs state changes.
     */
    private void createCastStateListener()
    {
        if(mCastStateListener==null)
        mCastStateListener = new CastStateListener()
        {

            @Override
            public void onCastStateChanged(int newState) {
                Log.e("====CAST", "State Changed:"+newState);

            }
        };

    }

    /**
     * Ended, suspended and failed sessions stop the server and its timer. Started and resumed
     * sessions start the server and re-register the listeners so the media listener is attached to
     * the new client.
     */
    private void createSessionManagerListener()
    {
        if(mSessionManagerListener==null)
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int reason) {
                Log.e("====CAST", "Sessin Changed:onSessionEnded : " +reason);

                stopServer();
                mState = PlaybackState.STATE_STOPPED;

                if (null != mCallback) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                Log.e("====CAST", "Sessin Changed:onSessionResumed");
                startServer();
                setupCastListeners();
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Log.e("====CAST", "Sessin Changed:onSessionResumeFailed");
                stopServer();

            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.e("====CAST", "Sessin Changed:onSessionStarted");
                startServer();
                setupCastListeners();
                // This call has no null check, unlike the other branches, so setCallback must run
                // before a session starts.
                mCallback.onPlayerConnected();
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.e("====CAST", "Sessin Changed:onSessionStartFailed");
                stopServer();
                mState = PlaybackState.STATE_STOPPED;

                if (null != mCallback) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
            }

            @Override
            public void onSessionStarting(CastSession session) {

            }

            @Override
            public void onSessionEnding(CastSession session) {

            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {

            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.e("====CAST", "Sessin Changed:onSessionSuspended");
                stopServer();

            }
        };

    }

    /**
     * Status updates drive updatePlaybackState and metadata updates drive updateMetadata; the
     * other events are ignored.
     */
    private void createCastPlaybackListener()
    {
        if(mCastPlaybackListener==null)
        mCastPlaybackListener = new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                updatePlaybackState();
            }

            @Override
            public void onMetadataUpdated() {
                updateMetadata();

            }

            @Override
            public void onQueueStatusUpdated() {

            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onAdBreakStatusUpdated() {

            }


        };
    }

    /**
     * Returns true when the receiver's ITEM_ID equals the local current item's path and the
     * receiver is not idle. In that case it also marks the state as playing and refreshes
     * mCurrentPosition, and play() then skips the reload. Any exception, such as a null current
     * item, yields false.
     */
    private boolean isAlreadyPlayingCurrentSong()
    {
        boolean alreadyPlaying = false;

        try{
            String remoteItemPath = getCurrentlyPlayingItemPath();
            String currentItemPath = mApp.getCurrentPlayItem().getPath();
            Log.e("*******CAST", "Remote:"+remoteItemPath);
            Log.e("*******CAST", "Current"+currentItemPath);
            if(TextUtils.equals(remoteItemPath,currentItemPath))
            {
                mCurrentPosition = (int) getRemoteMediaClient().getApproximateStreamPosition();
                int duration = (int) getRemoteMediaClient().getStreamDuration();
                Log.e("*******CAST", "Pos:"+mCurrentPosition+" Duration:"+duration);

                int status = getRemoteMediaClient().getPlayerState();
                if(status!=MediaStatus.PLAYER_STATE_IDLE)
                {
                    mState = PlaybackState.STATE_PLAYING;
                    if(mCallback!=null)
                        mCallback.onPlaybackStatusChanged(mState);
                    alreadyPlaying=true;
                }
            }
        }catch(Exception e)
        {
        }

        return alreadyPlaying;
    }
    /**
     * When the receiver is playing a path the app can resolve to an item, that item becomes the
     * app's current item and playing is reported. Returns true only in that case.
     */
    private boolean updateStatusOnResume()
    {
        try{
            String remoteItemPath = getCurrentlyPlayingItemPath();
            Log.e("==CAST ==", "updateStatusOnResume:"+remoteItemPath);
            if(!TextUtils.isEmpty(remoteItemPath))
            {
                MusicRetriever.Item item = mApp.getItemBySongPath(remoteItemPath);
                if(item!=null){
                Log.e("==CAST ==", "updateStatusOnResume: found item...");
                mApp.setCurrentPlayItem(item);
                    mState = PlaybackState.STATE_PLAYING;
                    updateMetadata();
                    if(mCallback!=null)
                        mCallback.onPlaybackStatusChanged(mState);
                    return true;
                }

            }
        }catch(Exception e)
        {
        }

        return false;
    }

    /**
     * Each call asks CastContext again rather than caching a reference.
     */
    private CastContext getCastContext()
    {
        return CastContext.getSharedInstance(mApp);
    }

    /**
     * Throws if there is no session. Callers either check isCastConnected first or catch the
     * exception.
     */
    private CastSession getCastSession()
    {
        return CastContext.getSharedInstance(mApp).getSessionManager().getCurrentCastSession();
    }

    private RemoteMediaClient getRemoteMediaClient()
    {
        return getCastSession().getRemoteMediaClient();
    }

    /**
     * Each removal has its own try, so a failure, such as having no media client, does not skip
     * the remaining removals.
     */
    private void removeCastListeners()
    {
        try{
            getCastContext().removeCastStateListener(mCastStateListener);
        }catch(Exception e){}
        try{
            getCastContext().getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }catch(Exception e){}

        try{
            getRemoteMediaClient().removeListener(mCastPlaybackListener);
        }catch(Exception e){}
    }

    /**
     * Removing first keeps repeated calls from registering the same listener twice. All three
     * additions share one try, so a failure at any step skips the steps after it.
     */
    private void setupCastListeners()
    {
        removeCastListeners();
        try{
            getCastContext().addCastStateListener(mCastStateListener);
        getCastContext().getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        getRemoteMediaClient().addListener(mCastPlaybackListener);
        }catch(Exception e){}
    }

    @Override
    public boolean start() {
        if(!isCastConnected()){

        }
        return true;
    }

    @Override
    public void stop(boolean notifyListeners) {
        // Only the receiver stop depends on the connection check; stopServer runs either way.
        try{
        if(isCastConnected())
        getRemoteMediaClient().stop();
            stopServer();
        }catch(Exception e)
        {

        }

    }

    @Override
    public void setState(int state) {
        mState = state;

    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public boolean isConnected() {
        // The short-circuit guarantees getCastSession is non-null here, since isCastConnected has
        // already proved a current session exists.
        return isCastConnected()&&(getCastSession().isConnected() || getCastSession().isConnecting());
    }

    @Override
    public boolean isPlaying() {
        return isCastConnected()&&getRemoteMediaClient().isPlaying();
    }

    @Override
    public int getCurrentStreamPosition() {
        if (isCastConnected()) {
            try {
                mCurrentPosition = (int) getRemoteMediaClient().getApproximateStreamPosition();
                return mCurrentPosition;
            } catch (Exception e) {
                Log.e(TAG, "Exception getting media position " + e.getMessage());
            }
        }
        return mCurrentPosition;
    }

    @Override
    public long getDuration() {
        return (isCastConnected() ? getRemoteMediaClient().getStreamDuration() : 0);
    }

    @Override
    public void setCurrentStreamPosition(int pos) {
        this.mCurrentPosition = pos;
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        this.mCurrentMediaId = mediaId;

    }

    @Override
    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;

    }

    @Override
    public void play(int start) {

        if(isCastConnected()) {
            // Ensures the server is up before the receiver is given a URL that points at it.
            startServer();
            if(!isAlreadyPlayingCurrentSong())
            {
                loadMedia(true, start);
                mState = PlaybackState.STATE_BUFFERING;
                if (null != mCallback) {
                    mCallback.onPlaybackStatusChanged(mState);
                }

            }
        }


    }

    @Override
    public void pause() {
        if(isCastConnected()) {
            try {
                mCurrentPosition = (int) getRemoteMediaClient().getApproximateStreamPosition();
                getRemoteMediaClient().pause();
            } catch(Exception e) {

            }

        }
    }

    @Override
    public void resume() {
        if (isCastConnected() && getRemoteMediaClient().isPaused()) {
            getRemoteMediaClient().play();
        }
    }

    @Override
    public void seekTo(int position) {
        if(isCastConnected()&&isPlaying()) {
            getRemoteMediaClient().seek(position);
        }
    }

    /**
     * Helper method for loading the current play item on the RemoteMediaPlayer
     */
    private void loadMedia(boolean autoPlay, int position) {

        try {
            if(isCastConnected()) {
                MusicRetriever.Item item = mApp.getCurrentPlayItem();
                JSONObject customData = new JSONObject();
                // With no current item, the ID is null, and the placeholder metadata below is sent
                // instead.
                mCurrentMediaId = item != null ? item.getPath() : null;
                customData.put(ITEM_ID, mCurrentMediaId);
                MediaMetadata trackMetadata = new MediaMetadata(
                        MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                if(item==null)
                {

                    trackMetadata.putString(MediaMetadata.KEY_TITLE, "TODO title");
                    trackMetadata.putString(MediaMetadata.KEY_SUBTITLE, "TODO subtitle");
                    trackMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, "TODO Artist");
                    trackMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, "TODO Album");
                }
                else
                {
                    trackMetadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());
                    trackMetadata.putString(MediaMetadata.KEY_SUBTITLE, item.getComposer());
                    trackMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, item.getArtist());
                    trackMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, item.getAlbum());

                }
                // A value from 0 to 999999998. Storing it in the app makes WebServer answer only
                // URLs that contain it, so each load issues a new URL.
                int randomToken = mRandom.nextInt(999999999);
                // The /AlbumArt/ prefix is what routes this request to getImage.
                WebImage image = new WebImage(new Uri.Builder().encodedPath("http://"+ip+":8080/AlbumArt/"+randomToken).build());
                trackMetadata.addImage(image);
                mApp.setMediaHttpToken(randomToken);
                MediaInfo mediaInfo = new MediaInfo.Builder("http://"+ip+":8080/"+randomToken)
                        .setContentType(MIME_TYPE_AUDIO_MPEG).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(trackMetadata)
                        .setCustomData(customData).build();
                // The receiver starts at position milliseconds, and plays at once when autoPlay is
                // true.
                getRemoteMediaClient().load(mediaInfo, autoPlay, position, customData);
                mCurrentPosition = position;

            }

        } catch (JSONException ex) {
            // Only a JSON failure while building the custom data is caught here; it is logged and
            // passed to onError.
            Log.e(TAG, "Exception pausing cast playback " + ex.getMessage());

            if (null != mCallback) {
                mCallback.onError(ex.getMessage());
            }
        }

    }

    /**
     * Returns the ITEM_ID path sent with the receiver's current media. Returns null when there is
     * no media or custom data, or when anything throws.
     */
    private String getCurrentlyPlayingItemPath()
    {
        try {
           final MediaInfo mediaInfo = getRemoteMediaClient().getMediaInfo();
            if (mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                if (customData != null && customData.has(ITEM_ID)) {
                    return customData.getString(ITEM_ID);
                }
            }
        } catch (Exception e){
            Log.e(TAG, "Exception processing update metadata" + e.getMessage());

        }
        return null;
    }

    /**
     * This updates Metadata information for the media item.
     */
    private void updateMetadata() {

        try {
            // Runs on remote metadata updates and from updatePlaybackState; mCurrentMediaId itself
            // is left unchanged here.
            final MediaInfo mediaInfo = getRemoteMediaClient().getMediaInfo();
            if (mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                String remoteMediaId = null;
                if (customData != null && customData.has(ITEM_ID)) {
                    remoteMediaId = customData.getString(ITEM_ID);
                    if (!TextUtils.equals(mCurrentMediaId, remoteMediaId)) {
                        // The remote media Id differs from the current one, so notify the callback
                        // and refresh the current position
                        if (null != mCallback) {
                            mCallback.onMetadataChanged(remoteMediaId);
                        }
                        // getCurrentStreamPosition already caches its result in mCurrentPosition,
                        // so this assignment stores the same value.
                        mCurrentPosition = getCurrentStreamPosition();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception processing update metadata" + e.getMessage());

        }

    }

    /**
     * Maps the remote player state to the local playback state
     */
    private void updatePlaybackState() {
        // Each remote status becomes a local state. IDLE and BUFFERING set waitingToLoad so the
        // timer may retry; PLAYING clears it.
        if(isCastConnected()) {
            int status = getRemoteMediaClient().getPlayerState();
            int idleReason = getRemoteMediaClient().getIdleReason();
            Log.e(TAG, "onRemoteMediaPlayerStatusUpdated status:" + status + " idle:" + idleReason);
            switch (status) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    // Idle sets only the flag; no state change is reported to the callback for it.
                    waitingToLoad = true;
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    waitingToLoad = false;
                    // Adopts the receiver's track as the local current item, if the app knows its
                    // path, before reporting playing.
                    updateStatusOnResume();
                    mState = PlaybackState.STATE_PLAYING;
                    updateMetadata();
                    if (null != mCallback) {
                        mCallback.onPlaybackStatusChanged(mState);
                    }
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    mState = PlaybackState.STATE_PAUSED;
                    updateMetadata();
                    if (null != mCallback) {
                        mCallback.onPlaybackStatusChanged(mState);
                    }
                    break;

                case MediaStatus.PLAYER_STATE_BUFFERING:
                    mState = PlaybackState.STATE_BUFFERING;
                    if (null != mCallback) {
                        mCallback.onPlaybackStatusChanged(mState);
                    }

                    // Buffering counts as waiting too, so a stream that stays stuck buffering is
                    // retried or skipped by the timer.
                    waitingToLoad = true;
                    break;
                default: // case unknown
                    Log.e(TAG, "State default : " + status);
                    break;
            }
            prevStatus = status;
        }
    }



    /**
     * NanoHTTPD server on port 8080 whose URLs loadMedia hands to the receiver. It keeps its own
     * reference to the application object.
     */
    private class WebServer extends NanoHTTPD {

        MuzigridApplication mApp;

        /**
         * Leaves mApp null; serve reads mApp, so the server is created with the other constructor.
         */
        public WebServer() {
            super(8080);
        }

        public WebServer(MuzigridApplication app) {
            super(8080);
            mApp = app;
        }

        @Override
        public Response serve(IHTTPSession session) {

            Response res;
            try {
               if(!session.getUri().contains(""+mApp.getMediaHttpToken()))
                {
                    res = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
                }
                else if(session.getUri().contains("AlbumArt"))
                {
                    res = getImage(session);
                }
                else {

                    MusicRetriever.Item item = mApp.getCurrentPlayItem();
                    File file = new File(item.getPath());
                    // The ETag is the hex hash code of the path, modification time and length, so
                    // it changes when the file does.
                    String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());
                    long FileLength, start = 0, end = -1, dataLength;
                    FileInputStream DataStream;

                    String range = session.getHeaders().get("range");

                    // Parsing the range value from the request header
                    if (range != null && range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int dashPos = range.indexOf('-');
                        if (dashPos > 0) {
                            try {
                                start = Long.parseLong(range.substring(0, dashPos));
                                end = Long.parseLong(range.substring(dashPos + 1));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }

                    FileLength = file.length();
                    if (range != null && start >= 0) {
                        // A start at or past the end of the file gets 416, with the total length
                        // in Content-Range.
                        if (start >= FileLength) {
                            res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                            res.addHeader("Content-Range", "bytes 0-0/" + FileLength);
                            res.addHeader("ETag", etag);
                        } else {
                            if (end < 0) {
                                // An open-ended range runs to the last byte, so bytes=1000- on a
                                // 5000000-byte file becomes 1000-4999999.
                                end = FileLength - 1;
                            }
                            // Inclusive range length: 1999 - 1000 + 1 = 1000. An end below start,
                            // as in 500-100, gives -399, which is clamped to 0.
                            dataLength = end - start + 1;
                            if (dataLength < 0)
                                dataLength = 0;

                            final long streamLength = dataLength;
                            // available reports the range length rather than the bytes left in the
                            // file.
                            DataStream = new FileInputStream(file) {
                                @Override
                                public int available() throws IOException {
                                    return (int) streamLength;
                                }
                            };
                            // Moves the stream to the first requested byte before it is handed to
                            // the response.
                            DataStream.skip(start);

                            res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, MIME_TYPE_AUDIO_MPEG, DataStream, dataLength);

                            res.addHeader("Content-Length", "" + dataLength);

                            res.addHeader("Content-Range", "bytes " + start + "-"
                                    + end + "/" + FileLength);
                            res.addHeader("ETag", etag);
                        }
                    } else {
                        // Without a range header, a matching If-None-Match gets 304 with no body;
                        // otherwise the whole file is sent with 200.
                        if (etag.equals(session.getHeaders().get("if-none-match")))
                            res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, MIME_TYPE_AUDIO_MPEG, "");
                        else {
                            res = newFixedLengthResponse(Response.Status.OK, MIME_TYPE_AUDIO_MPEG, new FileInputStream(file), FileLength);
                            res.addHeader("Content-Length", "" + FileLength);
                            res.addHeader("ETag", etag);
                        }
                    }

                }
            } catch (IOException ioe) {
                res = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
            }

            return res;
        }

        /**
         * Applies the same range and ETag rules to the current item's embedded album art held in
         * memory, serving it as image/jpeg. Returns 404 when there is no art or anything throws.
         */
        public Response getImage(IHTTPSession session) {

            Response res;
            try {
                MusicRetriever.Item item = mApp.getCurrentPlayItem();
                byte[] data = Utility.getAlbumArtData(item.getPath(),true);
                if(data==null)
                {
                    res = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
                }
                else
                {
                    File file = new File(item.getPath());
                    // Uses the art's byte count in place of the file length, so the ETag changes
                    // when the art size does.
                    String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + data.length).hashCode());
                    long FileLength, start = 0, end = -1, dataLength;
                    ByteArrayInputStream DataStream;

                    String range = session.getHeaders().get("range");

                    // Parsing the range value from the request header
                    if (range != null && range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int dashPos = range.indexOf('-');
                        if (dashPos > 0) {
                            try {
                                start = Long.parseLong(range.substring(0, dashPos));
                                end = Long.parseLong(range.substring(dashPos + 1));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }

                    // Range limits are measured against the art bytes, not the audio file.
                    FileLength = data.length;
                    if (range != null && start >= 0) {
                        if (start >= FileLength) {
                            res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                            res.addHeader("Content-Range", "bytes 0-0/" + FileLength);
                            res.addHeader("ETag", etag);
                        } else {
                            if (end < 0) {
                                end = FileLength - 1;
                            }
                            dataLength = end - start + 1;
                            if (dataLength < 0)
                                dataLength = 0;

                            DataStream = new ByteArrayInputStream(data);
                            // Skipping in a ByteArrayInputStream moves straight to the first
                            // requested art byte.
                            DataStream.skip(start);

                            res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "image/jpeg", DataStream, dataLength);

                            res.addHeader("Content-Length", "" + dataLength);

                            res.addHeader("Content-Range", "bytes " + start + "-"
                                    + end + "/" + FileLength);
                            res.addHeader("ETag", etag);
                        }
                    } else {
                        if (etag.equals(session.getHeaders().get("if-none-match")))
                            res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, "image/jpeg", "");
                        else {
                            res = newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(data), FileLength);
                            res.addHeader("Content-Length", "" + FileLength);
                            res.addHeader("ETag", etag);
                        }
                    }
                }

            } catch (Exception ioe) {
                res = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
            }

            return res;

        }

    }

}
