package com.pelnotra.audioplayer.chromecastaudio.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelnotra.audioplayer.chromecastaudio.free.MusicRetriever.Item;
import com.pelnotra.audioplayer.chromecastaudio.free.MuzigridApplication.RetrievingStatus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
										MusicFocusable, PrepareMusicRetrieverTask.MusicRetrieverPreparedListener, SensorEventListener, 
										Playback.Callback {

		private Playback castPlayback = null;
		
		public class LocalBinder extends Binder {
		    /**
		     * A bound client gets this service directly, so calls run in the same process with no
		     * IPC.
		     */
		    MusicService getService() {
		        return MusicService.this;
		    }
		}	

		private void initializeCastPlayback()
		{
			
			if(castPlayback == null) {
				castPlayback = CastPlayback.getInstance();
				WifiManager wm = (WifiManager)this.getSystemService(WIFI_SERVICE);
				// formatIpAddress only handles IPv4; the integer comes from the current Wi-Fi
				// connection.
				String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());	
				castPlayback.setCallback(this);
				castPlayback.initialize(mApp, ip);
	
			}
		}
			
		private boolean isConnectedToCast()
		{
			if(castPlayback != null)
				return castPlayback.isConnected();
			return false;
		}
			
	    enum PauseReason { UserRequest, FocusLoss, PowerOff, HeadPhone, None}
	    enum State { Stopped, Playing, Paused}
		// Focused: we have audio focus, and can do the normal things
		// NoFocusNoDuck: we don't have audio focus, and can't duck (play at a low volume)
		// NoFocusCanDuck: we don't have audio focus, but can play at a low volume
	    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }
		
		// our media player
		MediaPlayer mPlayer = null;
		// watches the current track's end for the cross fade
		private Timer playerTimer = null;
			
		// our AudioFocusHelper object, if it's available (it's available on SDK level >= 8)
		// If not available, this will be null. Always check for null before using!
		AudioFocusHelper mAudioFocusHelper = null;
		
		// Reason for being paused, used to decide whether playback may resume automatically
		PauseReason mPauseReason = PauseReason.UserRequest;
		AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck; // assume we do not have audio focus at first
			
		// The tag we put on debug messages
		final static String TAG = "MusicService";
			
		// These are the Intent actions that we are prepared to handle
		public static final String ACTION_TOGGLE_PLAYBACK = "com.pelnotra.audioplayer.chromecastaudio.free.action.TOGGLE_PLAYBACK";
		public static final String ACTION_PLAY = "com.pelnotra.audioplayer.chromecastaudio.free.action.PLAY";
		public static final String ACTION_PAUSE = "com.pelnotra.audioplayer.chromecastaudio.free.action.PAUSE";
		public static final String ACTION_RESUME = "com.pelnotra.audioplayer.chromecastaudio.free.action.RESUME";
		public static final String ACTION_SKIP = "com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP";
		public static final String ACTION_STOP = "com.pelnotra.audioplayer.chromecastaudio.free.action.STOP";
		public static final String ACTION_REWIND = "com.pelnotra.audioplayer.chromecastaudio.free.action.REWIND";
		public static final String ACTION_SEEK = "com.pelnotra.audioplayer.chromecastaudio.free.action.SEEK";
		public static final String ACTION_URL = "com.pelnotra.audioplayer.chromecastaudio.free.action.URL";
		public static final String ACTION_PLAYTHIS = "com.pelnotra.audioplayer.chromecastaudio.free.action.PLAYTHIS";
		public static final String ACTION_SCAN = "com.pelnotra.audioplayer.chromecastaudio.free.action.SCAN";	
		public static final String ACTION_SKIPPLMODE = "com.pelnotra.audioplayer.chromecastaudio.free.action.SKIPPLMODE";
		public static final String ACTION_EQUALIZER= "com.pelnotra.audioplayer.chromecastaudio.free.action.EQUALIZER";
		
		
		//Broadcast actions..
		public static final String SCREENON = "com.pelnotra.audioplayer.chromecastaudio.free.action.SCREEN.ON";
		public static final String MEDIA_LOADED = "com.pelnotra.audioplayer.chromecastaudio.free.action.MEDIA.LOADED";
		public static final String PLAYING = "com.pelnotra.audioplayer.chromecastaudio.free.action.PLAYING";
		public static final String STOPPED = "com.pelnotra.audioplayer.chromecastaudio.free.action.STOPPED";
		public static final String PAUSED = "com.pelnotra.audioplayer.chromecastaudio.free.action.PAUSED";
		public static final String EQUALIZER_UPDATED = "com.pelnotra.audioplayer.chromecastaudio.free.action.EQUALIZER.UPDATE";
		
		
		
		// The volume we set the media player to when we lose audio focus, but are allowed to reduce
		// the volume instead of stopping playback.
		public final static float DUCK_VOLUME = 0.1f;
			
		// ID of the notification we put into the status bar
		final int NOTIFICATION_ID = 1;
			
		Notification mNotification = null;
			
		// Our instance of our MusicRetriever, which handles scanning for media and
		// providing titles and URIs as we need.
		MusicRetriever mRetriever;
		MuzigridApplication mApp;
		ComponentName mMediaButtonReceiverComponent;
		RemoteControlClientCompat mRemoteControlClientCompat;
		
			//Notification manager
		NotificationManager mNotificationManager;
		AudioManager mAudioManager;
		Bitmap mLogo;
		
		Bitmap mblueToothPic;
		
		Bitmap mCastPic;
		
		Bitmap mHeadsetPic;

		//SettingsChanged
		SettingsContentObserver mSettingsContentObserver;
		Item mSongItem = null;

		private boolean firstUpdate = true;

		private final float shakeThreshold = 2.5f;

		private boolean shakeInitiated = false;
		 // for Shake detection
	    private float xPreviousAccel;
	    private float yPreviousAccel;
	    private float zPreviousAccel;

	    // For Shake detection 
	    private float xAccel;
	    private float yAccel;
	    private float zAccel;

	    SensorManager mySensorManager; 
		private MediaPlayer mOldPlayer = null;
		
		private final IBinder mBinder = new LocalBinder();
		/*
		 * Called when the service is created
		 * Create instances of helper classes
		 */
		@Override
		public void onCreate() {
		    	Log.i(TAG, "debug: Creating service");
		    	// Create the retriever and start an asynchronous task that will prepare it.
		    	mApp = (MuzigridApplication)getApplicationContext();
		    	createMediaPlayer();
		    	mSettingsContentObserver = new SettingsContentObserver( this,new Handler()); 
				getApplicationContext().getContentResolver().registerContentObserver(
														Settings.System.CONTENT_URI, true, mSettingsContentObserver );
				mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		    	mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    	if(mApp.mRetrievingStatus==RetrievingStatus.NOTSTARTED)
		    	{
		    		mApp.mRetrievingStatus=RetrievingStatus.RETRIEVING;
		    		// The scan runs only once per process: the shared status stops a restarted
		    		// service from starting a second scan.
		    		mRetriever = new MusicRetriever(getContentResolver());
		    		PrepareMusicRetrieverTask task = new PrepareMusicRetrieverTask(mRetriever,this,mApp,false);
		    		task.execute();
		    	}
			 	// Create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),this);
				}
				else
					mAudioFocus=AudioFocus.Focused;
				mLogo=BitmapFactory.decodeResource(getResources(), R.drawable.smalllogo);
				mblueToothPic=BitmapFactory.decodeResource(getResources(), R.drawable.bluetooth);
				mCastPic=BitmapFactory.decodeResource(getResources(), R.drawable.casting);
				mHeadsetPic=BitmapFactory.decodeResource(getResources(), R.drawable.plug);
				mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
				//registerReceivers
				registerReceiver(screenOffReceiver,new IntentFilter("android.intent.action.SCREEN_OFF"));
				registerReceiver(screenOnReceiver,new IntentFilter("android.intent.action.SCREEN_ON"));
				registerReceiver(powerOnOffReceiver,new IntentFilter("android.intent.action.BATTERY_CHANGED"));
				registerReceiver(userPresentReceiver,new IntentFilter("android.intent.action.USER_PRESENT"));
				registerReceiver(headphonesReceiver,  new IntentFilter("android.intent.action.HEADSET_PLUG"));			
				
				mySensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); 
				mySensorManager.registerListener(this,
	                    mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	                    SensorManager.SENSOR_DELAY_NORMAL);
				
				// Cast setup needs the device's Wi-Fi IPv4 address, which is passed to the cast
				// playback as a string.
				initializeCastPlayback();
				
	  }
		
		MediaPlayer createMediaPlayer()
		{
			MediaPlayer player = new MediaPlayer();
			createEqualizer(player);
			// Make sure the media player will acquire a wake-lock while playing. If we don't do
			// that, the CPU might go to sleep while the song is playing, causing playback to stop.
			//
			// Remember that to use this, we have to declare the android.permission.WAKE_LOCK
			// permission in AndroidManifest.xml.
			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			// we want the media player to notify us when it's ready preparing, and when it's done playing:
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			return player;
		
		}
			
	
			/**
			 * Called when we receive an Intent. When we receive an intent sent to us via startService(),
			 * this is the method that gets called. So here we react appropriately depending on the
			 * Intent's action, which specifies what is being requested of us.
			 */
			@Override
			public int onStartCommand(Intent intent, int flags, int startId) {
				if(intent!=null){
					String action = intent.getAction();
					if(action!=null){//Handle all the Actions here
						if (action.equals(ACTION_TOGGLE_PLAYBACK)) processTogglePlaybackRequest();
						else if (action.equals(ACTION_PLAY)) processPlayRequest(null);
						else if (action.equals(ACTION_PAUSE)) processPauseRequest(PauseReason.values()[intent.getIntExtra("Reason", PauseReason.UserRequest.ordinal())]);
						else if (action.equals(ACTION_RESUME)) processResumeRequest();
						else if (action.equals(ACTION_SKIP)) processSkipRequest();
						else if (action.equals(ACTION_STOP)) processStopRequest();
						else if (action.equals(ACTION_REWIND)) processRewindRequest();
						else if (action.equals(ACTION_SEEK)) {
							processPlayerSeek(intent.getIntExtra("SeekAmount", 0));
						}
						else if (action.equals(ACTION_URL)) processAddRequest(intent);
						else if (action.equals(ACTION_PLAYTHIS)) processPlayRequest(intent.getStringExtra("SongPath"));
						else if (action.equals(ACTION_SKIPPLMODE)) processSkipPlMode();
						else if (action.equals(ACTION_EQUALIZER)) {
							updateEqualizer((EqualizerAction)intent.getSerializableExtra("Action"), intent.getShortExtra("Value", (short)0));
						}
						else if(action.equals(ACTION_SCAN))
						{
							// A manual scan is ignored while another is running; the last task
							// argument marks it as a rescan.
							if(mApp.mRetrievingStatus!=RetrievingStatus.RETRIEVING)
							{
								mApp.mRetrievingStatus=RetrievingStatus.RETRIEVING;
								mRetriever = new MusicRetriever(getContentResolver());
								PrepareMusicRetrieverTask task = new PrepareMusicRetrieverTask(mRetriever,this,mApp,true);
								task.execute();
							}

						}
					}
			
				}
				// The service is not recreated after being killed; playback state lives in the
				// application object.
				return START_NOT_STICKY; // Means we started the service, but don't want it to
		        // restart in case it's killed.	
			}
			
			private void processTogglePlaybackRequest() {
				if (mApp.getPlayerStatus() == State.Paused)
					processResumeRequest();
				else if (mApp.getPlayerStatus() == State.Stopped)
					processPlayRequest(null);
				else
					processPauseRequest(PauseReason.UserRequest);
			}
			
			@Override
			public void onCompletion() {
				Log.e("===Service", "On Completion: Next Song");
				playNextSong();
			}	
			
			@Override
			public void onPlaybackStatusChanged(int state) {
				//We need to manage the MediaPlayer and stop it as necessary depending upon the state.
				if(state == PlaybackState.STATE_PAUSED)
				{
					setPlayerStatus(State.Paused); 
				}else if(state == PlaybackState.STATE_PLAYING) {
					// Once the cast device reports playing, local players are stopped so audio
					// does not come from both the phone and the cast device.
					if(mPlayer != null && mPlayer.isPlaying())
						mPlayer.stop();
					if(mOldPlayer != null && mOldPlayer.isPlaying())
						mOldPlayer.stop();					
					setPlayerStatus(State.Playing); 
				}else if(state == PlaybackState.STATE_STOPPED) {
					setPlayerStatus(State.Stopped);
				} 
			}

			@Override
			public void onError(String error) {
				try{
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}catch(Exception e) {}
			}

			@Override
			public void onMetadataChanged(String mediaId) {
				Log.d(TAG, "onMetadataChanged " + mediaId);
			}

			@Override
			public void onPlayerConnected() {
				if(castPlayback != null)
				{
					castPlayback.start();
					if(mApp.getPlayerStatus() == State.Playing)
					{
						int pos = 0; 
						if(mPlayer != null && mPlayer.isPlaying())
							pos = mPlayer.getCurrentPosition()+4000;
						castPlayback.play(pos);
					}
				}
			}	
			
			long lastScreenOn = 0;
			boolean skipPlMode = false;
			long lastSkipOperation = 0;
			boolean isScreenOff = false;
			private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					//Check for Screen Off Event
					isScreenOff=true;
					// A screen off within 4000 ms of a screen on, while playing, counts as a skip
					// gesture; in skip playlist mode each such gesture also moves to the next
					// playlist.
					if(mApp.getPlayerStatus()==State.Playing && (System.currentTimeMillis()-lastScreenOn)<4000){
						//Screen Off Event, take some action!
						if(skipPlMode){
							// Skip playlist mode lapses after 30 seconds with no gesture; the
							// lapsing gesture still skips a song but no longer switches playlist.
							if((System.currentTimeMillis()-lastSkipOperation)>30*1000)
								skipPlMode=false;
							else{
								lastSkipOperation = System.currentTimeMillis(); 
								mApp.skipPlayListRoundRobin();
							}
						}
						processSkipRequest();
					} 
				}
			};
				
			private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					//Screen On Event
					lastScreenOn = System.currentTimeMillis();
					isScreenOff=false;
				}
			};
			
			
			private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					//User is now back at the Phone...
					sendBroadcast(new Intent(SCREENON));
				}
			};	
			
			private boolean headPhonesConnected = false;
			private BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int state = intent.getIntExtra("state", -1);
					// The HEADSET_PLUG state extra is 0 for unplugged and 1 for plugged; a missing
					// extra falls to the default case.
					switch (state) {
					case 0:
						headPhonesConnected=false;
						if(!isConnectedToCast())
							processPauseRequest(PauseReason.HeadPhone);
						break;
					case 1:
						headPhonesConnected=true;
						// Resume on plug-in only if the pause came from an unplug, so a pause by
						// the user or by focus loss is never undone here.
						if(mPauseReason == PauseReason.HeadPhone && mApp.getPlayerStatus()==State.Paused)
						{
							if(!isConnectedToCast())//Cast overrides pause state preset for headphone
								processResumeRequest();
						}
						break;
					default:
						Log.e("********Headset", "I have no idea what the headset state is");
					}
				}
			};
			
			boolean lastPowerEventOn = false;
			private BroadcastReceiver powerOnOffReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The plugged extra is 0 on battery, 1 on AC and 2 on USB; pausing needs a
					// previous plugged event, so the first on-battery broadcast after registering
					// does nothing.
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					if(plugged==0 && lastPowerEventOn){//power cord removed
						if(mApp.getPlayerStatus()==State.Playing & !isConnectedToCast())
							processPauseRequest(PauseReason.PowerOff);
						lastPowerEventOn=false;
					}
					if(plugged==BatteryManager.BATTERY_PLUGGED_AC || plugged ==BatteryManager.BATTERY_PLUGGED_USB ) {
						// Only a pause caused by unplugging power is resumed when power returns;
						// over cast the power state is ignored.
						if(mPauseReason ==PauseReason.PowerOff && mApp.getPlayerStatus()==State.Paused && !isConnectedToCast() )
							processResumeRequest();
						lastPowerEventOn=true;
					}
				}
			};

			// Equalizer Related Code
			ArrayList<Object> equalizers=new ArrayList<Object>();
			ArrayList<Object> bassBoosters =new ArrayList<Object>();
			ArrayList<Object> virtualizers = new ArrayList<Object>();

			/**
			 * Process a request to play a song.
			 */
			private void processPlayRequest(String songPath) {
				processPlayRequest(songPath,false);
			}
			private void processPlayRequest(String songPath, boolean isLastFailed) {
					tryToGetAudioFocus();
					playNextSong(songPath,isLastFailed);
					if(mRemoteControlClientCompat!=null)
						mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			}
			private void processResumeRequest() {
		        if (isConnectedToCast()) {
		            if (mApp.getPlayerStatus() == State.Paused ) {
		                // Status is set before the cast resume so that the playlist logic sees
		                // Playing even if the player reported Stopped in the meantime.
		                setPlayerStatus(State.Playing);//So that the PlayList will resume if player is Stopped mean while
						castPlayback.resume();
						if(mRemoteControlClientCompat!=null)
							mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		            }
		        }else{
					if (mPlayer != null && !mPlayer.isPlaying() && mApp.getPlayerStatus()==State.Paused ){
						mPlayer.start();
						setPlayerStatus(State.Playing);//So that the PlayList will resume if player is Stopped mean while
						if(mRemoteControlClientCompat!=null)
							mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					}
				}
			}
			private void processPauseRequest(PauseReason reason) {
		        if (isConnectedToCast()) {
		            castPlayback.pause();
		            if (mApp.getPlayerStatus() == State.Playing) {
		                setPlayerStatus(State.Paused);
		            }
		        }else{
					if (mPlayer != null && mPlayer.isPlaying()) {
						mPlayer.pause();
						if (mApp.getPlayerStatus() == State.Playing) {
					        	setPlayerStatus(State.Paused);
						}	
					}
				}
				// The old player is only sounding during a cross fade; on pause it is stopped for
				// good, not paused, since nothing resumes it.
				if (mOldPlayer != null && mOldPlayer.isPlaying()) {
					mOldPlayer.stop();//Doesnt need to resume, can just stop the old player.
				}				
				if(mRemoteControlClientCompat!=null)
					mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				this.mPauseReason=reason;
				Log.e("===service", "Pause Request "+reason);
			}
			private void processRewindRequest() {
			    Item item= mApp.processRewindRequest();
		    	if(item!=null)
		    		playNextSong(item.getPath());
			}
			/**
			 * The local branch assumes mPlayer is not null while the status is Playing or Paused.
			 */
			private void processPlayerSeek(int msec) {
				if (mApp.getPlayerStatus() == State.Playing ||mApp.getPlayerStatus() == State.Paused) {
					if(isConnectedToCast()){
						castPlayback.seekTo(msec);
					}else{
						mPlayer.seekTo(msec);
					}
					if(mOldPlayer != null && mOldPlayer.isPlaying()){ 
						mOldPlayer.stop();//Doesnt need to resume, can just stop the old player.
					}
				}	
			}
			private void processSkipRequest() {
				if (mApp.getPlayerStatus() == State.Playing ||mApp.getPlayerStatus() == State.Paused) {
					tryToGetAudioFocus();
					playNextSong(); 
				}
			}
			private void processStopRequest() {
				processStopRequest(false);
			}

			/**
			 * Stops cast, releases both local players, focus and audio effects, then ends the
			 * service; the force flag is not used.
			 */
			private void processStopRequest(boolean force) {
				if(castPlayback!=null)
					castPlayback.stop(true);
				setPlayerStatus(State.Stopped);
			    relaxResources(true);
			    giveUpAudioFocus();
		    	releaseEqualizers();
		    	if(mRemoteControlClientCompat!=null)
					mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			    stopSelf();
			}
			
			/**
			* Releases resources used by the service for playback. This includes the "foreground service"
			* status and notification, and possibly the MediaPlayer.
				*
				* @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
				*/
			private void relaxResources(boolean releaseMediaPlayer) {
				// stop being a foreground service
				stopForeground(true);
				// reset before release returns each player to its idle state; both references
				// become null, so playNextSongTry has to create a new player.
				if (releaseMediaPlayer) {
					if (playerTimer != null)
						playerTimer.cancel();
					// stop and release the Media Player, if it's available
					if (mPlayer != null) {
						mPlayer.reset();
						mPlayer.release();
						mPlayer = null;
					}
					if (mOldPlayer != null) {
						mOldPlayer.reset();
						mOldPlayer.release();
						mOldPlayer = null;
					}

				}
			}
			private void giveUpAudioFocus() {
				// Focus is marked as lost only when abandoning succeeds; with no helper (SDK below
				// 8) the state stays Focused.
				if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()){
					mAudioFocus = AudioFocus.NoFocusNoDuck;
				}
			}
			/**
			* Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This
			* method starts/restarts the MediaPlayer respecting the current audio focus state. So if
			* we have focus, it will play normally; if we don't have focus, it will either leave the
			* MediaPlayer paused or set it to a low volume, depending on what is allowed by the
			* current focus settings. This method assumes mPlayer != null, so if you are calling it,
			* you have to do so from a context where you are sure this is the case.
			*/
			private void configAndStartMediaPlayer() {
		        // Without focus and no ducking, playback is paused and marked as FocusLoss so that
		        // onGainedAudioFocus resumes it.
		        if (mAudioFocus == AudioFocus.NoFocusNoDuck ) {
		            // If we don't have audio focus and can't duck, we have to pause,
		            // no matter what
		            mPauseReason = PauseReason.FocusLoss;
					setPlayerStatus(State.Paused);
		            if (mPlayer.isPlaying()) mPlayer.pause();

		        } else { // we have audio focus:
		            if (mAudioFocus == AudioFocus.NoFocusCanDuck){
		            	mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		            }else{
		                mPlayer.setVolume(1.0f, 1.0f);
		            }
		            if(!isConnectedToCast()){
						if(!mPlayer.isPlaying()) {
		                	mPlayer.start();
		                	// After a fresh start, jump getAutoJump() * 500 ms into the track;
		                	// e.g. an auto jump of 10 starts at 5000 ms.
		                	mPlayer.seekTo(mApp.getAutoJump()*500);
		            	}
		            }
		            // Status becomes Playing even when cast is connected and the local player was
		            // not started.
		            setPlayerStatus(State.Playing);//So that the PlayList will resume if player is Stopped mean while
		        }
		   }
			private void processAddRequest(Intent intent) {
				if ( mApp.getPlayerStatus() == State.Playing
			                || mApp.getPlayerStatus() == State.Paused
		                    || mApp.getPlayerStatus() == State.Stopped) {
		            // set the source of the media player to a manually specified URL or path
					Log.i(TAG, "Playing from URL/path: " + intent.getData().toString());
					tryToGetAudioFocus();
					playNextSong(intent.getData().toString());
		        }
			}
			private void tryToGetAudioFocus() {
				if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
					mAudioFocus = AudioFocus.Focused;
			}
			
			// Looks up the track ID in the media store when the item has none
			private void fetchItemId(Item item) {
				// Items with a non-zero id are not looked up again; for the rest the path is
				// matched against the media store DATA column among music entries only.
				if (item.getId() == 0) {
					Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					ContentResolver cr = this.getContentResolver();
					Cursor cur= null;
					try{
						cur = cr.query(contentUri, null, android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC + 
														" = 1 AND " + android.provider.MediaStore.Audio.AudioColumns.DATA
														+ " = " + DatabaseUtils.sqlEscapeString(item.getPath()),null, null);	
						if(cur != null && cur.moveToFirst()){
							item.id = cur.getLong(cur.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID));
						}
					} finally {
						if (cur != null && !cur.isClosed())
							cur.close();
					}
				}
			}
			/**
			* Notifies that the Music has started Playing.
			*/
			private void notifyCurrentlyPlaying(Item item) {
				mApp.setCurrentPlayItem(item);
				Bitmap albumArt = mApp.getCurrentAlbumArt();
				// A recycled bitmap cannot be drawn in the notification or the lock screen, so it
				// is treated as missing art.
				if(albumArt !=null && albumArt.isRecycled())
					albumArt =null;
				try{
					setUpAsForeground(mSongItem.getFullName(),albumArt);
				}
				catch(Exception ex){
					Log.e("MusicService", "Exception notifyCurrentlyPlaying: " + ex.getMessage());
				}
		      	
				MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
				if(mRemoteControlClientCompat==null){
					// build the PendingIntent for the remote control client
					Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
					mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
					PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
					// create the remote control client
					mRemoteControlClientCompat = new RemoteControlClientCompat(mediaPendingIntent);
					RemoteControlHelper.registerRemoteControlClient(mAudioManager,mRemoteControlClientCompat);
				}
            	mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            	mRemoteControlClientCompat.setTransportControlFlags(
                    	RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
						RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
						RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
						RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        	//update cover art
				mRemoteControlClientCompat.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.getFullName())
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, item.getDuration())
                .putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, albumArt != null ? albumArt : mLogo.copy(mLogo.getConfig(), false))
                .apply();
		    }

			/** Load item into media player
			*
			*/
			private boolean loadItemIntoPlayer(MediaPlayer player, Item item) {
				boolean result=true;
				try {
					
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(getApplicationContext(), item.getURI());
					// Preparation is asynchronous; onPrepared starts playback, and a preparation
					// failure arrives in onError, not as a false result here.
					player.prepareAsync(); // prepare async to not block main thread		
				}
				catch(Exception ex){
					Log.e("MusicService", "Exception loadItemIntoPlayer: " + ex.getMessage());
					ex.printStackTrace();
					result =false;
				}
				return result;
			}
			private void playNextSong() {
				playNextSong(null);
			}
			
			private void playNextSong(String manualUrl) {
				playNextSong(manualUrl, false);
			}
			private void playNextSong(String manualUrl, boolean isLastFailed) {
				boolean playing = playNextSongTry(manualUrl,isLastFailed);
				// A false result means loadItemIntoPlayer threw; retry with auto advance and the
				// failure flag set, so the next item is taken instead of the same one again.
				while(!playing) //If failed to play, retry with auto advance
					playing = playNextSongTry(null,true);
			}
			
			private boolean playNextSongTry(String manualUrl, boolean isLastFailed) {
				Item item=mApp.getNextItem(manualUrl,isLastFailed); 
				if(item!=null){
					String failedFileName = null;
					fetchItemId(item);
					//Sometimes, the next file doesnt exist.. continue to fetch item until success
					while(item.getId()==0 ){
						failedFileName=item.getPath();
						item=mApp.getNextItem(null,true); 
						if (item == null) {//cant find anything valid
							Toast.makeText( this, "Failed to open media files. Check your storage and consider doing a scan to update library." , Toast.LENGTH_LONG).show();
							// Returning true here stops the caller's retry loop; nothing is loaded
							// and the service stays in its current state.
							return true;
						}
						fetchItemId(item);
					}
					if(failedFileName!=null)
						Toast.makeText(this, "Failed to load Song : "+failedFileName+". Consider doing a scan to update library." , Toast.LENGTH_LONG).show();
					if(mSongItem!=null)
						mSongItem.setIsPlaying(false);
					mSongItem =item;
					mSongItem.setIsPlaying(true);
					//we shall be playing the current track!
					if(isConnectedToCast()) {
						notifyCurrentlyPlaying(mSongItem);
						castPlayback.play(0);
						return true;
					}
					else {
						if(mPlayer == null){
							mPlayer = createMediaPlayer();
						}
						else {
							mPlayer.reset();
						}
							
						return loadItemIntoPlayer(mPlayer, item);
					}
				} 
				// nothing to play. no more songs
				Toast.makeText( this, "End of Play..." , Toast.LENGTH_LONG).show();
				processStopRequest(true);
				return true;
			}
			/** Called when media player is done playing current song. */
			@Override
			public void onCompletion(MediaPlayer player) {
				// The media player finished playing the current song, so we go ahead and start the next.
				if(mApp.getCrossFade() == 0 || isConnectedToCast())
				{
					playNextSong();
				}else if(player == mPlayer && !mPlayer.isPlaying()) {
					playNextSong();
				}
			}
		
	
			/** Called when media player is done preparing.
			*/
			@Override
			public void onPrepared(MediaPlayer player) {
				configAndStartMediaPlayer();
				// Watch the track end to start the cross fade
				if (playerTimer != null)
					playerTimer.cancel();
				playerTimer = new Timer();
				// Each prepared track starts its own timer, in place of the previous track's, that
				// polls once a second after a one second delay; the task cancels itself when
				// mPlayer no longer plays a track of this duration, and the timer ends when the
				// players are released.
				playerTimer.scheduleAtFixedRate(new PlayerTimerTask(mPlayer.getDuration()), 1000, 1000);
				notifyCurrentlyPlaying(mSongItem);
			}		
			
			private void updateNotification(String text) {
				Log.e("==Service", "UpdateNotification");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
			                new Intent(getApplicationContext(), MainActivity.class),
			                PendingIntent.FLAG_UPDATE_CURRENT);
					
					mNotificationManager.notify(NOTIFICATION_ID, mNotification);
				
				}
			}
			private void setUpAsForeground(String text, Bitmap art) {
				// Create the Foreground Notification
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					Intent notificationIntent = new  Intent(getApplicationContext(), MainActivity.class);
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
							notificationIntent,	PendingIntent.FLAG_UPDATE_CURRENT);
					RemoteViews expandedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout);

					
					// Tint the notification background with a darkened album art color
					try
					{
						if(art != null){
							// The top left pixel of the art gives the tint; white is skipped, and
							// other colors are darkened by halving the HSV value, e.g. value 0.8
							// becomes 0.4.
							int color = art.getPixel(0, 0);
							if( color != Color.WHITE )
			            	{
			            		float[] hsv = new float[3];
			            		Color.colorToHSV(color, hsv);
			            		hsv[2] *= 0.5f; // value component
			            		color = Color.HSVToColor(hsv);
			            		expandedView.setInt(R.id.llayout, "setBackgroundColor", color);
			            	}
						}					
					}catch(Exception ex)
					{
						
					}
					
					Intent intent = new Intent(getApplicationContext(), MusicService.class);
					intent.setAction(ACTION_SKIP);
					// All four buttons use request code 5; their intents differ by action, so each
					// gets its own PendingIntent.
					PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);
					
					expandedView.setOnClickPendingIntent(R.id.ff, pintent);
					intent = new Intent(getApplicationContext(), MusicService.class);
					intent.setAction(ACTION_REWIND);
					pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);
					
					expandedView.setOnClickPendingIntent(R.id.rew, pintent);
					
					intent = new Intent(getApplicationContext(), MusicService.class);
					intent.setAction(ACTION_TOGGLE_PLAYBACK);
					pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);
		
					expandedView.setOnClickPendingIntent(R.id.pause, pintent);

					intent = new Intent(getApplicationContext(), MusicService.class);
					intent.setAction(ACTION_STOP);
					pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);

					expandedView.setOnClickPendingIntent(R.id.stop, pintent);
					
					if(art != null)
						expandedView.setImageViewBitmap(R.id.icon, art);
					expandedView.setTextViewText(R.id.title, text);
					if(isConnectedToCast()){
						expandedView.setImageViewBitmap(R.id.status,  mCastPic);
					}
					else if(headPhonesConnected) 
						expandedView.setImageViewBitmap(R.id.status,  mHeadsetPic);
					else{
						if(isBluetoothHeadsetConnected())
							expandedView.setImageViewBitmap(R.id.status,  mblueToothPic);
					}
					 Notification.Builder builder = new Notification.Builder(getApplicationContext());
					 builder.setContentIntent(pi).setSmallIcon(R.drawable.ic_stat_playing)
					 .setLargeIcon(art)
					 .setTicker(text)
					 .setWhen(System.currentTimeMillis())
					 .setAutoCancel(true)
					 .setContentTitle("Muzigrid")
					.setContentText(text);
					
					mNotification =builder.build();
					
					// The custom layout replaces the builder's content view, and setPlayerStatus
					// later edits its pause button icon in place.
					mNotification.contentView = expandedView;
				
					startForeground(NOTIFICATION_ID, mNotification);
			    }else{
			    	PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
			                new Intent(getApplicationContext(), MainActivity.class),
			                PendingIntent.FLAG_UPDATE_CURRENT);
			        mNotification = new Notification();
			        
			        mNotification.tickerText = text;
			        mNotification.icon = R.drawable.ic_stat_playing;
			        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)mNotification.largeIcon = art;
			        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

					startForeground(NOTIFICATION_ID, mNotification);
			    }
			}

			private boolean isBluetoothHeadsetConnected() {
				boolean bluetoothConnected = false;
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			    // On SDK below 14, or with no adapter, a Bluetooth headset is reported as not
			    // connected.
			    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			        bluetoothConnected = ( mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
			    }
			    return bluetoothConnected;
			}

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getApplicationContext(), "Media player error! Resetting.", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
				// After an error both players and their effects are released and the next item is
				// played with the failure flag, so the item that failed is skipped.
				relaxResources(true);
				releaseEqualizers();
				processPlayRequest(null,true);
				// Returning true stops MediaPlayer from also calling onCompletion for this error.
				return true; // true indicates we handled the error
			}
	
			@Override
			public void onGainedAudioFocus() {
			    mAudioFocus = AudioFocus.Focused;
			    if(!isConnectedToCast()) {
					// restart media player with new focus settings
					if (mApp.getPlayerStatus() == State.Paused && mPauseReason == PauseReason.FocusLoss)
						processResumeRequest();
					else if (mPlayer != null && mPlayer.isPlaying())
						configAndStartMediaPlayer();
			    }
			}
	
			@Override
			public void onLostAudioFocus(boolean canDuck) {
		        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		        if(!isConnectedToCast()) {
					// start/restart/pause media player with new focus settings
					if (mPlayer != null && mPlayer.isPlaying())
						configAndStartMediaPlayer();
			    }
			}
		
			@Override
			public void onMusicRetrieverPrepared() {
				// Done retrieving!
				mApp.mRetrievingStatus= RetrievingStatus.JUSTRETRIEVED;
				sendBroadcast(new Intent(MEDIA_LOADED));
			}
		
			/**
			 * Every status change is stored in the application and broadcast; for Playing and
			 * Paused the notification's button icon is switched too.
			 */
			private void setPlayerStatus(State state) {
				mApp.setPlayerStatus(state);
				if(state == State.Playing )
				{
					sendBroadcast(new Intent(PLAYING));
					if(mNotification != null )
					{
						try{
							mNotification.contentView.setImageViewResource(R.id.pause, R.drawable.pause);
		       		 		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
						}catch(Exception ex){}
					}
				}
				else if(state == State.Stopped) {
					sendBroadcast(new Intent(STOPPED));
				}
				else if(state == State.Paused) 
				{
					sendBroadcast(new Intent(PAUSED));
					if(mNotification != null)
					{
						try{
							mNotification.contentView.setImageViewResource(R.id.pause, R.drawable.play);
		       		 		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
						}catch(Exception ex){}
					}
				}
			}
	
			/**
			* Called when we are destroyed.
			*/
			@Override
			public void onDestroy() {
				// Receivers and the observer registered in onCreate have to be unregistered here,
				// or the service context leaks.
				getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
				setPlayerStatus(State.Stopped);
			    // Service is being killed, so make sure we release our resources
				relaxResources(true);
				releaseEqualizers();

				//Need to unregister all receivers ..
				//Or there will be a leak
				giveUpAudioFocus();
				unregisterReceiver(screenOffReceiver);
				unregisterReceiver(screenOnReceiver);
				unregisterReceiver(powerOnOffReceiver); 
				unregisterReceiver(userPresentReceiver);
				unregisterReceiver(headphonesReceiver);
				mySensorManager.unregisterListener(this);
				if(castPlayback!=null)
					castPlayback.stop(false);
				Log.e("===Service", "OnDestroy");
			}

		
			@Override
			public IBinder onBind(Intent arg0) {
				return mBinder;
			}

			private void processSkipPlMode(){
				if(isScreenOff)
				{
					// Starts skip playlist mode, which the screen-off gesture then keeps for 30 s.
					skipPlMode = true;
					lastSkipOperation = System.currentTimeMillis();
					mApp.skipPlayListRoundRobin();
					processSkipRequest();
				}
			}
			
			public int getCurrentPlayingPosition(){
				// Outside Playing and Paused the position is 0; otherwise cast reports its stream
				// position and local playback the player's position.
				if(mApp.getPlayerStatus() == State.Playing || mApp.getPlayerStatus() == State.Paused)
					if(isConnectedToCast())
						return castPlayback.getCurrentStreamPosition();
					else
						return mPlayer.getCurrentPosition();
				else
					return 0;
			} 
			private boolean isAccelerationChanged(){
				float deltaX = Math.abs(xPreviousAccel - xAccel);
				float deltaY = Math.abs(yPreviousAccel - yAccel);
				float deltaZ = Math.abs(zPreviousAccel - zAccel);


				// A shake needs a change above 2.5 on at least two axes between readings; one axis
				// alone does not count.
				return ((deltaX > shakeThreshold && deltaY > shakeThreshold) ||  
						(deltaX > shakeThreshold && deltaZ > shakeThreshold) ||  
						(deltaY > shakeThreshold && deltaZ > shakeThreshold));
			}

			private void updateAccelParameters(float xNewAccel, float yNewAccel, float zNewAccel)
			{	
				// The first reading is copied into both previous and current values, so it never
				// counts as a shake.
				if(firstUpdate){
					xPreviousAccel = xNewAccel;  
					yPreviousAccel = yNewAccel;  
					zPreviousAccel = zNewAccel;  
					firstUpdate = false;
				}
				else{
					xPreviousAccel = xAccel;	
					yPreviousAccel = yAccel;
					zPreviousAccel = zAccel;
				}

				xAccel = xNewAccel;  
				yAccel = yNewAccel;  
				zAccel = zNewAccel;  
			}	
			// A detected shake currently triggers no action
			private void executeShakeAction(){

			}	
			@Override
			public void onSensorChanged(SensorEvent se) {

				updateAccelParameters(se.values[0], se.values[1], se.values[2]);  
				// The first large change only arms detection; a second one in a row runs the shake
				// action, and a calm reading disarms it.
				if((!shakeInitiated) && isAccelerationChanged()) {  
					shakeInitiated = true;                    
				}
				else if(shakeInitiated && isAccelerationChanged()) {  
					executeShakeAction();
				}
				else if(shakeInitiated && !isAccelerationChanged())	{
					shakeInitiated = false;
				}
			}
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}	

			
			private void createEqualizer(MediaPlayer player) {
				try{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
						Log.e("===Service", "  SESSION ID "+player.getAudioSessionId());
						// Effects are attached to this player's audio session with the list size
						// as priority, so each player gets its own set; the three lists stay
						// index-aligned.
						android.media.audiofx.Equalizer eq = new android.media.audiofx.Equalizer(equalizers.size(), player.getAudioSessionId());
						BassBoost b = new BassBoost(equalizers.size(), player.getAudioSessionId());
						Virtualizer v = new Virtualizer (equalizers.size(), player.getAudioSessionId());
						
						equalizers.add(eq);
						bassBoosters.add(b);
						virtualizers.add(v);
						// The first player's effects seed the shared equalizer settings; later
						// players copy the saved settings onto their new effects.
						if(!mApp.isEqualizerInitialized){
							saveEqualizers();
						}
						else{
							for(short i=0;i<mApp.bands.length;i++){
								updateEqualizer(EqualizerAction.Band, i);
							}
							updateEqualizer( EqualizerAction.BassBoost, (short)0);
							updateEqualizer( EqualizerAction.Virtualizer, (short)0);
							updateEqualizer(EqualizerAction.Enable, (short)0);
						}
					}
				}catch(Exception ex){
					Log.e("MusicService", "Exception createEqualizer: " + ex.getMessage());				
				}
			}
			private void saveEqualizers() {
				try{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
						// Always reads from the first effect set, so the defaults come from the
						// first player created.
						android.media.audiofx.Equalizer eq = (android.media.audiofx.Equalizer) equalizers.get(0);
						BassBoost b = (BassBoost) bassBoosters.get(0);
						Virtualizer v = (Virtualizer) virtualizers.get(0);
						short num = eq.getNumberOfBands();
						short[] bands = new short[num];
						String[] bandNames = new String[num];
						for(short i=0;i<num;i++){
							bands[i]=eq.getBandLevel(i);
							bandNames[i] = milliHzToString(eq.getBandFreqRange(i)[0]);
						}
						
						String[] presetNames = new String[eq.getNumberOfPresets()];
						for(short i=0;i<eq.getNumberOfPresets();i++)
							presetNames[i] = eq.getPresetName(i);
						
						mApp.range = eq.getBandLevelRange();
						mApp.virtualizerStrength=v.getRoundedStrength();
						mApp.bands=bands;
						mApp.bandNames=bandNames;
						mApp.bassBoost = b.getRoundedStrength();
						mApp.presetNames = presetNames;
						mApp.isEqualizerInitialized = true;
					}
				}catch(Exception ex){
					Log.e("MusicService", "Exception saveEqualizers: " + ex.getMessage());
				}
			}
			
			public String milliHzToString(int milliHz) {
				// Frequencies are in milliHz; below 1000 the name is empty. E.g. 60000 gives
				// "60Hz" and 14000000 gives "14kHz", rounding down.
				return milliHz < 1000 ? "" : milliHz < 1000000 ? (milliHz / 1000) + "Hz" : (milliHz / 1000000) + "kHz";
			}

			private void releaseEqualizers() {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
					for(Object eq : equalizers)
						((android.media.audiofx.Equalizer) eq).release();
					for(Object b : bassBoosters)
						((BassBoost) b).release();
					for(Object v : virtualizers)
						((Virtualizer) v).release();
					equalizers.clear();
					bassBoosters.clear();
					virtualizers.clear();
					Log.e("==Service", "Equalizers given up...");
				}
			}			
			enum EqualizerAction { Preset,Band, BassBoost, Virtualizer, Balance, Enable, None }
			private void updateEqualizer(EqualizerAction action, short value) {
				try{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
						switch(action){
							// Enable applies the shared flag to every effect; value is not used.
							case Enable: 
								Log.e("==Service Equalizer", " Action: "+action+" Value "+value+" Enable "+mApp.isEqualizerEnabled);
								for(Object eq : equalizers)
									((android.media.audiofx.Equalizer) eq).setEnabled(mApp.isEqualizerEnabled);
								for(Object b : bassBoosters)
									((BassBoost) b).setEnabled(mApp.isEqualizerEnabled);
								for(Object v : virtualizers)
									((Virtualizer) v).setEnabled(mApp.isEqualizerEnabled);
							break;
							case Preset: 
								for(Object o : equalizers){
									android.media.audiofx.Equalizer eq = (android.media.audiofx.Equalizer) o;
									// After a preset the shared band levels are read back from
									// each equalizer in turn; they all hold the same preset, so
									// the last one sets the stored values.
									eq.usePreset(mApp.presetEq);
									short bands[] = mApp.bands;
									for(short i=0;i<bands.length;i++){
										bands[i] = eq.getBandLevel(i);
									}
								}
								break;
							case Band: 
								for(Object o : equalizers){
									android.media.audiofx.Equalizer eq = (android.media.audiofx.Equalizer) o;
									// For Band, value is the band index, and the level comes from
									// the shared bands array.
									eq.setBandLevel(value,mApp.bands[value]);
								}
								break;
							case Virtualizer: 
								for(Object v : virtualizers)
									((Virtualizer) v).setStrength(mApp.virtualizerStrength);
								break;
							case BassBoost:
								for(Object b : bassBoosters)
									((BassBoost) b).setStrength(mApp.bassBoost);
								break;
							default: break;
						}
					}
				}catch(Exception ex){
					Log.e("MusicService", "Exception updateEqualizer: " + ex.getMessage());
				}
			}	
			
			private class PlayerTimerTask extends TimerTask {
				long duration;
				public PlayerTimerTask(long duration)
				{ this.duration = duration; } 
				@Override
				public void run() {
					// With cross fade off the task returns without cancelling, so it keeps firing
					// every second until the next track's timer replaces it or the players are
					// released.
					if(mApp.getCrossFade() == 0 )
						return;
					//If the Current Player is the older player and there is a playing status 
					if(mPlayer != null && mPlayer.isPlaying() && mPlayer.getDuration()== duration){
						// Cross fade starts when the remaining time drops below the setting in
						// seconds; e.g. duration 200000 ms, crossFade 5, so the swap happens once
						// position passes 195000 ms.
						if(duration-mPlayer.getCurrentPosition()< (mApp.getCrossFade() * 1000))
						{
							if(mOldPlayer != null && mOldPlayer.isPlaying())
							{
								if(mOldPlayer.getDuration() == duration)
									Log.e(TAG, "Both players are playing!!! somebody swapped me! ouch!!");
								else
									Log.e(TAG, "somebody Queued another song to old player! yuck!!");									
							}
							else
							{
								// Timer threads are not the main thread, so the swap and the
								// reload are posted to the main looper, where the other player
								// callbacks run.
								Handler h = new Handler(Looper.getMainLooper());
								h.post( new Runnable() {
									public void run() {
										// Swap players so the one still playing the ending track
										// becomes mOldPlayer and keeps sounding while mPlayer
										// (reset or created in playNextSongTry) loads the next
										// song; this overlap is the cross fade.
										MediaPlayer temp = mPlayer;
										mPlayer = mOldPlayer;
										mOldPlayer = temp;										
										playNextSong(null);
									}
								});
							}							
						}
					}else{
						this.cancel();
					}
				}
			}		
	}
