/*
 * Runs an AR camera screen. onCreate checks the request keys and device support, builds the
 * overlay (focus-region corner icons, scan line, toasts, media pad, move-on-screen toolbar) and
 * registers for connectivity and download events, while onResume, onPause and onStop connect,
 * start and stop camera tracking. Recognition, tracking, media, web-view and frame-rate events
 * arrive through the implemented callback interfaces and are posted with runOnUiThread before they
 * touch views, switching between scanning mode (moving scan line, scan tips) and content mode
 * (focus animations, bubble, media pad, toolbar). Status codes from the camera view arrive through
 * a nested Handler that shows toasts, and onDestroy releases the player, the animator and several
 * getInstance singletons.
 */
package com.alibaba.ailabs.ar.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.core.ArStateMachine;
import com.alibaba.ailabs.ar.core.ChladniCode;
import com.alibaba.ailabs.ar.core.QuickResponseCode;
import com.alibaba.ailabs.ar.core.Session;
import com.alibaba.ailabs.ar.download.DownloaderManager;
import com.alibaba.ailabs.ar.media.MediaControl;
import com.alibaba.ailabs.ar.mtop.MtopCommonHelper;
import com.alibaba.ailabs.ar.request.TopCommonHelper;
import com.alibaba.ailabs.ar.result.callback.OnFpsCallback;
import com.alibaba.ailabs.ar.result.callback.OnMediaCallback;
import com.alibaba.ailabs.ar.result.callback.OnRecognizeCallback;
import com.alibaba.ailabs.ar.result.callback.OnWebViewCallback;
import com.alibaba.ailabs.ar.result.track.TrackResult;
import com.alibaba.ailabs.ar.service.ARServiceControl;
import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.ailabs.ar.utils.AssetCopyUtil;
import com.alibaba.ailabs.ar.utils.HttpClientSslHelper;
import com.alibaba.ailabs.ar.utils.MessageCode;
import com.alibaba.ailabs.ar.utils.NetUtils;
import com.alibaba.ailabs.ar.utils.PermissionHelper;
import com.alibaba.ailabs.ar.utils.ScreenUtils;
import com.alibaba.ailabs.ar.view.FireEyeSurfaceView;
import com.alibaba.aivex.MagicAR;
import com.alibaba.aivex.Platform;
import com.taobao.ma.common.config.MaConfig;
import com.taobao.ma.core.Ma;
import com.taobao.tbarmagic.nativeWrapper.DetectedObject;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Locale;

public class ArActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, OnFpsCallback, OnMediaCallback, OnRecognizeCallback, OnWebViewCallback  {
    private static final String TAG = ArActivity.class.getSimpleName();

    /**
     * Milliseconds for one sweep of the scan line in one direction. With REVERSE repeat, each
     * repetition runs the other way, so a full down-and-up cycle takes 4320 ms.
     */
    private static final int SCAN_ANIMATION_DURATION = 2160;
    private static final int TIPS_ANIMATION_DURATION = 1800;

    /**
     * Forwards every connectivity broadcast to onBroadcastReceive. It holds the activity only
     * weakly, so the registration does not keep a finished activity alive, and it drops the event
     * once the activity has been collected.
     */
    private static class ArBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<ArActivity> arActivityWeakReference;

        public ArBroadcastReceiver(ArActivity arActivity) {
            arActivityWeakReference = new WeakReference<ArActivity>(arActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (arActivityWeakReference != null && arActivityWeakReference.get() != null) {
                arActivityWeakReference.get().onBroadcastReceive();
            }
        }
    }

    //for updateToast
    private BroadcastReceiver receiver = new ArBroadcastReceiver(this);

    /**
     * The four corner icons of the focus region. initFocusRegion creates and places them and hands
     * them to FocusRegionAnimation; they stay null until then.
     */
    private ImageView
            tl,
            tr,
            bl,
            br;

    private RelativeLayout showCons;
    /**
     * Shown while content stays on screen after its target is lost. Both its back area and its
     * button run handleBackAction, and it starts INVISIBLE.
     */
    private RelativeLayout toolbar_mos=null;
    private TextView toolbar_mos_text=null;

    private LinearLayout mediaControlPad=null;

    private Button playButton =null;
    private Button fullScreenButton =null;
    /**
     * Tracks whether the media pad is in its rotated landscape layout, toggled by the full-screen
     * button. It is separate from isFullScreen, which describes the activity window as a whole.
     */
    private boolean bFullScreen =false;
    private TextView progressText =null;
    private SeekBar seekBar =null;
    private TextView duration =null;

    private FireEyeSurfaceView cameraView;
    private TextView nearFarTips;
    private TextView tips;
    private TextView downloadProgress;// display progress during downloading the model

    private MediaPlayer soundEffect;
    private Vibrator vibrator;
    /**
     * Vibrator pattern of alternating off and on times in milliseconds: wait 5 ms, then vibrate 40
     * ms. vibrate() passes -1 as the repeat index, so it plays once.
     */
    private long[] m_pattern = {5, 40};

    private TextView fpsCamera;
    /**
     * Each of these three ints keeps the last fps value shown for its counter. The fps callbacks
     * post a text update only when a new value differs from the stored one.
     */
    private int fpsCameraText;
    private TextView fpsAlgorithm;
    private int fpsAlgorithmText;
    private TextView fpsRender;
    private int fpsRenderText;
    private LinearLayout fpsLinearLayout;

    /**
     * Defaults only. initFocusRegion recomputes the icon size and the recognition region from the
     * screen size before anything else reads them.
     */
    private int iconsize=50;
    private int recRegionX = 0;
    private int recRegionY = 0;
    private int recRegionWidth =500;
    private int recRegionHeight =500;

    private LinearLayout toast;
    private TextView toastText;
    private AlphaAnimation toastAnimation;
    private RelativeLayout toastClose;
    /**
     * Stays -1 until the first connectivity broadcast; onBroadcastReceive then stores the result
     * of NetUtils.getActiveNetworkInfo here.
     */
    private int netType = -1;

    /**
     * Replaced in initFocusRegion by the real status bar height, which is subtracted from the
     * usable height when the window is not full screen.
     */
    private int titleHeight =38;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private float phoneDensity = 0.0f;
    /**
     * When false, initFocusRegion and the full-screen button treat the status bar as occupying the
     * top of the screen. It changes only through setFullScreenActive.
     */
    private boolean isFullScreen =false;

    /**
     * Opaque black unless the system is Lollipop or later, where initStatusBarColor copies the
     * window's own color. hideToolBarMOS restores this value after showToolBarMOS has forced
     * black.
     */
    private int statusBarColor = 0xFF000000;

    /**
     * Gates startScan and the toast methods so that nothing reappears while setUIVisibility has
     * hidden the overlay.
     */
    private boolean isUIVisible=true;

    private AlertDialog unsupportDialog;

    private ObjectAnimator animator;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;
    /**
     * Scan-line images for upward and downward movement, decoded in initAnimator.
     * onAnimationUpdate swaps them on the scan view when the direction changes.
     */
    private Bitmap up;
    private Bitmap down;

    private ImageView scanView;

    /**
     * The downloader reaches the activity only through this callback's weak reference. Events from
     * whatever holds the callback are therefore dropped after the activity is gone.
     */
    private DownloaderManager.UpdateCallback updateCallback = new ArDownloaderUpdateCallback(this);

    /**
     * Relays start, progress and completion to the matching onDownloader methods. Pause, cancel
     * and error events have empty handlers.
     */
    private static class ArDownloaderUpdateCallback implements DownloaderManager.UpdateCallback {
        private WeakReference<ArActivity> arActivityWeakReference;
        public ArDownloaderUpdateCallback(ArActivity arActivity) {
            arActivityWeakReference = new WeakReference<ArActivity>(arActivity);
        }

        @Override
        public void onStart(String url) {
            if (arActivityWeakReference != null && arActivityWeakReference.get() != null) {
                arActivityWeakReference.get().onDownloaderStart(url);
            }
        }

        @Override
        public void onProgress(String url, long progress, long total) {
            if (arActivityWeakReference != null && arActivityWeakReference.get() != null) {
                arActivityWeakReference.get().onDownloaderProgress(url, progress, total);
            }
        }

        @Override
        public void onCompleted(String url, boolean fromCache, long elapsed, String bizId, String path) {
            if (arActivityWeakReference != null && arActivityWeakReference.get() != null) {
                arActivityWeakReference.get().onDownloaderComplete(url);
            }
        }

        @Override
        public void onPaused(String url, boolean isNetworkLimit) {

        }

        @Override
        public void onCanceled(String url) {

        }

        @Override
        public void onError(String url, int code, String message) {

        }
    }

    /**
     * Created once in initHandler and passed to the camera view, which delivers MessageCode
     * messages through it.
     */
    private ARHandler arHandler=null;

    private ImageView focusTest=null;
    /**
     * While false, which is the only value this class assigns, initFocusTest adds no view.
     */
    private boolean enableFocusTest=false;

    /**
     * Set by startScan and cleared by stopScan, so that startScan does not restart an animator
     * that is already running.
     */
    private boolean isScanStart =false;

    /**
     * Direction seen at the last animation frame (true means moving down) and the Y value of that
     * frame. Together they let onAnimationUpdate detect a turn.
     */
    private boolean lastScanDirection =false;
    private float lastScanY =0;

    /**
     * Copies two asset files into rootDir on a new thread, so onCreate does not wait for them.
     * Nothing in this class joins the thread.
     */
    private void initAirResource(final Context context, final String rootDir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AssetCopyUtil assetCopyUtil = new AssetCopyUtil(context);
                assetCopyUtil.copyFile("AirDetect/cascadeClassConfig.xml", rootDir + "/cascadeClassConfig.xml");
                assetCopyUtil.copyFile("Aivex/tmall_base.bin",rootDir+"/tmall_base.bin");
            }
        }).start();
    }

    /**
     * Connects camera 0 through Session only if permission is already held. Otherwise it only
     * requests permission, and the result arrives in onRequestPermissionsResult.
     */
    private void showCamera() {
        if (PermissionHelper.hasCameraPermission(this)) {
            Log.i(TAG, "CAMERA permission has already been granted. Displaying camera preview.");
            Session.getInstance().connectCamera(0);
        } else {
            PermissionHelper.requestCameraPermission(this);
        }
    }

    /**
     * Ignores requestCode and the arrays and re-checks the permission itself. If it is still
     * denied, it opens the settings screen, shows a long toast and finishes. If it is granted,
     * nothing happens here; connecting is left to showCamera, which onResume calls.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!PermissionHelper.hasCameraPermission(this)) {
            PermissionHelper.launchPermissionSettings(this);
            Toast.makeText(this, R.string.ar_permission_inactive, Toast.LENGTH_LONG)
                    .show();
            finish();
            Log.i(TAG, "CAMERA permission was NOT granted.");
        }
    }

    public void setFullScreenActive(boolean active) {
        this.isFullScreen=active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ArLog.d(TAG, "onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);

        // The entry has to be selected before checkTopParamValid, since the check runs against the
        // current entry's key and secret.
        TopCommonHelper.getInstance().setTopEntry(TopCommonHelper.getInstance().aliFireeyeAppEntry);
        if(!TopCommonHelper.getInstance().checkTopParamValid()) {
            Log.e(TAG, "onCreate: You need to set top key and secret first");
            this.finish();
            return;
        }

        String rootDirPath = this.getCacheDir().getPath();
        initAirResource(this, rootDirPath);

        // Any of three conditions ends the activity here with a toast: an OS below KitKat, an
        // unprepared Platform, or a service library that is not ready.
        if(!ArApplication.checkOsVersionSupportKITKAT() || !Platform.isPrepared() || !ARServiceControl.isLibraryReady()) {
            Toast.makeText(this, R.string.ar_toast_not_support, Toast.LENGTH_LONG)
                    .show();
            this.finish();
            return;
        }

        this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Uses the same cache directory that initAirResource writes to, while that copy thread may
        // still be running.
        ARServiceControl.getInstance().init(this.getCacheDir().getPath());
        MtopCommonHelper.getInstance().init(new WeakReference<Context>(this), TopCommonHelper.getInstance().topEnv);

        initScreenParam();
        initToast();
        checkHardwareSupport();
        initCameraView();
        initNetworkReceiver();
        initMediaControlPad();
        initScanView();
        initFocusRegion();
        initEffectAndVibrator();
        initMoveOnScreenToolBar();
        initDownloaderManager();
        initFocusTest();
        initHandler();
        initStatusBarColor();
        initTaobaoDecode();
        // HttpClientSslHelper is initialised only when topEnv is anything other than "online",
        // compared without regard to case.
        if(!"online".equalsIgnoreCase(TopCommonHelper.getInstance().topEnv)) {
            HttpClientSslHelper.init(this);
        }
        initFPSProfiler();
    }

    /**
     * Ma.init receives a MaConfig built from the request key with a null utdid and debug off.
     * QuickResponseCode is initialised afterwards.
     */
    private void initTaobaoDecode() {
        MaConfig config = new MaConfig();
        config.appkey = TopCommonHelper.getInstance().getTopKey();
        config.utdid = null;
        config.isDebug = false;
        Ma.init(config);
        QuickResponseCode.getInstance().init();
    }

    /**
     * Called from every onResume, so ChladniCode init and enableChladniCode(true) run again after
     * each pause.
     */
    private void initChladniCode() {
        ChladniCode.getInstance().init();
        Session.getInstance().enableChladniCode(true);
    }

    /**
     * On systems before Lollipop, the black default is kept because the window offers no status
     * bar color to read.
     */
    private void initStatusBarColor(){
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            statusBarColor = getWindow().getStatusBarColor();
        }
    }

    /**
     * Runs only when cameraView was found and no handler exists yet. A second call just logs a
     * failure, so the handler given to the camera view is the first one made.
     */
    private void initHandler(){
        if(cameraView != null && arHandler == null){
            arHandler = new ARHandler(new WeakReference<ArActivity>(this));
            cameraView.initTrackHandler(arHandler);
        }
        else{
            Log.e(TAG, "initHandler: failed");
        }
    }

    /**
     * Adds a translucent view with the toast color to the root layout. It is placed only by the
     * layout defaults, since no position is set here.
     */
    private void initFocusTest(){
        if(enableFocusTest) {
            focusTest = new ImageView(this);
            focusTest.setImageDrawable(this.getResources().getDrawable(R.color.colorToast));
            focusTest.setAlpha(0.3f);
            RelativeLayout test_layout = (RelativeLayout) this.findViewById(R.id.activity_main);
            test_layout.addView(focusTest);
        }
    }

    private void initEffectAndVibrator(){
        soundEffect = MediaPlayer.create(this, R.raw.sound);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Plays m_pattern once.
     */
    private void vibrate() {
        vibrator.vibrate(m_pattern,-1);
    }

    /**
     * FLAG_FULLSCREEN hides the status bar. The full-screen button clears it again on exit only
     * when isFullScreen is false.
     */
    private void hideToolBarStatusBarAndNavigationBar() {
        setToolbarVisibility(View.INVISIBLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The translucent flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added so the window
     * paints the bar itself. setStatusBarColor is only called on Lollipop or later, since earlier
     * systems lack it.
     */
    private void setStatusBarColor(int color){
        Window window = getWindow();
        window.clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    public void setToolbarVisibility(int visibility){

    }

    /**
     * Forces a black status bar and shows the toolbar_mos layout. hideToolBarMOS undoes both,
     * restoring statusBarColor.
     */
    private void showToolBarMOS(){
        setStatusBarColor(getResources().getColor(android.R.color.black));
        setToolbarVisibility(View.INVISIBLE);
        toolbar_mos.setVisibility(View.VISIBLE);
    }

    public void updateToolBarMosText(String text){
        if(toolbar_mos_text != null) {
            toolbar_mos_text.setText(text);
        }
    }

    private void hideToolBarMOS(){
        setStatusBarColor(statusBarColor);
        setToolbarVisibility(View.VISIBLE);
        toolbar_mos.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run before anything calls showToolBarMOS or hideToolBarMOS, because both use
     * toolbar_mos without a null check.
     */
    private void initMoveOnScreenToolBar(){
        toolbar_mos=(RelativeLayout) findViewById(R.id.toolbar_mos);
        final LinearLayout back_mos = (LinearLayout)findViewById(R.id.back_mos);
        back_mos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackAction();
            }
        });

        final Button button_mos = (Button)findViewById(R.id.button_mos);
        button_mos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackAction();
            }
        });
        toolbar_mos_text =(TextView)findViewById(R.id.text_mos);
        toolbar_mos.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves content mode and returns to scanning. It clears track results, sends
     * "miss_from_move_on_screen" to the state machine, hides the toolbar and media pad, restarts
     * the scan line and focus icons, turns the camera view back, restarts tracking and shows the
     * water mask again.
     */
    private void handleBackAction(){
        ARServiceControl.getInstance().resetTrackResults();
        ArStateMachine.getInstance().dispatch("miss_from_move_on_screen");
        hideToolBarMOS();
        startScan();
        restoreFocusRegionAnimations();
        setMediaControlPadVisibility(View.INVISIBLE);
        if(cameraView != null) {
            cameraView.turnBack();
        }
        Session.getInstance().startTracking();

        MagicAR.showWaterMask(true);
    }

    /**
     * The title and url travel as "title" and "url" extras to WebViewActivity, which onWebViewLoad
     * opens on request.
     */
    public void loadWebView(String title, String url) {
        final Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        this.startActivity(intent);
    }

    private boolean isScanStart(){
        return isScanStart;
    }

    /**
     * Does nothing while the overlay is hidden. The animator starts only if it is not already
     * marked as started, but the scan view is made visible either way.
     */
    private void startScan(){
        if(isUIVisible) {
            if (animator != null && !isScanStart) {
                animator.start();
                isScanStart = true;
            }
            if (scanView != null) {
                scanView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * animator.pause exists from API 19. onCreate already finishes on older systems, so the check
     * only skips the call there. Pausing keeps the position, and a later start() restarts from the
     * beginning.
     */
    private void stopScan(){
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            animator.pause();
        }
        isScanStart =false;
        if(scanView != null)
            scanView.setVisibility(View.INVISIBLE);
    }

    /**
     * inSampleSize 4 decodes both scan images at a quarter of their width and height. The animator
     * moves translationY from `from` to `to` and back forever, and lastScanY is seeded with `from`
     * so the first frame reads as moving down.
     */
    private void initAnimator(int from,int to){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        down = BitmapFactory.decodeResource(getResources(), R.drawable.scan_down, options);
        up = BitmapFactory.decodeResource(getResources(), R.drawable.scan_up, options);

        animator = ObjectAnimator.ofFloat(scanView, "translationY", from, to);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        lastScanY = from;
        animatorUpdateListener = new ArAnimatorUpdateListener(this);
        animator.addUpdateListener(animatorUpdateListener);
        animator.setDuration(SCAN_ANIMATION_DURATION);
    }

    /**
     * Swaps the image only when the direction flips. lastScanDirection starts false, so on the
     * first frame, where Y grows from `from`, scanDirection becomes true and the down image is
     * set.
     */
    private void onAnimationUpdate(float currentY) {
        // true while the scan line moves down
        boolean scanDirection = currentY > lastScanY;
        lastScanY = currentY;
        if(scanDirection != lastScanDirection){
            lastScanDirection = scanDirection;
            scanView.setImageBitmap(lastScanDirection ? down : up);
        }
    }

    private FocusRegionAnimation focusRegionAnimation;

    /**
     * Worked case: width 1080, height 1920, status bar 72, not full screen. Height becomes 1848,
     * so iconsize = 2928/40 = 73, region width = 2928/3 = 976, and region height = 2928*2/5 =
     * 1171, rounded up to 1172. The top-left icon then sits at (52, 338), the right icons at x 955
     * and the bottom icons at y 1437.
     */
    private void initFocusRegion(){

        showCons=(RelativeLayout)findViewById(R.id.showCons);
        int width=screenWidth;
        int height=screenHeight;
        ArLog.d(TAG, "initFocusRegion: "+width+", "+height);
        titleHeight= ScreenUtils.getStatusBarHeight(this);
        if(!isFullScreen){
            height-= titleHeight;
        }

        // The icon size is 1/40 of width plus height, computed in integer division, so it scales
        // with the screen.
        iconsize=(width+height)/40;

        // Width and height are each clamped to the usable area and then rounded up to an even
        // number, so that the half sizes given to FocusRegionAnimation are exact. Rounding up can
        // push a clamped odd value one pixel past the area.
        recRegionWidth =(width+height)*1/3;
        recRegionHeight =(width+height)*2/5;

        if(recRegionWidth >width)
            recRegionWidth =width;
        if(recRegionHeight >height)
            recRegionHeight =height;

        if(recRegionWidth%2!=0)
            recRegionWidth++;
        if(recRegionHeight %2!=0)
            recRegionHeight++;

        ArLog.d(TAG, "initFocusRegion iconMeasure="+iconsize+", focusRegionWidth="+ recRegionWidth +", pixelWidth "+width);

        tl =new ImageView(this);
        tl.setImageDrawable(this.getResources().getDrawable(R.drawable.con1));
        RelativeLayout.LayoutParams ptl =new RelativeLayout.LayoutParams(iconsize,iconsize);
        ptl.leftMargin = (width- recRegionWidth)/2;
        ptl.topMargin = (height- recRegionHeight)/2;
        showCons.addView(tl,ptl);

        // The region's origin is the top-left icon's margin. getFocusRegionX and getFocusRegionY
        // return it, and updateBubblePos uses it to offset bubble positions.
        recRegionX = ptl.leftMargin;
        recRegionY = ptl.topMargin;

        tr =new ImageView(this);
        tr.setImageDrawable(this.getResources().getDrawable(R.drawable.con2));
        RelativeLayout.LayoutParams ptr =new RelativeLayout.LayoutParams(iconsize,iconsize);
        ptr.leftMargin = (width+ recRegionWidth)/2-iconsize;
        ptr.topMargin = (height- recRegionHeight)/2;
        showCons.addView(tr,ptr);

        bl =new ImageView(this);
        bl.setImageDrawable(this.getResources().getDrawable(R.drawable.con3));
        RelativeLayout.LayoutParams pbl =new RelativeLayout.LayoutParams(iconsize,iconsize);
        pbl.leftMargin = (width- recRegionWidth)/2;
        pbl.topMargin = (height+ recRegionHeight)/2-iconsize;
        showCons.addView(bl,pbl);

        br =new ImageView(this);
        br.setImageDrawable(this.getResources().getDrawable(R.drawable.con4));
        RelativeLayout.LayoutParams pbr =new RelativeLayout.LayoutParams(iconsize,iconsize);
        pbr.leftMargin = (width+ recRegionWidth)/2-iconsize;
        pbr.topMargin = (height+ recRegionHeight)/2-iconsize;
        showCons.addView(br,pbr);

        tips=new TextView(this);
        tips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tips.setTextColor(getResources().getColor(android.R.color.white));
        tips.setGravity(Gravity.CENTER);
        showScanTips();

        RelativeLayout.LayoutParams ptips =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ptips.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the tips text a little over one icon size above the region. In the worked case
        // that is 338 - 73 - 18 = 247.
        ptips.topMargin =ptl.topMargin - iconsize - iconsize / 4;
        showCons.addView(tips,ptips);

        nearFarTips=(TextView)findViewById(R.id.nearFarTipsText);
        nearFarTips.setGravity(Gravity.CENTER);
        // The near/far tips view reuses the same LayoutParams object, so it shares the centred
        // position above the region.
        nearFarTips.setLayoutParams(ptips);

        ArLog.d(TAG, "initFocusRegion: "+ptl.leftMargin+", "+ptl.topMargin+", "+ recRegionWidth +", "+ recRegionHeight +", "+ screenWidth +", "+ screenHeight);

        // The service gets the region together with the usable screen size. When not full screen,
        // the status bar height is taken off the screen height, matching the height the region was
        // centred in.
        if(isFullScreen){
            ARServiceControl.getInstance().setFocusRegion(ptl.leftMargin, ptl.topMargin, recRegionWidth, recRegionHeight, screenWidth, screenHeight);
        }
        else{
            ARServiceControl.getInstance().setFocusRegion(ptl.leftMargin, ptl.topMargin, recRegionWidth, recRegionHeight, screenWidth, screenHeight - titleHeight);
        }

        // The animation receives half the region's width and height, which the even rounding above
        // keeps exact.
        focusRegionAnimation = new FocusRegionAnimation(tl, tr, bl,br, tips, recRegionWidth /2, recRegionHeight /2);
    }

    private void startFocusRegionAnimations(){
        if(focusRegionAnimation != null){
            focusRegionAnimation.startAnimations();
        }
    }

    private void restoreFocusRegionAnimations(){
        if(focusRegionAnimation != null){
            focusRegionAnimation.restoreAnimations();
        }
    }

    private int getFocusRegionX(){
        return recRegionX;
    }

    private int getFocusRegionY(){
        return recRegionY;
    }

    /**
     * Returns false and changes nothing if the overlay views are not built yet. Otherwise it sets
     * one visibility on all four views, and isUIVisible becomes true only for View.VISIBLE.
     */
    public boolean setUIVisibility(int visible) {
        if(showCons == null || nearFarTips == null || scanView == null) {
            return false;
        } else {
            showCons.setVisibility(visible);
            nearFarTips.setVisibility(visible);
            scanView.setVisibility(visible);
            toast.setVisibility(visible);
            isUIVisible=(visible==View.VISIBLE);
            return true;
        }
    }

    private void initCameraView(){
        cameraView = (FireEyeSurfaceView)this.findViewById(R.id.camera_view);
    }

    /**
     * Reads the full display size and density in pixels. initFocusRegion subtracts the status bar
     * itself when needed.
     */
    private void initScreenParam(){
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        phoneDensity = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * The toast fades in from alpha 0 to 1 over one second each time showToast starts it.
     */
    private void initToast(){
        toast = (LinearLayout)this.findViewById(R.id.network_toast);
        toastText = (TextView)this.findViewById(R.id.network_text);
        toastClose = (RelativeLayout)this.findViewById(R.id.network_close);
        toast.setVisibility(View.INVISIBLE);
        toastAnimation = new AlphaAnimation(0,1);
        toastAnimation.setDuration(1000);

        // Consumes every touch on the close area. On ACTION_UP it calls performClick, which
        // Android expects from touch listeners that handle clicks, and hides the toast.
        toastClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                if(v.getId() == R.id.network_close) {
                    res = true;
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP: {
                            v.performClick();
                            toast.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }

                return res;
            }
        });
    }

    /**
     * Shared by showToast for the five-second auto-hide. The runnable sets GONE, whereas the other
     * hide paths set INVISIBLE.
     */
    private Handler mHandler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            toast.setVisibility(View.GONE);
        }
    };

    /**
     * Removes any pending auto-hide first, so that an earlier toast's timer cannot hide this one.
     * It then resets the background to colorToast, restarts the fade and, when autoDisappear is
     * true, hides the toast again after 5000 ms.
     */
    public void showToast(int resourceId, boolean autoDisappear ){
        if(isUIVisible) {
            mHandler.removeCallbacks(runnable);
            toast.setVisibility(View.INVISIBLE);
            toastText.setText(resourceId);
            toast.setBackgroundColor(getResources().getColor(R.color.colorToast));
            toast.startAnimation(toastAnimation);
            toast.setVisibility(View.VISIBLE);
            if(autoDisappear) {
                mHandler.postDelayed(runnable, 5000);
            }
            ArLog.d(TAG, "show Toast:" + getResources().getText(resourceId));
        }
    }

    /**
     * The base overload sets colorToast first, and this overload then replaces it with
     * background_resource.
     */
    private void showToast(int id,boolean autoDisappear,int background_resource){
        if(isUIVisible) {
            showToast(id, autoDisappear);
            toast.setBackgroundColor(getResources().getColor(background_resource));
        }
    }

    private void hideToast(){
        if(isUIVisible) {
            toast.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The three controls are bound before the pad is hidden. The pad becomes visible only through
     * onClickMediaControlPad.
     */
    private void initMediaControlPad(){
        mediaControlPad=(LinearLayout)findViewById(R.id.mediaControlPad);
        progressText=(TextView)findViewById(R.id.progressText);
        duration=(TextView)findViewById(R.id.duration);
        initPlayButton();
        initFullScreenButton();
        initSeekBar();

        mediaControlPad.setVisibility(View.INVISIBLE);
    }

    /**
     * Chooses the action from the player's current state rather than from a stored flag. A playing
     * video is paused and shows the play image, and any other state resumes and shows the pause
     * image.
     */
    private void initPlayButton(){
        playButton=(Button)findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControl mediaControl=cameraView.getVideoControl();
                if(mediaControl.getMediaPlayer().isPlaying()){
                    playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
                    mediaControl.pause();
                }
                else{
                    playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
                    mediaControl.resume();
                }
            }
        });
    }

    /**
     * The label starts hidden. Only downloads whose url ends in "bin" show and update it.
     */
    private void initDownloaderManager() {
        downloadProgress=(TextView)findViewById(R.id.downloadTipsText);//used for downloading model
        downloadProgress.setVisibility(View.INVISIBLE);

        DownloaderManager.getInstance().init(this, updateCallback);
    }

    /**
     * Entering rotates the media pad into landscape, hides the toolbar and the toast, and sets 2D
     * display mode 1. Leaving restores portrait, shows the toolbar and sets mode 0, and clears
     * FLAG_FULLSCREEN only when the window is not meant to be full screen.
     */
    private void initFullScreenButton(){
        fullScreenButton =(Button)findViewById(R.id.fullScreen);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bFullScreen =!bFullScreen;
                if(bFullScreen){
                    fullScreenButton.setBackgroundDrawable(ArActivity.this.getResources().getDrawable(R.drawable.fullreturn));
                    hideToolBarStatusBarAndNavigationBar();
                    moveMediaControlBarToLandscapeMode();
                    toolbar_mos.setVisibility(View.INVISIBLE);
                    if(toast != null) {
                        toast.setVisibility(View.INVISIBLE);
                    }

                    cameraView.setDisplayModeFor2D(1);
                }
                else{
                    fullScreenButton.setBackgroundDrawable(ArActivity.this.getResources().getDrawable(R.drawable.fullscreen));
                    if(!isFullScreen){
                        ArActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    moveMediaControlBarToPortraitMode();
                    toolbar_mos.setVisibility(View.VISIBLE);

                    cameraView.setDisplayModeFor2D(0);
                }
            }
        });
    }

    /**
     * Seeks only for user-driven changes, which keeps the setProgress calls from updateSeekBar
     * from seeking again. Worked case: progress 40 of max 100 on a 200000 ms video gives ratio
     * 0.4, so the player seeks to 80000 ms.
     */
    private void initSeekBar(){
        seekBar=(SeekBar)findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int seekProgress, boolean fromUser) {
                final float ratio=(float)seekProgress/seekBar.getMax();
                MediaControl mediaControl=cameraView.getVideoControl();
                final int duration =mediaControl.getDuration();
                if(fromUser) {
                    mediaControl.getMediaPlayer().seekTo((int)(duration *ratio));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSeekBar((int)(duration *ratio));
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks once more to the released position. A duration of 0 skips it, so an unloaded
            // video is not sought.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final float ratio=(float)seekBar.getProgress()/seekBar.getMax();
                MediaControl mediaControl=cameraView.getVideoControl();
                final int duration =mediaControl.getDuration();
                if(duration!=0) {
                    mediaControl.getMediaPlayer().seekTo((int)(duration *ratio));
                    ArActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSeekBar((int)(duration *ratio));
                        }
                    });
                }
            }
        });
    }

    /**
     * Rotates the pad 90 degrees about its centre and shifts it toward the top-left corner,
     * leaving a 10 dp margin. Worked case: pad height 120 px, density 3, screen 1080x1920 gives
     * translationY 90 - 960 = -870 and translationX 90 - 540 = -450.
     */
    private void moveMediaControlBarToLandscapeMode(){
        if(mediaControlPad!=null) {
            int alt=10;
            int mediaControlPadHeight=mediaControlPad.getHeight();//px
            mediaControlPad.setRotation(90);

            mediaControlPad.setTranslationY((mediaControlPadHeight/2+alt*phoneDensity)-screenHeight /2);
            mediaControlPad.setTranslationX((mediaControlPadHeight/2+alt*phoneDensity)-screenWidth /2);
        }
    }

    private void moveMediaControlBarToPortraitMode(){
        if(mediaControlPad!=null) {
            mediaControlPad.setRotation(0);
            mediaControlPad.setTranslationY(0);
            mediaControlPad.setTranslationX(0);
        }
    }

    private void updateProgressText(int progressTime){
        if(progressText!=null){
            progressText.setText(millisecondToTimeString(progressTime));
        }
    }

    /**
     * Maps a position in milliseconds onto the bar's scale. Worked case: 30000 ms of 120000 ms
     * with max 100 gives ratio 0.25 and progress 25. A zero duration leaves the bar unchanged.
     */
    private void updateSeekBar(int progress){
        if(seekBar!=null){
            MediaControl mediaControl=cameraView.getVideoControl();
            int duration =mediaControl.getDuration();
            int max =seekBar.getMax();
            if(duration!=0) {
                float ratio = (float) progress / duration ;
                seekBar.setProgress((int) (max *ratio));
            }
        }
    }

    /**
     * Truncates to whole seconds and prints minutes and seconds with two digits each. For example,
     * 125400 ms gives 125 s, then "02:05". Minutes are not wrapped into hours, so 100 minutes or
     * more print three digits.
     */
    private String millisecondToTimeString(int milliSeconds) {
        int seconds = milliSeconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void updateDuration(int milliSeconds){
        if(duration!=null)
            duration.setText(millisecondToTimeString(milliSeconds));
    }

    private void setMediaControlPadVisibility(int visibility){
        if(mediaControlPad!=null){
            mediaControlPad.setVisibility(visibility);
        }
    }

    /**
     * Toggles the pad using isShown, which is also false when an ancestor is hidden. In that case
     * the tap sets the pad VISIBLE.
     */
    public void onClickMediaControlPad(){
        if(mediaControlPad!=null) {
            if (mediaControlPad.isShown()) {
                mediaControlPad.setVisibility(View.INVISIBLE);
            } else {
                mediaControlPad.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The scan line is one sixth of the screen height and travels from fully above the top edge
     * (minus its height) to the bottom edge. On a 1920 px screen it is 320 px tall and moves from
     * -320 to 1920.
     */
    private void initScanView() {
        scanView = (ImageView) findViewById(R.id.scan_line);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scanView.getLayoutParams();
        params.height = ScreenUtils.getScreenHeight(this) / 6;
        scanView.setLayoutParams(params);
        final int from = -params.height;
        final int to = ScreenUtils.getScreenHeight(this);
        initAnimator(from, to);
    }

    /**
     * The receiver is unregistered in onDestroy. onBroadcastReceive needs the toast views, so
     * initToast has to run first.
     */
    private void initNetworkReceiver(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    /**
     * Stops the scan line and tracking before pausing the camera view, so no recognition callback
     * starts content while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopScan();
        Session.getInstance().stopTracking();

        ArLog.d(TAG, "onPause start");

        if(cameraView != null)
            cameraView.onPause();
        ArLog.d(TAG, "onPause finish");
    }

    /**
     * showCamera runs first so the camera is connected, or permission requested, before tracking
     * restarts. If the camera view last rendered content whose marker is no longer tracked,
     * scanning mode is restored. The four callbacks are registered again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ArLog.d(TAG, "onResume start");
        showCamera();

        if(cameraView !=null && cameraView.isLastStateRenderingAndMarkerNotTracking()) {
            startScan();
            restoreFocusRegionAnimations();

            MagicAR.showWaterMask(true);

            setMediaControlPadVisibility(View.INVISIBLE);
        }

        if(cameraView != null) {
            cameraView.onResume();
            cameraView.setOnRecognizeCallback(this);
            cameraView.setOnMediaCallback(this);
            cameraView.setOnWebViewCallback(this);
            cameraView.setOnFPSCallback(this);
        }

        Session.getInstance().startTracking();
        initChladniCode();
        ArLog.d(TAG, "onResume finish");
    }

    /**
     * In addition to what onPause does, resetUIState makes the next tips and bubble events take
     * effect again, and the camera is disconnected. onResume reconnects it through showCamera.
     */
    @Override
    protected void onStop() {
        ArLog.d(TAG, "onStop start");
        super.onStop();
        stopScan();

        resetUIState();

        Session.getInstance().stopTracking();
        if(cameraView != null)
            cameraView.onStop();

        Session.getInstance().disconnectCamera();
        ArLog.d(TAG, "onStop finish");
    }

    /**
     * Set by destroyManual so that onDestroy does not destroy and delete the ARServiceControl
     * instance a second time.
     */
    private boolean isDestroyManualCalled = false;

    public void destroyManual() {
        isDestroyManualCalled = true;
        ARServiceControl.getInstance().destroy();
        ARServiceControl.deleteInstance();
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, which is the case when onCreate
     * finished early. The exception is caught and only logged.
     */
    @Override
    protected void onDestroy() {
        ArLog.d(TAG,"onDestroy: start");

        if(receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ex) {
                ArLog.d(TAG, "onDestroy:" + ex);
            }
        }
        if (soundEffect != null) {
            soundEffect.stop();
            soundEffect.release();
            soundEffect = null;
        }
        if (cameraView != null) {
            cameraView.onDestroy();
            cameraView = null;
        }

        // end() jumps to the final value, which triggers one last update, and the listeners are
        // removed afterwards. cancel() after that has no effect on a stopped animator.
        if (animator != null) {
            animator.end();
            animator.removeUpdateListener(animatorUpdateListener);
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }

        HttpClientSslHelper.destroy();

        // Session is deleted and the state machine reset on every destroy, whether or not
        // destroyManual already tore down the service.
        if(!isDestroyManualCalled) {
            ARServiceControl.getInstance().destroy();
            ARServiceControl.deleteInstance();
        }

        QuickResponseCode.getInstance().destroy();

        ChladniCode.getInstance().destroy();

        Session.deleteInstance();
        ArStateMachine.getInstance().reset();

        ArLog.d(TAG, "onDestroy: finish");
        super.onDestroy();
    }

    /**
     * Only the x86 and x86_64 ABIs show the dialog. onCreate goes on building the screen behind
     * it.
     */
    private void checkHardwareSupport(){
        String cpuAbi = Build.CPU_ABI;

        if(cpuAbi.equals("x86") || cpuAbi.equals("x86_64")){
            initUnsupportDialog(cpuAbi);
        }
    }

    /**
     * The single button finishes the activity, and touches outside do not dismiss the dialog, so
     * the button is the way out besides back.
     */
    private void initUnsupportDialog(String cpuAbi){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("unsupport CPU_ABIS:"+cpuAbi)
                .setPositiveButton(R.string.ar_go_on, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArActivity.this.finish();
                    }
                });
        unsupportDialog = builder.create();
        unsupportDialog.setCanceledOnTouchOutside(false);
        unsupportDialog.show();
    }

    public void updateDownloadProgressText(String text) {
        downloadProgress.setText(text);
    }

    // visibility: View.VISIBLE or View.GONE or View.INVISIBLE
    public void setDownloadProgressVisible(int visibility) {
        if (downloadProgress== null) {
          return;
        }
        downloadProgress.setVisibility(visibility);
    }

    /**
     * Keeps MagicAR.createBubble from running twice for one tracked object. destroyBubble and
     * resetUIState clear it again.
     */
    private boolean isBubbleReady = false;
    private void createBubble(){
        if(!isBubbleReady) {
            MagicAR.createBubble();
            updateBubbleText();
            isBubbleReady = true;
        }
    }

    private void destroyBubble(){
        if(isBubbleReady){
            MagicAR.destroyBubble();
            isBubbleReady = false;
        }
    }

    /**
     * Returns null here, so updateBubbleText sends nothing unless a subclass overrides this
     * method.
     */
    protected Bitmap[] getBubbleBitmaps(){
        return null;
    }

    /**
     * Copies each non-null bitmap's raw pixels into a heap ByteBuffer sized rowBytes × height,
     * which is exactly what copyPixelsToBuffer fills, and passes the backing array with the
     * bitmap's size. Each bitmap is one call, in array order.
     */
    private void updateBubbleText(){
        Bitmap[] bitmaps = getBubbleBitmaps();
        if(bitmaps != null){
            for(int i = 0; i < bitmaps.length; ++i) {
                Bitmap bitmap = bitmaps[i];
                if(bitmap != null) {
                    int size = bitmap.getRowBytes() * bitmap.getHeight();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(size);
                    bitmap.copyPixelsToBuffer(byteBuffer);
                    MagicAR.updateBubbleText(byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight());
                }
            }
        }
    }

    /**
     * Maps detection coordinates to screen pixels with the axes swapped: X comes from the focus
     * height minus bottom_, and Y from left_. Worked case: scale 1.5 and deflate 2 give a factor
     * of 3. With focus height 480, bottom 200, top 100 and left 30, bubbleX = 240 - 200 = 40 and
     * the width is 100, so posX = 120 + 150 + 52 = 322 and posY = 90 + 338 = 428 for the region
     * origin (52, 338).
     */
    private void updateBubblePos(DetectedObject result){
        if(isBubbleReady){
            float screenScaleValue = ARServiceControl.getInstance().getScaleRatio() * ARServiceControl.getInstance().getDeflateRatio();
            float bubbleX = ARServiceControl.getInstance().getFocusHeight() / ARServiceControl.getInstance().getDeflateRatio() - result.bottom_;
            float bubbleY = result.left_;
            float bubbleWidth = (result.bottom_ - result.top_);
            int posX = (int)(bubbleX *  screenScaleValue + (bubbleWidth *  screenScaleValue) / 2 + getFocusRegionX());
            int posY = (int)(bubbleY * screenScaleValue) + getFocusRegionY();
            MagicAR.setBubbleAnchorPos(posX, posY);
        }
    }

    /**
     * The last tips types applied. Only a change triggers a UI post. resetUIState sets the
     * no-result flag to -1, so the next type reported after onStop is always shown.
     */
    private int lastNoResultFlag = 0;
    private int lastNearFarFlag = 0;

    /**
     * Type 1 shows the no-result text. Any other value, 0 included, shows the scan tips.
     */
    private void showResultTips(int resultTipsType){
        switch (resultTipsType){
            case 0:
                showScanTips();
                break;
            case 1:
                showNoResultTips();
                break;
            default:
                showScanTips();
                break;
        }
    }

    protected void setScanTips(int resourceId) {
        if(tips != null) {
            tips.setText(resourceId);
        }
    }

    public void showScanTips(){
        setScanTips(R.string.ar_scan_tips);
    }

    public void showNoResultTips(){
        setScanTips(R.string.ar_no_result);
    }

    /**
     * Called from recognition callbacks. The flag is updated at once, but the runnable reads the
     * field when it runs, so if types change quickly it shows the newest value.
     */
    private void resetNoResultTips(int tipsFlag){
        if(tipsFlag != lastNoResultFlag) {
            lastNoResultFlag = tipsFlag;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showResultTips(lastNoResultFlag);
                }
            });
        }
    }

    private void showNearFarTips(int nearFarTipsType){
        switch (nearFarTipsType){
            case 0:
                resetNearFarTips();
                break;
            case 1:
                showFarTips();
                break;
            case 2:
                showNearTips();
                break;
            default:
                resetNearFarTips();
                break;
        }
    }

    protected void setNearFarTips(int resourceId) {
        if(nearFarTips != null) {
            nearFarTips.setText(resourceId);
        }
    }

    private void resetNearFarTips(){
        if(nearFarTips != null) {
            nearFarTips.setText("");
        }
    }

    public void showNearTips(){
        setNearFarTips(R.string.ar_too_near);
    }

    public void showFarTips(){
        setNearFarTips(R.string.ar_too_far);
    }

    /**
     * The same change-only posting is used as for the no-result tips. Type 1 is too far and 2 too
     * near, as the renderer sends them, and 0 or any other value clears the text.
     */
    private void recognizeNearFarTips(final int nearFarTipsType){
        if(nearFarTipsType != lastNearFarFlag) {
            lastNearFarFlag = nearFarTipsType;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNearFarTips(lastNearFarFlag);
                }
            });
        }
    }

    /**
     * Clearing isBubbleReady without MagicAR.destroyBubble means the next tmjl first-track calls
     * MagicAR.createBubble again.
     */
    private void resetUIState(){
        lastNoResultFlag = -1;
        isBubbleReady = false;
    }

    protected int getMaxBubbleCount(){
        return MagicAR.getBubbleCount();
    }

    /**
     * The sound starts on the callback's thread. Focus animations, vibration and stopping the scan
     * line are posted to the UI thread.
     */
    @Override
    public void onFirstTrackNFT(TrackResult trackResult){
        soundEffect.start();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startFocusRegionAnimations();
                vibrate();
                stopScan();
            }
        });
    }

    /**
     * If the current target stays shown and is not a model, the content is kept and the
     * move-on-screen toolbar appears. Otherwise the download label is hidden and scanning mode
     * returns.
     */
    @Override
    public void onDisappearNFT(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraView.isCurrentTargetAlwaysShow() && !cameraView.isCurrentShowObjsModel()) {
                    showToolBarMOS();
                } else {
                    setDownloadProgressVisible(View.INVISIBLE);
                    restoreFocusRegionAnimations();
                    startScan();
                }
           }
        });
    }

    /**
     * A null result is ignored completely. Only results whose label equals "tmjl", ignoring case,
     * create the bubble, and that happens on the callback's thread.
     */
    @Override
    public void onFirstTrackAIR(DetectedObject result) {
        if(result != null) {
            soundEffect.start();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFocusRegionAnimations();
                    vibrate();
                    stopScan();
                }
            });
            if (result.label_.equalsIgnoreCase("tmjl")) {
                createBubble();
            }
        }
    }

    /**
     * Moves the bubble only for "tmjl" results. updateBubblePos itself does nothing until
     * createBubble has run.
     */
    @Override
    public void onTrackingAIR(DetectedObject result) {
        if(result != null) {
            if (result.label_.equalsIgnoreCase("tmjl")) {
                updateBubblePos(result);
            }
        }
    }

    /**
     * The UI restore is posted, but the bubble is destroyed right away on the calling thread,
     * before that runnable runs.
     */
    @Override
    public void onDisappearAIR() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                restoreFocusRegionAnimations();
                startScan();
            }
        });
        destroyBubble();
    }

    @Override
    public void onRecognizeNoResult(int type) {
        resetNoResultTips(type);
    }

    @Override
    public void onRecognizeNearFarTips(int type) {
        recognizeNearFarTips(type);
    }

    /**
     * Refreshes duration, position text and seek bar only while the current content is a
     * move-on-screen video. The values are read on the UI thread when the post runs.
     */
    @Override
    public void onUpdateMediaControlPad() {
        if(cameraView.isCurrentShowObjsVideo() && cameraView.isCurrentShowObjsMoveOnScreen()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediaControl mediaControl = cameraView.getVideoControl();
                    updateDuration(mediaControl.getDuration());
                    updateProgressText(mediaControl.getPosition());
                    updateSeekBar(mediaControl.getPosition());
                }
            });
        }
    }

    @Override
    public void onWebViewLoad(String title, String url) {
        loadWebView(title, url);
    }

    /**
     * Built in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's looper. The runOnUiThread calls in its helpers therefore run their bodies
     * immediately. It keeps one scene toast and one media toast, which it reuses across messages.
     */
    private static class ARHandler extends Handler {
        private WeakReference<ArActivity> arActivityWeakReference=null;
        private Toast switchSceneToast = null;
        private Toast mediaToast = null;

        public ARHandler(WeakReference<ArActivity> arActivityWeakReference) {
            this.arActivityWeakReference=arActivityWeakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            // The codes report model, scene and media states from the camera view. Any other code
            // is ignored, as is every message once the activity is gone.
            super.handleMessage(msg);
            if (arActivityWeakReference == null || arActivityWeakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case MessageCode.MODEL_LOAD_FAILED:
                    handleModelLoadFailed();
                    break;
                case MessageCode.SWITCH_SCENE:
                    handleSwitchScene();
                    break;
                case MessageCode.CANCEL_SWITCH_SCENE:
                    handleCancelSwitchScene();
                    break;
                case MessageCode.MEDIA_LOADING_BEGIN:
                    handleMediaLoadingBegin();
                    break;
                case MessageCode.MEDIA_LOADING_END:
                    handleMediaLoadingEnd();
                    break;
                case MessageCode.MEDIA_STATE_ERROR:
                    if(msg.obj != null) {
                        handleMediaStateError(msg.obj.toString());
                    }
                    break;
                // These two carry String payloads. A book payload that does not split into exactly
                // three parts is ignored.
                case MessageCode.BOOK_DOWNLOAD_COMPLETED:
                    // message payload: "targetName;path;bookName"
                    String[] strings = ((String)msg.obj).split(";");
                    int resCountOfBook = 3;
                    if(strings.length == resCountOfBook) {
                        handleBookDownloadCompleted(strings[0], strings[1], strings[2]);
                    }
                    break;
                case MessageCode.VIDEO_NAME_CHANGED:
                    if(arActivityWeakReference != null && arActivityWeakReference.get() != null) {
                        arActivityWeakReference.get().updateToolBarMosText((String)msg.obj);
                    }
                    break;
            }
        }

        /**
         * The toast is created on first use and shown again on every later switch message.
         * handleCancelSwitchScene cancels the same object.
         */
        private void handleSwitchScene() {
            if(arActivityWeakReference != null) {
                arActivityWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(switchSceneToast == null) {
                            switchSceneToast = Toast.makeText(arActivityWeakReference.get(), "场景切换中", Toast.LENGTH_LONG);
                            switchSceneToast.setGravity(Gravity.CENTER, 0, 0);
                        }
                        switchSceneToast.show();
                    }
                });
            }
        }

        private void handleCancelSwitchScene() {
            if(switchSceneToast != null) {
                arActivityWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchSceneToast.cancel();
                    }
                });
            }
        }

        private void handleModelLoadFailed() {
            arActivityWeakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast resourceFormatErrorToast = Toast.makeText(arActivityWeakReference.get(), "资源格式错误", Toast.LENGTH_SHORT);
                    resourceFormatErrorToast.setGravity(Gravity.CENTER, 0, 0);
                    resourceFormatErrorToast.show();
                }
            });
        }

        /**
         * Reuses one toast. When it already exists, it is cancelled, its text reset and shown
         * again, so repeated loading messages do not stack.
         */
        private void handleMediaLoadingBegin() {
            arActivityWeakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mediaToast == null) {
                        mediaToast = Toast.makeText(arActivityWeakReference.get(), "视频加载中", Toast.LENGTH_LONG);
                        mediaToast.setGravity(Gravity.CENTER, 0, 0);
                        mediaToast.show();
                    } else {
                        mediaToast.cancel();
                        mediaToast.setText("视频加载中");
                        mediaToast.show();
                    }
                }
            });
        }

        /**
         * Only cancels when a loading toast was ever created.
         */
        private void handleMediaLoadingEnd() {
            if(mediaToast != null) {
                arActivityWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaToast.cancel();
                    }
                });
            }
        }

        /**
         * Shows the error only by reusing a toast that an earlier loading message created. Without
         * one, the error text is dropped.
         */
        private void handleMediaStateError(final String errorMessage){
            arActivityWeakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mediaToast != null){
                        mediaToast.cancel();
                        mediaToast.setText(errorMessage);
                        mediaToast.setDuration(Toast.LENGTH_SHORT);
                        mediaToast.show();
                    }
                }
            });
        }

        /**
         * Forwards to the activity's own handleBookDownloadCompleted and drops the call once the
         * activity is gone.
         */
        private void handleBookDownloadCompleted(String interactionKey, String bookPath, String bookName) {
            if(arActivityWeakReference != null && arActivityWeakReference.get() != null) {
                arActivityWeakReference.get().handleBookDownloadCompleted(interactionKey, bookPath, bookName);
            }
        }
    }

    /**
     * Type 1 shows the not-wifi message, which hides itself after five seconds, and keeps detect
     * requests on. Type -1 shows a lasting no-network message and turns detect requests off. Any
     * other value hides the toast and turns them on. The toasts still obey isUIVisible, but the
     * detect setting changes regardless.
     */
    private void onBroadcastReceive() {
        netType = NetUtils.getActiveNetworkInfo(getApplicationContext());
        if(netType == 1) {
            showToast(R.string.ar_toast_not_wifi, true);
            ARServiceControl.getInstance().enableDetectRequest(true);
        } else if(netType == -1) {
            showToast(R.string.ar_toast_no_network, false);
            ARServiceControl.getInstance().enableDetectRequest(false);
        } else {
            hideToast();
            ARServiceControl.getInstance().enableDetectRequest(true);
        }
    }

    /**
     * Resets the label to "0%" before showing it, so an earlier download's figure is not seen
     * first.
     */
    private void onDownloaderStart(String url) {
        if (url.endsWith("bin")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadProgressText("0%");
                    setDownloadProgressVisible(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The percentage is computed in long arithmetic before the cast, so large byte counts do not
     * overflow. A total of zero would throw ArithmeticException. Only urls ending in "bin" drive
     * the model download label.
     */
    private void onDownloaderProgress(String url, long progress, long total) {
        if (url.endsWith("bin")) {
            // Worked case: 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50, shown
            // as "50%". The division truncates, so a label shows 100 only when progress equals
            // total.
            final int pro = (int)(progress*100/total);
            ArLog.d(TAG, "onProgress: Model " + pro);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadProgressText(pro+"%");
                }
            });
        }
    }

    /**
     * Completion hides the label without writing a final percentage.
     */
    private void onDownloaderComplete(String url) {
        if (url.endsWith("bin")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDownloadProgressVisible(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Hands the key and path to the camera view, then shows the move-on-screen toolbar titled with
     * the book name. Nothing happens once cameraView has been cleared in onDestroy.
     */
    private void handleBookDownloadCompleted(String interactionKey, String bookPath, String bookName) {
        if(cameraView != null){
            cameraView.handleBookDownloadCompleted(interactionKey, bookPath);
            showToolBarMOS();
            updateToolBarMosText(bookName);
        }
    }

    /**
     * The fps row stays hidden and its text views null unless ArApplication.fpsEnable is set. The
     * fps callbacks check both.
     */
    public void initFPSProfiler(){
        if(ArApplication.fpsEnable) {
            fpsLinearLayout = (LinearLayout) findViewById(R.id.fps);
            fpsLinearLayout.setVisibility(View.VISIBLE);
            fpsCamera = (TextView) findViewById(R.id.fps_camera);
            fpsAlgorithm = (TextView) findViewById(R.id.fps_algorithm);
            fpsRender = (TextView) findViewById(R.id.fps_render);
        }
    }

    /**
     * The three fps callbacks work the same way: the newest value is stored first and the runnable
     * reads the field when it runs, so a burst of changes shows the latest one.
     */
    @Override
    public void onCameraFPS(final int fps) {
        if(ArApplication.fpsEnable) {
            if (fpsCamera != null && fpsCameraText != fps) {
                fpsCameraText = fps;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fpsCamera.setText("Camera fps: " + fpsCameraText);
                    }
                });
            }
        }
    }

    @Override
    public void onCameraWithAlgorithmFPS(final int fps) {
        if(ArApplication.fpsEnable) {
            if (fpsAlgorithm != null && fpsAlgorithmText != fps) {
                fpsAlgorithmText = fps;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fpsAlgorithm.setText("Algorithm Camera fps: " + fpsAlgorithmText);
                    }
                });
            }
        }
    }

    @Override
    public void onRenderFPS(final int fps) {
        if(ArApplication.fpsEnable) {
            if (fpsRender != null && fpsRenderText != fps) {
                fpsRenderText = fps;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fpsRender.setText("Render fps: " + fpsRenderText);
                    }
                });
            }
        }
    }

    /**
     * Passes the scan animator's float value on each frame to the activity's onAnimationUpdate.
     * The weak reference lets frames after the activity's collection be dropped.
     */
    private static class ArAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private WeakReference<ArActivity> arActivityWeakReference;
        public ArAnimatorUpdateListener(ArActivity arActivity) {
            arActivityWeakReference = new WeakReference<ArActivity>(arActivity);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if(arActivityWeakReference != null && arActivityWeakReference.get() != null) {
                arActivityWeakReference.get().onAnimationUpdate((Float) animation.getAnimatedValue());
            }
        }
    }
}
