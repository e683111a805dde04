/*
 * Hosts the app's Cordova web front end as the task's root activity and owns its window, splash
 * background and exit rules. onCreate works in a fixed order: it closes non-root instances,
 * creates a MainThreadHandler linked to this activity, makes the window fullscreen, publishes
 * screen size, prepares the background, and then loads the start page. The splash animation sits
 * in a static field, so it outlives one instance; MainThreadHandler messages stop or pause it.
 * Back presses and finish calls share a press counter and timestamp, so the process ends only
 * after two calls within two seconds, or through forceFinish.
 */
package com.peldatix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.peldatix.patch.IPatch;
import com.peldatix.patch.Patcher;
import com.peldatix.splash.FileDrawableProvider;
import com.peldatix.splash.ResourceOpenDrawableProvider;
import com.peldatix.splash.SplashAnimation;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.diagnostic.fs.Utils;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.DeviceLegacy;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

    private static final int REQUEST_CODE = 1024;

    // 退出应用计数。如果在有效时间内用户连退两次则退出应用
    private int finishCount = 0;

    // 标记只有在程序正常退出的情况下才会执行finish操作
    boolean isFinishForced = false;

    // 上次点击返回键时间
    long lastClickBackTimeStamp = 0;

    // 主线程handler
    private MainThreadHandler mainThreadHandler;

    // 当前程序
    private DiagnosticApplication myApplication;

    // 程序的插件
    private DiagnosticApplicationPlugin applicationPlugin;

    // 主线程handler
    public MainThreadHandler getMainThreadHandler()
    {
        return mainThreadHandler;
    }

    // 程序的插件
    public DiagnosticApplicationPlugin getApplicationPlugin()
    {
        return applicationPlugin;
    }

    // 程序的插件
    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin)
    {
        this.applicationPlugin = applicationPlugin;
        // Forwarding lets the handler's OPEN_URL case reach the Cordova activity; before onCreate
        // creates the handler, there is nothing to forward to.
        if(mainThreadHandler != null)
        {
            mainThreadHandler.setApplicationPlugin(applicationPlugin);
        }
    }

    /**
     * Static, so a later onCreate reuses it through changeActivity instead of reloading frames.
     * pauseBackgroundAnimation sets it back to null, which makes the next onCreate rebuild it.
     */
    private static SplashAnimation backgroundAnimation = null;

    /**
     * Maps each icon key chosen by changeAppIconAutomatically to a component of this package;
     * filled during onCreate.
     */
    private HashMap<String, ComponentName> iconComponents;

    /**
     * 程序首次被创建时
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The Cordova parent's onCreate loads the app config, which supplies the launchUrl used at
        // the end of this method.
        super.onCreate(savedInstanceState);

        AppUtils.setCurrentAppPackageName(getApplicationContext().getPackageName());

        Intent intent = getIntent();
        if(intent != null)
        {
            String msg = "onCreate has CATEGORY_LAUNCHER " + intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            msg += ", action " + intent.getAction();
            msg += ",taskId " + getTaskId();
            Log.d(TAG, msg);
        }

        // A second instance stacked on an existing task stops setting up here and closes, so the
        // task root keeps the only handler and web view. It closes through the activity's own
        // finish, as the override below counts back presses and would keep it open.
        if(!isTaskRoot())
        {
            Log.d(TAG, "not root activity,finish.");
            super.finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        // Cordova's cdvStartInBackground extra sends the whole task back, but setup below still
        // runs, so the page loads while hidden.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // The no-argument Handler constructor binds to the looper of the creating thread, which is
        // the main thread here. Linking the handler to this activity lets messages reach
        // resetBackground, forceFinish and pauseBackgroundAnimation.
        if(mainThreadHandler == null)
        {
            mainThreadHandler = new MainThreadHandler();
            mainThreadHandler.setMainActivity(this);
        }

        Patcher.getInstance().patch(IPatch.PatchOpportunities.WhenCreating, this, null);

        // 设置全屏
        setFullscreen();

        // 设置屏幕尺寸
        setScreenInch();

        initIconComponents();

        // The cast requires the manifest's application class to be DiagnosticApplication. Its
        // debug flag makes both the splash frames and the start page prefer files on internal
        // storage.
        myApplication = (DiagnosticApplication) getApplication();

        boolean isDebugFromApp = myApplication.getEnvironment().isDebug();
        setBackground(isDebugFromApp);

        // 非Wild设备且安全分区有效时，清除老APP的相关数据
        if(DeviceCompat.getDeviceType(this) != DeviceCompat.DeviceType.Wild)
        {
            if(Utils.isSecurePartitionValid())
            {
                // 清除老APP相关数据
                DeviceLegacy.clearLegacyAppData(this);
            }
        }

        // The local page replaces launchUrl only when debug is on and the file exists; a non-debug
        // environment loads launchUrl even if the file is present.
        String localIndexHtml = "/mnt/internal_sd/Diagnosis/launcher/index.html";
        boolean hasLocalIndexHtml = FileUtils.fileExists(localIndexHtml);
        if (isDebugFromApp && hasLocalIndexHtml)
        {
            super.loadUrl("file://" + localIndexHtml);
        }
        else
        {
            super.loadUrl(launchUrl);
        }
        ProductConfigList.getInstance().closeOtherProcess(this);
    }

    /**
     * Only when no earlier instance left an animation are frames loaded again.
     */
    private void setBackground(boolean isDebugFromApp)
    {
        if(backgroundAnimation != null)
        {
            backgroundAnimation.changeActivity(this);
            backgroundAnimation.start();
        }
        else
        {
            prepareBackgroundAnimation(isDebugFromApp);
        }
    }

    private void prepareBackgroundAnimation(boolean isDebugFromApp)
    {
        String localSplashDir = "/mnt/internal_sd/Diagnosis/launcher/www/img/splash";
        boolean hasLocalSplashDir = FileUtils.fileExists(localSplashDir);

        if(isDebugFromApp && hasLocalSplashDir)
        {
            // Case is ignored: S01.PNG and s2.png pass, while bg.png and splash.jpg do not.
            FilenameFilter filenameFilter = (dir, name) ->
            {
                name = name.toLowerCase();
                return name.startsWith("s") && name.endsWith(".png");
            };
            File splashDir = new File(localSplashDir);
            String[] files = splashDir.list(filenameFilter);
            backgroundAnimation = new SplashAnimation(this, files, new FileDrawableProvider());
        }
        else
        {
            try
            {
                // One asset frame becomes a static window background and returns before any
                // animation starts. Two or more frames become an animation. With no frames, or a
                // single frame that yields no drawable, no animation is made.
                String[] frames = this.getResources().getAssets().list("start-anim");
                ResourceOpenDrawableProvider drawableProvider = new ResourceOpenDrawableProvider(this);
                if(frames.length > 0)
                {
                    if(frames.length == 1)
                    {
                        Drawable drawable = drawableProvider.getDrawable(frames[0]);
                        if(drawable != null)
                        {
                            this.getWindow().setBackgroundDrawable(drawable);
                            return;
                        }
                    }
                    else
                    {
                        backgroundAnimation = new SplashAnimation(this, frames, drawableProvider);
                    }

                }
            }
            catch(IOException e)
            {
                // A failed asset listing only prints the trace; the activity goes on with no
                // animation.
                e.printStackTrace();
            }
        }

        if(backgroundAnimation != null)
        {
            setFirstFrameInterval();
            backgroundAnimation.start();
        }
    }

    /**
     * Stops the animation but keeps the static reference, so the next onCreate takes the reuse
     * path in setBackground.
     */
    public void resetBackground()
    {
        if(backgroundAnimation != null)
        {
            backgroundAnimation.stop();
        }
    }

    /**
     * Pausing and then dropping the reference makes the next onCreate build a fresh animation
     * rather than resume this one.
     */
    public void pauseBackgroundAnimation()
    {
        if(backgroundAnimation != null)
        {
            backgroundAnimation.pause();
            backgroundAnimation = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Any touch clears the press count. For example, back, touch, back shows the toast twice
        // and does not exit.
        finishCount = 0;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }

    /**
     * From Android 12 the default Back only moves a task-root activity to the back; finish holds
     * the double-press rule.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * 两次点击返回，且第一次与第二次的时间间隔小于2秒，然后退出应用
     */
    @Override
    public void finish()
    {
        // Exit is assumed and then cleared in each non-exit case. An unforced first call shows the
        // toast and stores the time. A second call exits unless two whole seconds have passed. Any
        // higher count stays open.
        boolean goingToExiting = true;

        if (!isFinishForced)
        {
            finishCount++;
            if (finishCount == 1)
            {
                goingToExiting = false;
                lastClickBackTimeStamp = System.currentTimeMillis();
                JavascriptEvent.ApplicationMessage msg = new JavascriptEvent.ApplicationMessage();
                msg.msgType = "TOAST";
                msg.toastText = "R.text.PRESS_AGAIN_TO_EXIT";

                JavascriptEvent event = new JavascriptEvent<>();
                event.setFrom("Application");
                event.setData(msg);
                event.setCode("APP_MESSAGE");
                // Without a plugin the press still counts, but no toast reaches the front end.
                if(applicationPlugin != null)
                {
                    applicationPlugin.notifyEventToFrontEndpoint(event);
                }
            }
            else if (finishCount == 2)
            {
                long sinceFirstPress = System.currentTimeMillis() - lastClickBackTimeStamp;
                // Integer division gives whole seconds: presses 1999 ms apart give 1 and exit,
                // while 2000 ms apart give 2. The recursive call then sees count 0, raises it to
                // 1, stamps a new time and shows the toast again.
                if (sinceFirstPress / 1000 >= 2)
                {
                    // 超时，重新计数并当作第一次点击处理
                    finishCount = 0;
                    finish();
                    goingToExiting = false;
                }
            }
            else
            {
                goingToExiting = false;
            }
        }

        // Exit order: the plugin ends the application, the application releases its resources, and
        // the activity finishes. Then System.exit(0) ends the process, so static state such as the
        // animation goes with it.
        if(goingToExiting)
        {
            if(applicationPlugin != null)
            {
                applicationPlugin.endApplication();
            }
        }

        if (myApplication != null)
        {
            if(goingToExiting)
            {
                myApplication.releaseResource();
            }
        }

        if(goingToExiting)
        {
            super.finish();
            System.exit(0);
        }
    }

    /**
     * 强制退出函数，在需要退出应用时调用
     */
    public void forceFinish()
    {
        // The flag is never cleared, so finish skips the press counting and exits at once; this is
        // reached through FINISH_APP messages.
        isFinishForced = true;
        finish();
    }

    // 设置全屏
    public void setFullscreen()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // requestWindowFeature must come before the content view is set, which Cordova does on the
        // first loadUrl, so setFullscreen has to stay ahead of loadUrl in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // 取消全屏
    public void quitFullScreen()
    {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 程序回到前台
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, before the resume patches.
        ApkVirtualDiagnosisPackageManager.killExclusiveApps(this);

        Patcher.getInstance().patch(IPatch.PatchOpportunities.WhenResume, this, null);
    }

    // 【程序暂存】程序进入后台
    @Override
    protected void onPause() {
        super.onPause();
        // Only non-Wild devices that are not activated stop the animation on pause; on others it
        // keeps running.
        stopAnimationForActivityPause();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if(intent != null)
        {
            String msg = "onNewIntent has CATEGORY_LAUNCHER " + intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            msg += ", action " + intent.getAction();
            msg += ",taskId " + getTaskId();
            Log.d(TAG, msg);
        }
    }

    public MainActivity()
    {
    }

    // 判断屏幕尺寸（英寸）
    private void setScreenInch()
    {
        ScreenInfo screenInfo = new ScreenInfo(this);
        // Stored in static DeviceCompat fields, where other code reads them once onCreate has run.
        DeviceCompat.ScreenInch = screenInfo.getScreenInch();
        DeviceCompat.ScreenWidth = screenInfo.getScreenWidth();
        DeviceCompat.ScreenHeight = screenInfo.getScreenHeight();
    }

    /**
     * Device model containing "G2" uses KeyIcon; app model "A30UK" uses A30UKIcon; "ASD60" leaves
     * the icon as it is; anything else uses DraronexIcon.
     */
    private void changeAppIconAutomatically() {
        String deviceModel = DeviceCompat.getModel(this);
        String appModel = DeviceCompat.getApplicationModel(this);
        String iconKey = "DraronexIcon";
        // The device-model test is a substring match and runs first, so a device model such as
        // X-G2 gets KeyIcon even when the app model is A30UK.
        if (deviceModel.indexOf("G2") >= 0) {
            iconKey = "KeyIcon";
        } else if (appModel.equals("A30UK")) {
            iconKey = "A30UKIcon";
        } else if (appModel.equals("ASD60")) {
            return;
        }

        switchAppIconTo(iconKey);
    }

    private void switchAppIconTo(String iconKey) {

    }

    private void initIconComponents() {
        iconComponents = new HashMap<String, ComponentName>();

        ComponentName draronexIcon = new ComponentName(this, "com.peldatix.DraronexIconActivity");
        iconComponents.put("DraronexIcon", draronexIcon);

        ComponentName keyIcon = new ComponentName(this, "com.peldatix.KeyIconActivity");
        iconComponents.put("KeyIcon", keyIcon);

        ComponentName a30ukIcon = new ComponentName(this, "com.peldatix.A30UKIconActivity");
        iconComponents.put("A30UKIcon", a30ukIcon);
    }

    private void setFirstFrameInterval()
    {
        // The value 500 is passed only on non-Wild devices that are not activated; others keep the
        // animation's own first-frame timing.
        if(DeviceCompat.getDeviceType(this) != DeviceCompat.DeviceType.Wild)
        {
            if(!DeviceCompat.isActivated(this))
            {
                if(backgroundAnimation != null)
                {
                    backgroundAnimation.setFirstTimeFirstFrameInterval(500);
                }
            }
        }
    }

    private void stopAnimationForActivityPause()
    {
        if(DeviceCompat.getDeviceType(this) != DeviceCompat.DeviceType.Wild)
        {
            if(DeviceCompat.isActivated(this))
            {

            }
            else
            {
                long elapsedTime = SystemClock.elapsedRealtime();
                Log.d(TAG,"elapsedRealtime " + elapsedTime);
                if(backgroundAnimation != null)
                {
                    backgroundAnimation.stop();
                }
            }
        }
    }

    private void writeLaunchedTime()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("appPrivate",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastLaunchedTimestamp",System.currentTimeMillis());
        editor.apply();
    }

    private void writeLaunchedTime(long timeStamp)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("appPrivate",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastLaunchedTimestamp",timeStamp);
        editor.apply();
    }

    private long readLaunchedTime()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("appPrivate",Context.MODE_PRIVATE);
        return sharedPreferences.getLong("lastLaunchedTimestamp",0);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the last frame stream is closed. The static reference stays set, so the next
        // onCreate takes the reuse path in setBackground.
        if(backgroundAnimation != null)
        {
            backgroundAnimation.closeLastFrameStream();
        }
    }

}
