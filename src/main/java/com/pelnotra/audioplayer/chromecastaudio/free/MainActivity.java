/*
 * Runs the player's main screen: four tabs (folders, playlists grid, songs list, current track)
 * under a toolbar, with a side drawer, floating play, skip and rewind buttons and a clipboard
 * badge. Playback lives in MusicService. The activity sends it action intents through
 * invokeMusicService and binds to it from onStart to onStop. It redraws its controls when the
 * service broadcasts playing, paused, stopped, media-loaded or screen-on intents, which it listens
 * for from onResume until onStop. Shared state such as scan status, grid mode, player status,
 * clipboard contents and purchase flags sits on the MuzigridApplication held in mApp. Until the
 * media scan ends, a splash is shown and a timer polls until processMediaLoaded reveals the main
 * UI.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.Slider;
import com.gc.materialdesign.widgets.Dialog;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.pelnotra.audioplayer.chromecastaudio.free.util.IabHelper;
import com.pelnotra.audioplayer.chromecastaudio.free.util.IabResult;
import com.pelnotra.audioplayer.chromecastaudio.free.util.Inventory;
import com.pelnotra.audioplayer.chromecastaudio.free.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tab fragments call back into this activity through its public methods (play, rapid move, icon
 * maker, search parameters, list display). They register their fragment tags through the
 * set...TabFragmentTag setters so the activity can look them up later.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Product ids for in-app billing. The same three strings are sent in the inventory query in
     * setupBilling and matched against purchase.getSku() in the purchase listener, so a change
     * here changes both places.
     */
    public static String SKU_ALBUM = "album_edit_art";
    public static String SKU_EQUALIZER = "equalizer";
    public static String SKU_CAST = "stream_to_chromecast";
    /**
     * Holds one dialog at a time. Every method that builds an alert first calls dismissAlert, then
     * stores its new dialog here, and onDestroy dismisses whatever is left.
     */
    AppCompatDialog alertDialog;
    RelativeLayout clipboard;
    DrawerLayout mDrawerLayout;
    /**
     * Full-screen progress dialog. showProgressBar builds one only when none is showing, and
     * dismissProgressBar nulls it after dismissing, so the next call builds a fresh dialog with
     * the new message.
     */
    ProgressDialog progress;
    TextView gridTitle;
    Notification mNotification = null;
    NotificationManager mNotificationManager = null;
    MultiAutoCompleteTextView searchText;
    ToggleButton searchButton;
    ImageButton mDrawerButton;
    ToggleButton rapidmovebutton;
    FragmentTabHost mTabHost;
    ButtonFloat mPlayButton;
    ButtonFloat mSkipButton;
    ButtonFloat mButtonFloat;
    ButtonFloat mRewindButton;
    IconMaker iconMaker;
    IconPalette palette;
    /**
     * Stays null when the scan had already finished before onCreate, which is why onDestroy checks
     * it. autoSaveTimer is always created in onCreate.
     */
    Timer loadingTimer;
    Timer autoSaveTimer;
    private Toolbar mToolbar;
    ActionBarDrawerToggle mDrawerToggle;
    CharSequence mDrawerTitle;
    CharSequence mTitle;
    MuzigridApplication mApp;
    CleanupTags cleanupTags;
    TagEditor tagEditor;
    Equalizer equalizer;
    private boolean isFtuShown = false;
    /**
     * -1 means the colour has not been read yet. The getters below resolve the theme attribute on
     * first use and cache it. A colour whose packed ARGB value is -1 (opaque white) equals this
     * marker, so it is resolved again on each call but yields the same value.
     */
    private int accentColor = -1;
    private int primaryColor = -1;
    private int primaryDarkColor = -1;
    /**
     * String passed as the key argument when IabHelper is constructed in setupBilling.
     */
    private String key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    IabHelper mHelper;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    private MenuItem mediaRouteMenuItem;
    /**
     * Touches views, so it must run on the UI thread. The loading Timer's thread never runs it
     * directly; loadingTimerMethod posts it with runOnUiThread once per second.
     */
    private Runnable loadingTimerTick = new Runnable() {
        @Override
        public void run() {
            // Until the service has started and ended the scan, only the file count is refreshed;
            // on the first tick after scanning ends, the main UI is shown and the timer is stopped
            // so this branch runs once.
            if (mApp.mRetrievingStatus == MuzigridApplication.RetrievingStatus.RETRIEVING
                    || mApp.mRetrievingStatus == MuzigridApplication.RetrievingStatus.NOTSTARTED) {
                TextView tv = (TextView) findViewById(R.id.loadstatus);
                tv.setText(mApp.songs.size() + " Files Loaded...");
            } else {
                processMediaLoaded();
                // cancel stops later ticks, and purge drops the cancelled task from the timer's
                // queue.
                loadingTimer.cancel();
                loadingTimer.purge();
            }
        }
    };
    /**
     * Start point of the current clipboard drag, in the tab host's coordinates. The drop handler
     * compares it with the drop point to tell a near-tap from a real move.
     */
    private int dragX = 0;
    private int dragY = 0;
    private IntroductoryOverlay mIntroductoryOverlay;
    /**
     * Kept in step by the drawer toggle's open and close callbacks. The drawer button and
     * enableSearch read it to decide whether to close the drawer.
     */
    boolean isDrawerOpen = false;
    /**
     * Index of the selected tab, refreshed in onTabChanged.
     */
    int currentTab = 0;
    /**
     * Each tab fragment supplies its own tag through the setters further down. Until it does, the
     * matching getCurrent...TabFragment lookup finds nothing, and the callers of those lookups all
     * check for null.
     */
    String mGridTabFragmentTag;
    String mListTabFragmentTag;
    String mFolderTabFragmentTag;
    String mSongTabFragmentTag;
    /**
     * Set only once the bound connection delivers the service's local binder.
     */
    MusicService musicService;
    protected Map<String, TextView> tabLabels = new HashMap<String, TextView>();
    /**
     * Set by startPlay and consumed by the next setPlayStatus call. That call may then jump to the
     * track tab once playback is confirmed.
     */
    private boolean playClickedJustNow = false;
    /**
     * True from a successful bindService call until the unbind in onStop, whether or not
     * onServiceConnected has run.
     */
    boolean mBound = false;
    /**
     * Fired when the service reports loaded media. processMediaLoaded tolerates repeat calls, so
     * it doesn't matter whether this broadcast or the loading timer arrives first.
     */
    private BroadcastReceiver mediaLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processMediaLoaded();

        }
    };
    MuzigridApplication.PlayList currentPlayList = null;
    /**
     * The play, stop and pause receivers all just call setPlayStatus. That method reads the state
     * from the application object, not from the intent, so they carry no data.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPlayStatus();
        }
    };
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPlayStatus();
        }
    };
    /**
     * A scan that finished while the screen was off leaves the status at JUSTRETRIEVED. It is
     * completed here on screen-on, before the controls are redrawn.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mApp.mRetrievingStatus == MuzigridApplication.RetrievingStatus.JUSTRETRIEVED)
                processMediaLoaded();
            setPlayStatus();
        }
    };
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPlayStatus();
        }
    };
    /**
     * After binding, an equalizer dialog that was open when the activity was last saved (the flag
     * set in onSaveInstanceState) is opened again. This happens only if no equalizer dialog is
     * already showing, which avoids a duplicate on repeated binds.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            musicService = binder.getService();
            mBound = true;
            if (mApp.mShowEqualizerDialog && (equalizer == null || !equalizer.isShowing())) {
                equalizer = new Equalizer(MainActivity.this);
                equalizer.showEqualizer();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    /**
     * Whether taps on a playlist move the current song into it (see onClickGridItem) rather than
     * starting playback.
     */
    boolean isRapidMoveOn = false;
    private CastStateListener mCastStateListener;
    private CastContext mCastContext = null;
    /**
     * Title used by both purchase dialogs.
     */
    private String checksumTitle = "Unlock Features";

    /**
     * Lazily resolves and caches the theme's accent colour. It must not be called before the theme
     * is set in onCreate, or the cached value would come from the default theme.
     */
    public int getAccentColor() {
        if (accentColor == -1)
            accentColor = getStyledColor(R.attr.colorAccent);
        return accentColor;
    }

    public int getPrimaryColor() {
        if (primaryColor == -1)
            primaryColor = getStyledColor(R.attr.colorPrimary);
        return primaryColor;
    }

    public int getPrimaryDarkColor() {
        if (primaryDarkColor == -1)
            primaryDarkColor = getStyledColor(R.attr.colorPrimaryDark);
        return primaryDarkColor;
    }

    /**
     * A new TypedValue has data 0, so the first argument is 0 and the attribute is resolved
     * through the activity's current theme. getColor falls back to 0 (transparent) when the
     * attribute has no colour. The TypedArray must be recycled once the value is copied out.
     */
    private int getStyledColor(int resource) {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = obtainStyledAttributes(typedValue.data,
                new int[]{resource});
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    /**
     * Starts the store purchase flow with request code 10001. The result arrives in
     * mPurchaseFinishedListener, which setupBilling assigns during onCreate. Any exception is only
     * logged, so a failed launch leaves no trace in the UI.
     */
    public void purchaseProduct(String sku) {
        try {
            mHelper.launchPurchaseFlow(this, sku, 10001, mPurchaseFinishedListener, "asdfsdfafrwreew23432434323dfdfd");
        } catch(Exception e) {
            Log.e("===BILLING", e.getMessage());
        }
    }

    /**
     * Purchases are checked at most once per process, because ALREADY_CHECKED_SKUS lives on the
     * application and outlives this activity. Later instances skip startSetup but still build a
     * helper and a purchase listener. The order is startSetup, then, on success, an inventory
     * query for the three SKUs, whose listener copies ownership into the application flags. A
     * failed query leaves the flag false, so the next onCreate tries again.
     */
    public void setupBilling() {
        mHelper = new IabHelper(this, key);
        final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (!result.isFailure()) {
                    // Marked only on a successful query. A missing purchase writes false
                    // explicitly, so stale true values from an earlier query are overwritten.
                    mApp.ALREADY_CHECKED_SKUS = true;
                    mApp.HAS_SKU_EQUALIZER = inventory.hasPurchase(SKU_EQUALIZER);
                    mApp.HAS_SKU_ALBUM = inventory.hasPurchase(SKU_ALBUM);
                    mApp.HAS_SKU_CAST = inventory.hasPurchase(SKU_CAST);
                }
            }
        };
        if (!mApp.ALREADY_CHECKED_SKUS) {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.e("BILLING", "---------------Problem setting up In-app Billing: " + result);
                    } else {
                        Log.e("BILLING", "===============Hooray, IAB is fully set up! " + result);
                        try {
                            ArrayList<String> additionalSkuList = new ArrayList<String>();
                            additionalSkuList.add(SKU_EQUALIZER);
                            additionalSkuList.add(SKU_CAST);
                            additionalSkuList.add(SKU_ALBUM);
                            // Asks for details as well as ownership of the three in-app SKUs and
                            // passes an empty second list. The answer comes back asynchronously in
                            // mQueryFinishedListener.
                            mHelper.queryInventoryAsync(true, additionalSkuList, new ArrayList(), mQueryFinishedListener);
                        } catch(Exception ex) {
                            Log.e("BILLING ERROR", "---------------Problem setting up In-app Billing: " + ex.getMessage());
                        }
                    }
                }
            });
        }

        // On success only the flag of the bought SKU is set, and a SKU outside the three changes
        // nothing. The drawer's license text is redrawn only by updateLicenseInfo, which runs in
        // onCreate and processMediaLoaded.
        mPurchaseFinishedListener
                = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,
                                              Purchase purchase)
            {
                if (result.isFailure()) {

                    Log.d("BILLING", "Error purchasing: " + result);
                } else if (purchase.getSku().equals(SKU_EQUALIZER)) {
                    mApp.HAS_SKU_EQUALIZER = true;
                } else if (purchase.getSku().equals(SKU_CAST)) {
                    mApp.HAS_SKU_CAST = true;
                } else if (purchase.getSku().equals(SKU_ALBUM)) {
                    mApp.HAS_SKU_ALBUM = true;
                }
            }
        };
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp=(MuzigridApplication)getApplicationContext();
        changeTheme();
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setupBilling();
        mApp.setupSmallBitmapCache();
        setContentView(R.layout.m_main);
        setupActionBar();
        // Media is scanned in the background, so the splash stays up and a one-second timer polls
        // the scan status until the scan has ended (neither NOTSTARTED nor RETRIEVING).
        if (mApp.mRetrievingStatus!= MuzigridApplication.RetrievingStatus.RETREIVED) {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            findViewById(R.id.mainui).setVisibility(View.GONE);
            loadingTimer = new Timer();
            // The ticks run on the timer's own thread and only post loadingTimerTick to the UI
            // thread. Even the first tick, one second in, therefore can't run while onCreate is
            // still building views on that thread.
            loadingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadingTimerMethod();
                }
            }, 1000, 1000);
        }
        // Kept for setUpAsForeground, which posts its notification through this manager.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        setupDrawer();
        setupDrawerActions();
        setupSearch();
        setupTabs();
        setupPlayButtons();
        setupAutoSave();
        setupFloatingButton();
        setupClipboard();
        setupPopupMenu();
        updateLicenseInfo();
        initiateCastService(savedInstanceState);
    }

    /**
     * Maps the stored selection to a style: 1 blue, 2 orange, 3 pink, 4 green, 5 red. Selection 0,
     * used by the purple drawer entry, and any other value leave the activity's default theme.
     */
    private void changeTheme() {
        int themeInt = mApp.getThemeSelection();
        switch (themeInt) {
            case 1:
                setTheme(R.style.BlueTheme);
                break;
            case 2:
                setTheme(R.style.OrangeTheme);
                break;
            case 3:
                setTheme(R.style.PinkTheme);
                break;
            case 4:
                setTheme(R.style.GreenTheme);
                break;
            case 5:
                setTheme(R.style.RedTheme);
                break;
        }
    }

    /**
     * getSharedInstance throws when the Cast framework can't start. In that case only a toast is
     * shown and mCastContext and mCastStateListener stay null; isConnectedToCast, onResume and
     * onPause all check them before use.
     */
    private void initiateCastService(Bundle savedInstanceState) {
        try {
            mCastContext = CastContext.getSharedInstance(this);
            mCastContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);

            mCastStateListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int newState) {
                    // Connecting to a cast device with no trial left (checksum below zero) and no
                    // Cast purchase opens the purchase dialog. The cast session itself is left as
                    // it is.
                    if (newState == CastState.CONNECTED) {
                        if (mApp.checksum < 0 && !mApp.HAS_SKU_CAST) {
                            showRestriction();
                        }
                    }
                }
            };
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error initiating Chromecast: Check Google Play Services",
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Checksum 0 means a full license. Otherwise each owned SKU is listed, and a positive checksum
     * adds Trial. For example, checksum 5 with only the equalizer bought gives "License:
     * [Equalizer] Trial", and checksum -1 with nothing bought gives "License:None".
     */
    private void updateLicenseInfo() {
        TextView licenseInfo = (TextView) findViewById(R.id.licenseInfo);
        String lictext = "";
        if (mApp.checksum == 0)
            lictext += "Full License";
        else {
            if (mApp.HAS_SKU_CAST)
                lictext += " [Cast] ";
            if (mApp.HAS_SKU_ALBUM)
                lictext += " [Edit Tools] ";
            if (mApp.HAS_SKU_EQUALIZER)
                lictext += " [Equalizer] ";
            if (mApp.checksum > 0)
                lictext += "Trial";
            if (TextUtils.isEmpty(lictext))
                lictext = "None";
        }
        licenseInfo.setText("License:" + lictext);
    }

    /**
     * The title is cleared before the toolbar becomes the action bar, so the activity label isn't
     * drawn on it.
     */
    private void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

    }

    /**
     * CONNECTING counts too, so callers treat a session that is still being set up as a cast
     * target.
     */
    public boolean isConnectedToCast() {
        return mCastContext != null
                && (mCastContext.getCastState() == CastState.CONNECTED
                || mCastContext.getCastState() == CastState.CONNECTING);
    }
    /**
     * One floating button ends whichever of grid edit or rapid move is active, hides itself and
     * puts the grid back to NORMAL. During creation it restores the button for a mode that
     * survived on the application. For example, an activity recreated by a theme change while in
     * RAPIDMOVE runs rapidMoveMode(true) again and shows its dialog.
     */
    private void setupFloatingButton() {
        mButtonFloat = (ButtonFloat) findViewById(R.id.buttonFloat);
        mButtonFloat.setBackgroundColor(getAccentColor());
        mButtonFloat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mButtonFloat.setVisibility(View.GONE);
                // Edit mode is closed in the grid fragment first, so the fragment can finish its
                // own state before the mode flag is reset below.
                if (mApp.mGridMode == MuzigridApplication.GridMode.EDIT) {
                    GridTabFragment fragment = getCurrentGridTabFragment();
                    if (fragment != null)
                        fragment.doneEditingGrid();
                    onGridEditDone();
                }
                else if (mApp.mGridMode == MuzigridApplication.GridMode.RAPIDMOVE) {
                    onRapidMoveDone();
                }
                mApp.mGridMode = MuzigridApplication.GridMode.NORMAL;

            }
        });
        if (mApp.mGridMode == MuzigridApplication.GridMode.EDIT)
            showCancelButton();
        else if (mApp.mGridMode == MuzigridApplication.GridMode.RAPIDMOVE) {
            rapidMoveMode(true);
        }
    }

    /**
     * The same button doubles as the close control for edit and rapid move modes, so it always
     * shows the close icon when visible.
     */
    private void showCancelButton() {
        mButtonFloat.setVisibility(View.VISIBLE);
        mButtonFloat.setDrawableIcon(getMyDrawable(R.drawable.close));
    }

    /**
     * Called on the Timer's thread. It only hands the tick to the UI thread.
     */
    private void loadingTimerMethod() {
        runOnUiThread(loadingTimerTick);
    }

    /**
     * resolveRefs true follows references, so data holds the final value. An attribute the theme
     * does not define leaves data at 0.
     */
    @ColorInt
    public int getThemeColor(@AttrRes int attributeColor) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attributeColor, value, true);
        return value.data;
    }

    /**
     * Ends the loading phase. It can be reached from the timer tick, the media-loaded broadcast
     * and the screen-on broadcast, so repeats are expected. For example, if the broadcast arrives
     * first it sets RETREIVED, and the next timer tick calls this again with alreadyRetrieved
     * true, which skips the tab reload, and then cancels the timer.
     */
    private void processMediaLoaded() {
        Log.e("---MainActivity", "****Process Media Loaded");
        boolean alreadyRetrieved = false;
        if (mApp.mRetrievingStatus == MuzigridApplication.RetrievingStatus.RETREIVED)
            alreadyRetrieved = true;
        mApp.mRetrievingStatus = MuzigridApplication.RetrievingStatus.RETREIVED;
        // With a non-default theme the activity restarts through changeTheme(int) instead of
        // revealing the main UI. The new instance sees RETREIVED in onCreate and skips the splash
        // and loading timer. The rest of this method still runs on the finishing instance.
        if (mApp.getThemeSelection() != 0)
            changeTheme(mApp.getThemeSelection());
        else {
            findViewById(R.id.splash).setVisibility(View.GONE);
            findViewById(R.id.mainui).setVisibility(View.VISIBLE);
            dismissProgressBar();
        }
        // No playlists means no media was found. Only a toast is shown, and the slider and license
        // text keep what onCreate set.
        if (mApp.getPlayLists().size() == 0) {
            Toast.makeText(getApplicationContext(), "There are no media files found on your SD card. Please load some music and try again.", Toast.LENGTH_LONG).show();
        } else {
            // The tab reload and clipboard refresh run only on the first completion, so a repeat
            // call doesn't reload the current tab again.
            if (!alreadyRetrieved) {
                refresh();
                refreshClipBoard();
                MuzigridTab tab = getCurrentTab();
                if (tab != null)
                    tab.loadAll();
            }

            // Re-applies the stored crossfade value and the license text now that loading has
            // finished; onCreate set both once already.
            Slider crossfadeSlider = (Slider) findViewById(R.id.crossfade_slider);
            crossfadeSlider.setValue(mApp.getCrossFade());
            updateLicenseInfo();
        }
    }

    /**
     * Collects playlists that have items, an icon value below 3 and no entry in either
     * playListIcons or noIconPlayLists. Their icons are built on a background thread, and the grid
     * tab is then refreshed on the UI thread. Memory is checked per playlist, so during a
     * low-memory spell those playlists are skipped for a later call and each skip shows a toast.
     */
    private void loadPlayListIcons() {// load icons that are missing
        // first identify which playlist icons are missing
        // check if the playlist icon collection already has an icon
        ArrayList<MuzigridApplication.PlayList> iconsNeeded = new ArrayList<MuzigridApplication.PlayList>();
        for (MuzigridApplication.PlayList playList : mApp.getPlayLists()) {
            if (playList.getIcon() < 3 && playList.getCount() > 0) {
                if (!mApp.playListIcons.contains(playList) && !mApp.noIconPlayLists.contains(playList))
                    iconsNeeded.add(playList);
            }
        }
        // The playlists travel as an Object[] and are cast back one by one. An empty array still
        // runs the task and refreshes the grid.
        new AsyncTask<Object[], Void, Boolean>(){
            private Object[] list;
            @Override
            protected Boolean doInBackground(Object[]... params) {
                list = params[0];
                for(Object o: list) {
                    if (isMemoryAvailable())
                        mApp.prepareIconFromItems((MuzigridApplication.PlayList)o);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                GridTabFragment tab = getCurrentGridTabFragment();
                if (tab != null)
                    tab.refresh();
            }
        }.execute(iconsNeeded.toArray());
    }

    /**
     * Each edit re-filters the songs list, but only while the field is visible. When search is
     * switched off the field is hidden before its text is cleared, so that clearing does not
     * trigger a refresh.
     */
    private void setupSearch() {
        searchText = (MultiAutoCompleteTextView) findViewById(R.id.searchtext);
        gridTitle = (TextView) findViewById(R.id.gridtitle);
        searchButton = (ToggleButton) findViewById(R.id.searchbutton);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (searchText.getVisibility() == View.VISIBLE) {
                    ListTabFragment listtab = getCurrentListTabFragment();
                    if (listtab != null)
                        listtab.refreshShowList();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableSearch(searchButton.isChecked());
            }
        });
    }

    /**
     * Turning search on marks the list content as SEARCH, closes an open drawer and switches to
     * the songs list. Turning it off restores ALL and refreshes the list only when it is the
     * current tab (index 2, the third tab added in setupTabs).
     */
    public void enableSearch(boolean isEnabled) {
        if (isEnabled) {
            mApp.mListContentType = MuzigridApplication.ListContent.SEARCH;
            if (isDrawerOpen)
                mDrawerLayout.closeDrawers();
            // Switching tabs fires onTabChanged. Because the new tag is "list", that listener
            // leaves search on.
            mTabHost.setCurrentTabByTag("list");
            gridTitle.setVisibility(View.GONE);
            searchText.setVisibility(View.VISIBLE);
            searchText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard right away for the focused field. HIDE_IMPLICIT_ONLY
            // applies only if the keyboard is already showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            setSearchMetadata();
        } else {
            searchText.setVisibility(View.GONE);
            gridTitle.setVisibility(View.VISIBLE);
            searchText.clearFocus();
            // The field is already hidden at this point, so the text watcher ignores this clear
            // and no refresh happens before the content type is reset.
            searchText.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            //hide virtual keyboard
            mApp.mListContentType = MuzigridApplication.ListContent.ALL;
            // When the list tab is not current, it reloads with ALL whenever it is shown next, so
            // no refresh is needed now.
            if (mTabHost.getCurrentTab() == 2) {
                ListTabFragment listtab = getCurrentListTabFragment();
                if (listtab != null)
                    listtab.refreshShowList();
            }
        }
    }

    /**
     * TabHost does not fire a change when the selected tab is chosen again. So when the list is
     * already current it is refreshed directly; otherwise selecting the tab is left to show the
     * new content.
     */
    public void showListView() {
        if (mTabHost.getCurrentTab() != 2)
            mTabHost.setCurrentTabByTag("list");
        else {
            ListTabFragment listtab = getCurrentListTabFragment();
            if (listtab != null)
                listtab.refreshShowList();
        }
    }

    /**
     * Splits the trimmed query on commas, matching the comma tokenizer used for suggestions. The
     * parts themselves are not trimmed, so "rock, jazz" gives "rock" and " jazz". An empty or
     * blank field gives null rather than an empty array.
     */
    public String[] getSearchParameters() {
        MultiAutoCompleteTextView t = (MultiAutoCompleteTextView) findViewById(R.id.searchtext);
        String st = t.getText().toString().trim();
        if (st.length() > 0) {
            return st.split(",");
        } else
            return null;
    }

    /**
     * Suggestions come from the application's search token set. When that set is null or empty,
     * any adapter set earlier stays in place.
     */
    private void setSearchMetadata() {
        MultiAutoCompleteTextView t = (MultiAutoCompleteTextView) findViewById(R.id.searchtext);
        Set<String> tokens = mApp.mSearchTokens;
        if (tokens != null && tokens.size() > 0) {
            String[] tokenArray = new String[tokens.size()];
            tokens.toArray(tokenArray);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, tokenArray);
            t.setAdapter(adapter);
            t.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }
    }

    /**
     * The clipboard badge can only be dragged in the playlists tab (index 1), and the tab host
     * receives the drop. A drop within 120 px of the start on both axes counts as a tap and opens
     * the clipboard in the songs list; a farther drop goes to the grid fragment with its
     * coordinates. For example, start (300, 500) and drop (350, 580) differ by 50 and 80, so the
     * list opens, while a drop at (300, 700) differs by 200 and goes to the grid.
     */
    private void setupClipboard() {
        clipboard = (RelativeLayout) findViewById(R.id.clipboard);

        mTabHost.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        dragX = (int) event.getX();
                        dragY = (int) event.getY();
                        break;

                    case DragEvent.ACTION_DROP:
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Strict less-than on both axes: a difference of exactly 120 on either
                        // axis already counts as a move.
                        if (Math.abs(dragX - x) < 120 && Math.abs(dragY - y) < 120) {
                            //show the paste buffer
                            mApp.mListContentPlayList = mApp.clipboard;
                            mApp.mListContentType = MuzigridApplication.ListContent.PLAYLIST;
                            showListView();
                            // startDrag hid the badge. refreshClipBoard shows it again only if the
                            // clipboard still holds items, which it may not after a paste.
                            refreshClipBoard();
                        } else {
                            GridTabFragment fragment = getCurrentGridTabFragment();
                            if (fragment != null)
                                fragment.clipboardDrop(x, y);
                            refreshClipBoard();
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
        clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show the paste buffer
                mApp.mListContentPlayList = mApp.clipboard;
                mApp.mListContentType = MuzigridApplication.ListContent.PLAYLIST;
                showListView();
            }
        });
        // On ACTION_DOWN in the playlists tab the touch is consumed and a drag starts, with the
        // badge as local state and hidden until the drop. In other tabs a hint is shown and false
        // is returned, so the view's own handling still delivers the tap to the click listener
        // above.
        clipboard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consumed = true;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mTabHost.getCurrentTab() == 1) {
                        // An empty plain-text ClipData is enough, because the drop handler reads
                        // only the coordinates.
                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(clipboard);
                        clipboard.startDrag(data, shadowBuilder, clipboard, 0);
                        clipboard.setVisibility(View.INVISIBLE);
                        return consumed;
                    } else {
                        Toast.makeText(getApplicationContext(), "To paste items into a playlist, switch to Playlists Tab, and drop it on a playlist.", Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });
        // Sets the badge's first visibility and count from whatever the application's clipboard
        // already holds.
        refreshClipBoard();
    }
    
    /**
     * isDrawerOpen and the button image follow the toggle's callbacks, so they stay correct when
     * the drawer is swiped open or shut instead of using the button.
     */
    private void setupDrawer() {
        mDrawerButton = (ImageButton) findViewById(R.id.draw);
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null /* nav drawer icon to replace 'Up' caret */, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mDrawerButton.setImageResource(R.drawable.draw);
                isDrawerOpen = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerButton.setImageResource(R.drawable.drawback);
                isDrawerOpen = true;
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDrawerOpen) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * Restarts the activity so onCreate applies the stored theme through changeTheme(). Callers
     * store their choice with setThemeSelection before calling this. Pending changes are flagged
     * for saving first, since this instance is finishing.
     */
    private void changeTheme(int theme) {
        mApp.setSaveRequired();
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task, so the restart
        // doesn't stack a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void setupDrawerActions() {
        // The six colour entries store selections 0 to 5, which line up with the cases in
        // changeTheme().
        findViewById(R.id.purple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mApp.setThemeSelection(0);
                changeTheme(0);
            }
        });
        findViewById(R.id.blue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mApp.setThemeSelection(1);
                changeTheme(1);
            }
        });
        findViewById(R.id.orange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mApp.setThemeSelection(2);
                changeTheme(2);
            }
        });
        findViewById(R.id.pink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mApp.setThemeSelection(3);
                changeTheme(3);
            }
        });
        findViewById(R.id.green).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mApp.setThemeSelection(4);
                changeTheme(4);
            }
        });
        findViewById(R.id.red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mApp.setThemeSelection(5);
                changeTheme(5);
            }
        });
        findViewById(R.id.equalizer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                equalizer = new Equalizer(MainActivity.this);
                equalizer.showEqualizer();
            }
        });
        rapidmovebutton = (ToggleButton) findViewById(R.id.rapidmove);
        rapidmovebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isRapidMoveOn = rapidmovebutton.isChecked();
                // Rapid move needs a current song, so it only starts when playing or paused;
                // otherwise the toggle and the flag are cleared again and a notice is shown.
                if (isRapidMoveOn && (mApp.getPlayerStatus() == MusicService.State.Playing || mApp.getPlayerStatus() == MusicService.State.Paused)) {
                    mDrawerLayout.closeDrawers();
                    rapidMoveMode(rapidmovebutton.isChecked());
                }
                else if(!isRapidMoveOn) {
                    mDrawerLayout.closeDrawers();
                    rapidMoveMode(rapidmovebutton.isChecked());
                } else {
                    rapidmovebutton.setChecked(false);
                    isRapidMoveOn = false;
                    Dialog d = new Dialog(MainActivity.this, "RapidMove", "RapidMove requires music to be playing. Play a few play lists and try again.");
                    d.show();
                }
            }
        });
        // Stop goes to the service as an intent. The controls change only when the service
        // broadcasts its new state.
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.STOP");
            }
        });
        findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                getCurrentTab().shuffle();
            }
        });
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                performScan();
            }
        });
        // Each tap moves the repeat mode one step (NONE, ONE, All, back to NONE) and redraws this
        // icon, then calls the track tab's own setContinuousPlay with false.
        findViewById(R.id.repeat_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setContinuousPlay(true);
                SongTabFragment fragment = getCurrentSongTabFragment();
                if (fragment != null)
                    fragment.setContinuousPlay(false);
            }
        });
        // Called with false only to draw the icon for the stored repeat mode, without changing it.
        setContinuousPlay(false);
        View rate = findViewById(R.id.rate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                goToGooglePlay();
            }
        });
        View cleanup = findViewById(R.id.cleanup);
        cleanup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                CleanupTags editor = new CleanupTags(MainActivity.this);
                editor.showCleanupTags();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                save();
            }
        });
        // Saves if needed, asks the service to stop, then kills the process after three seconds.
        // The delay lets the STOP intent reach the service before the process ends.
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                mApp.saveIfRequired();
                invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.STOP");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        performExit();
                    }
                }, 3000);
            }
        });
        // The PLAY action is sent 300 ms after the tap. It plays whatever the application has set
        // up for play.
        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAY");
                    }
                }, 300);
            }
        });

        // Range 0 to 12. Each change is stored and flagged for the auto-save timer rather than
        // written at once.
        Slider crossfadeSlider = (Slider) findViewById(R.id.crossfade_slider);
        crossfadeSlider.setMax(12);
        crossfadeSlider.setValue(mApp.getCrossFade());
        crossfadeSlider.setOnValueChangedListener(new Slider.OnValueChangedListener(){
            @Override
            public void onValueChanged(int i) {
                mApp.setCrossFade(i);
                mApp.setSaveRequired();
            }
        });
    }

    /**
     * Any menu item first switches to the folder tab, then relabels it and sets the playlist
     * display mode. The label is always looked up under "FOLDERS", its creation key, even after it
     * reads "ALBUMS". Returning false leaves the click marked as not consumed.
     */
    private void setupPopupMenu() {
        findViewById(R.id.mainmenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
                popupMenu.getMenuInflater().inflate(R.menu.main,
                        popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switchTab("folder");
                        switch(item.getItemId()) {
                            case R.id.folders:
                                changeTabName("FOLDERS", "FOLDERS");
                                mApp.setPlaylistDisplayMode(MuzigridApplication.PlaylistDisplayMode.FOLDERS);
                                break;
                            case R.id.albums:
                                changeTabName("FOLDERS", "ALBUMS");
                                mApp.setPlaylistDisplayMode(MuzigridApplication.PlaylistDisplayMode.ALBUMS);
                                break;
                            case R.id.artists:
                                changeTabName("FOLDERS", "ARTISTS");
                                mApp.setPlaylistDisplayMode(MuzigridApplication.PlaylistDisplayMode.ARTISTS);
                                break;
                            case R.id.composers:
                                changeTabName("FOLDERS", "COMPOSER");
                                mApp.setPlaylistDisplayMode(MuzigridApplication.PlaylistDisplayMode.COMPOSERS);
                                break;
                            case R.id.years:
                                changeTabName("FOLDERS", "YEARS");
                                mApp.setPlaylistDisplayMode(MuzigridApplication.PlaylistDisplayMode.YEARS);
                                break;
                        }
                        // Refreshes the folder fragment only if it exists; a freshly shown tab
                        // builds its list with the new mode anyway.
                        FolderTabFragment ft = getCurrentFolderTabFragment();
                        if (ft != null)
                            ft.refreshShowList();
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    public void setGridTabFragmentTag(String tag) {
        this.mGridTabFragmentTag = tag;
    }

    public void setListTabFragmentTag(String tag) {
        this.mListTabFragmentTag = tag;
    }

    public void setFolderTabFragmentTag(String tag) {
        this.mFolderTabFragmentTag = tag;
    }

    public void setSongTabFragmentTag(String tag) {
        this.mSongTabFragmentTag = tag;
    }

    /**
     * Each label is stored in tabLabels under the text it was created with. changeTabName looks
     * labels up by that original text, which stays valid after the visible label changes.
     */
    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        tv.setTextSize(13f);
        tabLabels.put(text, tv);
        return view;
    }

    /**
     * The key must be one of the texts passed to createTabView; any other key finds no label.
     */
    public void changeTabName(String tab, String name) {
        TextView tabLabel = tabLabels.get(tab);
        tabLabel.setText(name);
    }

    /**
     * Tab order fixes the indices used elsewhere: 0 folder, 1 grid, 2 list, 3 song. getCurrentTab,
     * enableSearch, setupClipboard and setPlayStatus all rely on these numbers.
     */
    private void setupTabs() {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);
        mTabHost.addTab(mTabHost.newTabSpec("folder").setIndicator(
                createTabView(mTabHost.getContext(), "FOLDERS")),
                FolderTabFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("grid").setIndicator(
                createTabView(mTabHost.getContext(), "PLAYLISTS")),
                GridTabFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("list").setIndicator(
                createTabView(mTabHost.getContext(), "SONGS")),
                ListTabFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("song").setIndicator(
                createTabView(mTabHost.getContext(), "TRACK")),
                SongTabFragment.class, null);
        // The folder tab starts with the name of the stored display mode rather than the fixed
        // "FOLDERS" text.
        changeTabName("FOLDERS", mApp.getPlaylistDisplayMode().toString());
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                currentTab = mTabHost.getCurrentTab();
                // The tab host commits the new tab's fragment first; run it so a tab shown for
                // the first time is found below too.
                getSupportFragmentManager().executePendingTransactions();
                // Every existing fragment is told whether it is the one now shown, so hidden tabs
                // can stop reacting.
                GridTabFragment fragment = getCurrentGridTabFragment();
                if (fragment != null)
                    fragment.setShown(s.equals("grid"));
                SongTabFragment songFragment = getCurrentSongTabFragment();
                if (songFragment != null) {
                    songFragment.setShown(s.equals("song"));
                }
                ListTabFragment listFragment = getCurrentListTabFragment();
                if (listFragment != null)
                    listFragment.setShown(s.equals("list"));
                FolderTabFragment folderFragment = getCurrentFolderTabFragment();
                if (folderFragment != null)
                    folderFragment.setShown(s.equals("folder"));
                // Leaving the songs list while search is on turns search off, so the query does
                // not stay active on a hidden list.
                if (!s.equals("list") && searchButton.isChecked()) {
                    searchButton.setChecked(false);
                    enableSearch(false);
                }
            }
        });
    }

    /**
     * Slides a view in from one parent width to the right over 240 ms with an accelerating curve.
     */
    public Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(240);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Exit counterpart of inFromRightAnimation: moves a view one parent width to the left over the
     * same 240 ms.
     */
    public Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outtoLeft.setDuration(240);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    public void switchTab(String tab) {
        mTabHost.setCurrentTabByTag(tab);
    }

    /**
     * Each lookup casts whatever fragment holds the registered tag and returns null when none
     * does. Callers must check for null.
     */
    private GridTabFragment getCurrentGridTabFragment() {
        return (GridTabFragment) getSupportFragmentManager().findFragmentByTag(this.mGridTabFragmentTag);
    }

    private ListTabFragment getCurrentListTabFragment() {
        return (ListTabFragment) getSupportFragmentManager().findFragmentByTag(this.mListTabFragmentTag);
    }

    private SongTabFragment getCurrentSongTabFragment() {
        return (SongTabFragment) getSupportFragmentManager().findFragmentByTag(this.mSongTabFragmentTag);
    }

    private FolderTabFragment getCurrentFolderTabFragment() {
        return (FolderTabFragment) getSupportFragmentManager().findFragmentByTag(this.mFolderTabFragmentTag);
    }

    /**
     * Redraws everything tied to playback from the application's player status: the title, the
     * play/pause icon and each tab fragment that exists. It runs on every service broadcast and
     * once in setupPlayButtons.
     */
    private void setPlayStatus() {
        boolean isPlaying = false;
        if (mApp.getPlayerStatus() == MusicService.State.Playing)
            isPlaying = true;
        // If playback was just started by startPlay, the flag is consumed. When the grid is in
        // NORMAL mode and the songs list is not showing, the track tab opens after 600 ms, but
        // only if the player is playing or paused by then.
        if (playClickedJustNow) {
            playClickedJustNow = false;
            //once playing from grid, do not automatically switch over to Play tab unless the grid is closed
            if (mApp.mGridMode == MuzigridApplication.GridMode.NORMAL && mTabHost.getCurrentTab() != 2) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (mApp.getPlayerStatus() == MusicService.State.Playing || mApp.getPlayerStatus() == MusicService.State.Paused)
                            mTabHost.setCurrentTabByTag("song");
                    }
                }, 600);
            }
        }
        MusicRetriever.Item item = mApp.getCurrentPlayItem();
        // The title shows only while playing; paused or stopped leaves it blank.
        if (isPlaying && item != null) {
            gridTitle.setText(item.getTitle());
        } else {
            gridTitle.setText("");
        }
        int playIcon = isPlaying ? R.drawable.pause : R.drawable.play;
        mPlayButton.setDrawableIcon(getMyDrawable(playIcon));
        ListTabFragment listTabFragment = getCurrentListTabFragment();
        if (listTabFragment != null)
            listTabFragment.refreshPlayStatus();
        GridTabFragment gridTabFragment = getCurrentGridTabFragment();
        if (gridTabFragment != null)
            gridTabFragment.refreshPlayStatus();
        SongTabFragment songTabFragment = getCurrentSongTabFragment();
        if (songTabFragment != null)
            songTabFragment.refreshPlayStatus();
        FolderTabFragment folderTabFragment = getCurrentFolderTabFragment();
        if (folderTabFragment != null)
            folderTabFragment.refreshPlayStatus();
    }

    /**
     * setPlayStatus runs before the click listeners are attached, so the icon matches the service
     * state as soon as the screen appears.
     */
    private void setupPlayButtons() {
        mPlayButton = (ButtonFloat) findViewById(R.id.play);
        mSkipButton = (ButtonFloat) findViewById(R.id.ff);
        mRewindButton = (ButtonFloat) findViewById(R.id.rew);
        mPlayButton.setBackgroundColor(getAccentColor());
        mSkipButton.setBackgroundColor(getPrimaryDarkColor());
        mRewindButton.setBackgroundColor(getPrimaryDarkColor());

        setPlayStatus();

        mPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Playing toggles to PAUSE and Paused to RESUME. Any other state hands the start
                // to the current tab, which chooses what to play.
                if (mApp != null) {
                    if (mApp.getPlayerStatus() == MusicService.State.Playing)
                        invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.PAUSE");
                    else if (mApp.getPlayerStatus() == MusicService.State.Paused)
                        invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.RESUME");
                    else {
                        //device is first starting to play
                        if (getCurrentTab() != null) {
                            getCurrentTab().play();
                        }
                    }
                }
            }
        });
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
            }
        });
        mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.REWIND");
            }
        });
    }

    /**
     * Maps the selected tab index to the tag its fragment registered and returns that fragment as
     * a MuzigridTab. The result is null when no fragment with that tag exists yet; any exception
     * from the lookup or the cast is also turned into null.
     */
    private MuzigridTab getCurrentTab() {
        MuzigridTab tab=null;
        try {
            String tagName="";
            switch (mTabHost.getCurrentTab()) {
                case 0:
                    tagName=mFolderTabFragmentTag;
                    break;
                case 1:
                    tagName=mGridTabFragmentTag;
                    break;
                case 2:
                    tagName=mListTabFragmentTag;
                    break;
                case 3:
                    tagName=mSongTabFragmentTag;
                    break;
            }

            tab= (MuzigridTab) getSupportFragmentManager().findFragmentByTag(tagName);
        } catch(Exception e) {
            // just a defensive measure
        }
        return tab;
    }

    /**
     * Adds the cast menu and wires its media-route button. If that fails, mediaRouteMenuItem stays
     * null, and showIntroductoryOverlay checks for that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.castmenu, menu);
        try {
            mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(
                getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error initiating Chromecast: Check Google Play Services",
                Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }


    /**
     * Open dialogs are recorded as flags on the application, which outlives this activity, instead
     * of in outState. Of these flags, this class reads only the equalizer one, in
     * onServiceConnected.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (iconMaker != null && iconMaker.isShowing()) {
            mApp.mShowIconDialog = true;
        }
        if (equalizer != null && equalizer.isShowing()) {
            mApp.mShowEqualizerDialog = true;
        }
        if (tagEditor != null && tagEditor.isShowing()) {
            mApp.mShowTagEditorDialog = true;
        }
        if (cleanupTags != null && cleanupTags.isShowing()) {
            mApp.mShowCleanupTagsDialog = true;
        }
    }

    private void dismissAlert() {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    public void cleanupIconMaker() {
        iconMaker = null;
    }

    /**
     * Dismisses every dialog this activity may own, then stops the timers, then disposes of the
     * billing helper. autoSaveTimer is not null here, because onCreate always creates it.
     */
    @Override
    public void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (equalizer != null) equalizer.dismissDialog();
        if (tagEditor != null) tagEditor.dismissDialog();
        if (cleanupTags != null) cleanupTags.dismissDialog();
        if (iconMaker != null) iconMaker.dismissDialog();
        if (palette != null) palette.dismissDialog();
        dismissProgressBar();
        // The timers end with the activity; a new instance starts its own.
        if (loadingTimer != null) loadingTimer.cancel();
        autoSaveTimer.cancel();
        super.onDestroy();
        // Failures while disposing of the billing helper are ignored, so teardown always
        // completes.
        try {
            if (mHelper != null) {
                mHelper.dispose();
            }
            mHelper = null;
        } catch (Exception e) {
            //do nothing
        }
    }

    private void performExit() {
        // Ends this app's process at once, without further lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /**
     * Saves any pending change every two minutes, starting at once, on a timer thread that ends
     * in onDestroy.
     */
    private void setupAutoSave() {
        autoSaveTimer = new Timer();
        autoSaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread, not the UI thread.
                mApp.saveIfRequired();
            }
        }, 0, 120000);
    }

    /**
     * saveSongList runs on the calling thread, between showing and dismissing the progress dialog,
     * and the toast follows only after it returns.
     */
    void save() {
        showProgressBar("Please wait while saving...");
        mApp.saveSongList();
        dismissProgressBar();
        Toast.makeText(getApplicationContext(), "Saving Completed!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Entry point for other screens: ticks the drawer's rapid-move toggle so it matches, then
     * enters the mode.
     */
    public void rapidMoveMode() {
        rapidmovebutton.setChecked(true);
        rapidMoveMode(true);
    }

    /**
     * Entering replaces any open alert with instructions, turns on copy mode, moves to the grid
     * tab, sets auto-jump to 60, shows the close button and marks the grid RAPIDMOVE. Leaving sets
     * auto-jump to 0, hides the button and returns the grid to NORMAL. The drawer toggle is not
     * changed here; rapidMoveMode() and onRapidMoveDone keep it in step.
     */
    public void rapidMoveMode(boolean checked) {
        isRapidMoveOn = checked;
        if (checked) {
            dismissAlert();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle("Rapid Move Mode")
                    .setMessage(checked ? "To add currently playing item to a playlist, click on the target playlist. To exit Rapid Move Mode, click on the close button." : "Exited from Rapid Move Mode")
                    .setIcon(R.drawable.pl)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //just close the dialog
                            dialog.cancel();
                        }
                    });
            mApp.isCopyItems = true;
            alertDialog = alertDialogBuilder.show();
            mTabHost.setCurrentTabByTag("grid");
            mApp.setAutoJump(60);
        } else
            mApp.setAutoJump(0);

        if (checked) {
            showCancelButton();
            mApp.mGridMode = MuzigridApplication.GridMode.RAPIDMOVE;
        }
        else {
            mButtonFloat.setVisibility(View.GONE);
            mApp.mGridMode = MuzigridApplication.GridMode.NORMAL;
        }
    }

    /**
     * If a dialog is already showing, it keeps its old message and the new one is dropped. The
     * translucent, title-less style stretched to full screen lets the message sit over the UI.
     */
    private void showProgressBar(String message) {
        if (progress == null || !progress.isShowing()) {
            progress = new ProgressDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            progress.setMessage(message);
            progress.show();
        }
    }

    private void dismissProgressBar() {
        if (progress!=null && progress.isShowing()) {
            progress.dismiss();
            progress=null;
        }
    }

    /**
     * Two lists act as the checkbox states, since the anonymous listeners can only capture final
     * locals; a non-empty list means checked. On OK the erase and the marking for deletion run on
     * the application first, then the progress dialog appears and SCAN is sent. The progress
     * dialog stays until processMediaLoaded or onDestroy dismisses it.
     */
    private void performScan() {
        View checkBoxView = View.inflate(this, R.layout.options, null);
        final ArrayList eraseOptions=new ArrayList();
        final CheckBox eraseCheckBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        eraseCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if (eraseCheckBox.isChecked()) eraseOptions.add(1);
                else eraseOptions.clear();
            }
        });
        eraseCheckBox.setText("Erase currently saved configuration and start fresh.");

        final ArrayList deleteOptions=new ArrayList();
        final CheckBox deleteCheckBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox1);
        deleteCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (deleteCheckBox.isChecked()) deleteOptions.add(1);
                else deleteOptions.clear();
            }
        });
        deleteCheckBox.setText("Delete entries no longer on storage.");
        dismissAlert();
        // Not cancelable by Back or an outside tap, so the dialog closes only through OK or
        // Cancel.
        alertDialog= new AlertDialog.Builder(this)
        .setTitle("Scan Storage")
        .setMessage("Searches storage for new media files and adds them to the grid.")
        .setView(checkBoxView)
        .setCancelable(false)
        .setIcon(R.drawable.scan)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //first determine what user wants to perform
                if (eraseOptions.size() > 0) {
                    mApp.eraseConfiguration();
                    eraseOptions.clear();
                }
                if (deleteOptions.size() > 0) {
                    mApp.markAllForDeletion();
                    deleteOptions.clear();
                }

                showProgressBar("Please wait while scanning for new media files...");
                invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SCAN");
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //just close the dialog
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Compares this package's signature with the unlocker package's; a match counts as licensed.
     * Either notice clears mShowNotice, so later calls show nothing until that flag is set again.
     */
    private void checkLicense()
    {
        PackageManager pkgMgr = mApp.getPackageManager();
        int sigMatch = pkgMgr.checkSignatures(mApp.getPackageName(), "com.muzigrid.muzigrid_unlocker");
        boolean mLicenseEnabled = (sigMatch == PackageManager.SIGNATURE_MATCH);
        if (mLicenseEnabled && mApp.mShowNotice) {
            mApp.mShowNotice = false;
            Toast.makeText(getApplicationContext(), "License Enabled. Enjoy full features of Muzigrid!", Toast.LENGTH_SHORT).show();
        } else if (mApp.mShowNotice) {
            mApp.mShowNotice = false;
            Toast.makeText(getApplicationContext(), "Please purchase Muzigrid-Unlocker and install to unlock features that get disabled at the end of evaluation period", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is shown when the application has no help text for the id. The checkbox writes
     * through resetHelp on every click, so unticking it again before OK undoes the choice.
     */
    private void showHelp(final int id) {
        String helpText = mApp.getHelp(id);
        String helpTitle = mApp.getHelpTitle(id);
        if (helpText != null && helpText.length() != 0) {
            dismissAlert();
            alertDialog = new AppCompatDialog(this);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.alert);
            alertDialog.setCancelable(true);

            TextView title = (TextView) alertDialog.findViewById(R.id.title);
            title.setText(helpTitle);
            TextView message = (TextView) alertDialog.findViewById(R.id.message);
            message.setText(helpText);

            final CheckBox checkBox = (CheckBox) alertDialog.findViewById(R.id.dontShow);
            checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mApp.resetHelp(id, checkBox.isChecked());
                }
            });
            Button ok = (Button) alertDialog.findViewById(R.id.bmessageDialogYes);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Sends the action through startService rather than the bound instance. This works before
     * onServiceConnected has run and starts the service if it isn't running.
     */
    public void invokeMusicService(String action) {
        Intent intent = new Intent(mApp, MusicService.class);
        intent.setAction(action);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MusicService.class);
        // Binds through the application context, so the unbind in onStop has to use the same
        // context.
        mBound = getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mBound is set once the bind has been made, even if the connection callback has not run
        // yet; unbinding a connection that was never bound would throw.
        if (mBound) {
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        // Undoes the registrations made in onResume. An exception while unregistering is ignored.
        try {
            unregisterReceiver(mediaLoadedReceiver);
            unregisterReceiver(playReceiver);
            unregisterReceiver(stopReceiver);
            unregisterReceiver(pauseReceiver);
            unregisterReceiver(screenOnReceiver);
        } catch(Exception e) {
            //do nothing
        }
    }

    /**
     * The two-argument getDrawable exists from API 21 and resolves theme attributes used inside
     * the drawable. Older versions fall back to the call without a theme.
     */
    public Drawable getMyDrawable(int resource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getDrawable(resource, getTheme());
        } else {
            return getResources().getDrawable(resource);
        }
    }

    @Override
    protected void onResume() {
        // The cast listener is added here and removed in onPause, so it is active only while the
        // activity is in the foreground.
        if (mCastContext != null && mCastStateListener != null)
            mCastContext.addCastStateListener(mCastStateListener);
        super.onResume();
        // Registered on every resume and removed in onStop, so broadcasts sent while the activity
        // is stopped are not received; onStart's rebinding and the screen-on receiver cover the
        // catch-up.
        registerReceiver(mediaLoadedReceiver,
                new IntentFilter("com.pelnotra.audioplayer.chromecastaudio.free.action.MEDIA.LOADED"));
        registerReceiver(playReceiver,
                new IntentFilter("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAYING"));
        registerReceiver(stopReceiver,
                new IntentFilter("com.pelnotra.audioplayer.chromecastaudio.free.action.STOPPED"));
        registerReceiver(pauseReceiver,
                new IntentFilter("com.pelnotra.audioplayer.chromecastaudio.free.action.PAUSED"));
        registerReceiver(screenOnReceiver,
                new IntentFilter("com.pelnotra.audioplayer.chromecastaudio.free.action.SCREEN.ON"));
    }

    /**
     * Removes any earlier overlay, then builds the new one in a posted runnable, after the current
     * UI message finishes. setSingleTime asks the Cast library to show it only once. The dismiss
     * listener clears the field so a later call starts fresh.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            MainActivity.this, mediaRouteMenuItem)
                            .setTitleText("Introducing Cast")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                new IntroductoryOverlay.OnOverlayDismissedListener() {
                                    @Override
                                    public void onOverlayDismissed() {
                                        mIntroductoryOverlay = null;
                                    }
                                })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }

    @Override
    public void onPause() {
        if (mCastContext != null && mCastStateListener != null)
            mCastContext.removeCastStateListener(mCastStateListener);
        super.onPause();
    }

    public void onGridPageChanged(int position) {}

    /**
     * Returns null for a position at or past the end of the current queue. The position must not
     * be negative.
     */
    public MusicRetriever.Item getItemAt(int position) {
        MusicRetriever.Item item = null;
        if (position < mApp.getCurrentQueue().size()) {
            item = mApp.getCurrentQueue().get(position);
        }
        return item;
    }

    /**
     * Asks the service to play a single file, identified by its path in the SongPath extra.
     */
    public void playItem(MusicRetriever.Item item) {
        Intent intent = new Intent(mApp, MusicService.class);
        intent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAYTHIS");
        intent.putExtra("SongPath", item.getPath());
        startService(intent);
    }

    /**
     * An empty playlist is ignored. Otherwise it becomes the play target and playback starts
     * through startPlay().
     */
    public void startPlay(final MuzigridApplication.PlayList playList) {
        if (playList.getCount()!=0) {
            mApp.setForPlay(playList);
            startPlay();
        }
    }

    /**
     * Sets the flag that lets the next setPlayStatus jump to the track tab, then sends PLAY.
     */
    public void startPlay() {
        playClickedJustNow = true;
        invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAY");
    }

    /**
     * Lets the grid fragment handle the long press and shows the close button that later ends
     * editing through the floating button's listener.
     */
    public void onLongClickGridItem() {
        GridTabFragment fragment = getCurrentGridTabFragment();
        if (fragment != null) {
            fragment.onLongClickItem();
            showCancelButton();
        }
    }

    public void refresh() {
        MuzigridTab tab = getCurrentTab();
        if (tab != null)
            tab.refresh();
    }

    /**
     * In rapid move the tapped playlist receives the current song, the player skips ahead, and
     * true is returned. Otherwise the playlist starts after 300 ms and false is returned.
     */
    public boolean onClickGridItem(final MuzigridApplication.PlayList playList) {
        if (isRapidMoveOn) {
            //get the current song playing and move it to this playlist.
            mApp.moveCurrentSongToPlaylist(playList);
            invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
            return true;
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startPlay(playList);
                }
            }, 300);
            return false;
        }
    }

    /**
     * Leaves rapid move without the dialog or button handling of rapidMoveMode(false). The
     * floating button's listener, its caller, hides the button and resets the grid mode itself.
     */
    public void onRapidMoveDone() {
        isRapidMoveOn = false;
        rapidmovebutton.setChecked(false);
        mApp.setAutoJump(0);
    }

    public void onGridEditDone() {}

    /**
     * While playing or paused, the item is added to the queue and SKIP is sent. Otherwise the
     * queue is cleared to hold just this item and playback starts from it.
     */
    public void playThis(MusicRetriever.Item item) {
        if (mApp.getPlayerStatus() == MusicService.State.Playing ||
                mApp.getPlayerStatus() == MusicService.State.Paused) {
            mApp.addToQueue(item);
            invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
        } else {
            mApp.clearPlayQueue();
            mApp.addToQueue(item);
            startPlay();
        }

    }


    /**
     * Posts an ongoing notification with the ticker text and the playing icon under id 1. Each
     * call replaces the earlier notification with the same id.
     */
    public void setUpAsForeground(String text) {
        PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification = new Notification();
        mNotification.tickerText = text;
        mNotification.icon = R.drawable.ic_stat_playing;
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(1, mNotification);
    }

    /**
     * With goToNext true the repeat mode advances NONE to ONE to All and back to NONE, and the new
     * mode's icon is drawn; with false only the current mode's icon is drawn. Any mode other than
     * All or ONE counts as NONE. For example, mode ONE with true becomes All and shows the
     * repeatall icon.
     */
    public void setContinuousPlay(boolean goToNext) {
        int resource = R.drawable.repeatnone;
        if (mApp.getRepeatMode() == MuzigridApplication.RepeatMode.All) {
            if (goToNext) {
                resource = R.drawable.repeatnone;
                mApp.setRepeatMode(MuzigridApplication.RepeatMode.NONE);
            } else {
                resource = R.drawable.repeatall;
            }
        } else if (mApp.getRepeatMode() == MuzigridApplication.RepeatMode.ONE) {
            if (goToNext) {
                resource = R.drawable.repeatall;
                mApp.setRepeatMode(MuzigridApplication.RepeatMode.All);
            } else {
                resource = R.drawable.repeat1;
            }
        } else {
            if (goToNext) {
                resource = R.drawable.repeat1;
                mApp.setRepeatMode(MuzigridApplication.RepeatMode.ONE);
            } else {
                resource = R.drawable.repeatnone;
            }
        }
        ((ImageView) findViewById(R.id.repeat_main)).setImageResource(resource);
    }

    /**
     * Hides the badge when the clipboard is empty and otherwise shows how many items it holds.
     */
    public void refreshClipBoard() {
        int count = mApp.clipboard.getCount();
        clipboard.setVisibility(count>0 ? View.VISIBLE : View.GONE);
        TextView clipcount= (TextView) findViewById(R.id.clipcount);
        clipcount.setText(count + "");
    }

    /**
     * Shows the stored lyrics for a song. The accept button is relabelled to fetch lyrics online;
     * it opens the icon maker in Lyrics mode for the same item and closes this dialog.
     */
    public void showLyrics(MusicRetriever.Item item) {
        if (item != null) {
            String lyrics=mApp.getLyrics(item.getPath());
            Dialog d = new Dialog(this, "Lyrics", lyrics);
            d.show();
            // Full-screen size is applied after show(), once the dialog's window exists.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            d.setOnAcceptButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item!=null) {
                        showIconMaker(MuzigridApplication.IconMakerMode.Lyrics, item);
                        d.dismiss();
                    }
                }
            });
            d.getButtonAccept().setText("Get Lyrics Online");
        }
    }

    /**
     * The mode is stored on the application before IconMaker is built. The instance is kept so
     * onSaveInstanceState and onDestroy can reach it.
     */
    public void showIconMaker(MuzigridApplication.IconMakerMode mode, MusicRetriever.Item item) {
        mApp.mIconMakerMode = mode;
        iconMaker = new IconMaker(this, item);
        iconMaker.showIconMaker();
    }

    public void showIconMaker(MuzigridApplication.IconMakerMode mode, MuzigridApplication.PlayList playList) {
        mApp.mIconMakerMode = mode;
        iconMaker = new IconMaker(this, playList);
        iconMaker.showIconMaker();
    }

    /**
     * The palette is kept in a field so onDestroy can dismiss it.
     */
    public void showIconPalette(MuzigridApplication.PlayList playList) {
        palette=new IconPalette(this, playList);
        palette.showIconPalette();
    }

    /**
     * Selects the grid tab first so its fragment exists before the page change is passed to it.
     */
    public void switchToPage(int page) {
        switchTab("grid");
        GridTabFragment fragment = getCurrentGridTabFragment();
        if (fragment != null)
            fragment.switchToPage(page);
    }

    /**
     * Shows the move or copy instructions with a checkbox bound to isCopyItems, moves to the grid
     * tab and sets auto-jump to 60. The target is chosen later by tapping a playlist, and the
     * return value is always -1.
     */
    public int selectPageToMoveTo() {
        dismissAlert();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle("Rapid Move Mode")
                .setMessage("To move or copy the items to a playlist, click on the target playlist.")
                .setIcon(R.drawable.pl)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //just close the dialog
                        dialog.cancel();
                    }
                });
        View checkBoxView = View.inflate(this, R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setChecked(mApp.isCopyItems);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mApp.isCopyItems = checkBox.isChecked();
            }
        });
        checkBox.setText("Copy items instead of moving");
        checkBox.setEnabled(true);
        alertDialogBuilder.setView(checkBoxView);
        alertDialog = alertDialogBuilder.show();
        mTabHost.setCurrentTabByTag("grid");
        mApp.setAutoJump(60);
        return -1;
    }

    public void showRestriction() {
        purchase();
    }

    /**
     * Offers the full unlocker. "Get Unlocker" closes the dialog and opens its store page, and
     * "Not Yet" just closes it.
     */
    public void purchase() {
        dismissAlert();
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(checksumTitle).setCancelable(true)
                .setIcon(R.drawable.rate)
                .setMessage("Thank you for trying Muzigrid. Your trial period is either ended or will end soon." +
                        " Please get unlocker to continue to enjoy full set of features.")
                .setPositiveButton("Get Unlocker", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //just close the dialog
                        dialog.cancel();
                        goToUnlocker();
                    }
                })
                .setNegativeButton("Not Yet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * List entries map by index: 0 to the cast SKU, 1 to the equalizer SKU and 2 to tag edit,
     * lyrics and artwork. Each starts the billing flow for that SKU.
     */
    public void purchaseOld() {
        dismissAlert();
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(checksumTitle).setCancelable(true)
                .setIcon(R.drawable.rate)
                .setItems(new CharSequence[]
                                {"[$0.99] Chromecast", "[$0.99] Equalizer", "[$0.99] Tag Edit, Lyrics & Artwork"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position of the selected item
                                switch (which) {
                                    case 0:
                                        purchaseProduct(SKU_CAST);
                                        break;
                                    case 1:
                                        purchaseProduct(SKU_EQUALIZER);
                                        break;
                                    case 2:
                                        purchaseProduct(SKU_ALBUM);
                                        break;
                                }
                            }
                }).setPositiveButton("Get Full Unlocker", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //just close the dialog
                        dialog.cancel();
                        goToUnlocker();
                    }
                })
                .setNegativeButton("Rate App", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        goToGooglePlay();
                    }
                }).show();
    }

    /**
     * A null or empty title becomes a default title, and an icon of 0 becomes the tick icon.
     */
    public void showGenericMessage(String title, String message, int icon) {
        dismissAlert();
        title = (title == null || title.length() == 0 ? "Muzigrid" : title);
        icon = (icon == 0 ? R.drawable.tick : icon);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setIcon(icon);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog = builder.show();
    }

    /**
     * Opens the unlocker's page in the store app. When nothing handles the market scheme,
     * ActivityNotFoundException falls back to the same page on the store's website.
     */
    private void goToUnlocker() {
        getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.muzigrid.muzigrid_unlocker")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.muzigrid.muzigrid_unlocker")));
        }
    }

    /**
     * Same store-app-then-web fallback as goToUnlocker, for this app's own page.
     */
    private void goToGooglePlay() {
        getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelnotra.audioplayer.chromecastaudio.free")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelnotra.audioplayer.chromecastaudio.free")));
        }
    }

    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Shows a toast when memory is low; it can be called from a background task, so the toast is
     * shown on the UI thread.
     */
    public boolean isMemoryAvailable() {
        ActivityManager.MemoryInfo memoryInfo=getAvailableMemory();
        if (memoryInfo.lowMemory) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "The system is running low in memory. Please try again later.", Toast.LENGTH_LONG).show();
                }
            });
        }
        // True unless the system currently reports low memory.
        return !memoryInfo.lowMemory;
    }
}
