/*
 * Runs UI work for messages posted to it, dispatching on msg.what to the print adapter, the
 * activity or AppUtils. MainActivity builds it in onCreate with the no-argument constructor, so it
 * runs on that thread's looper, and hands it the activity. The plugin and print adapter arrive
 * later through setters. The print and activity cases do nothing while their target is unset, and
 * unknown codes fall to the base Handler.
 */
package com.peldatix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.AppUtils;

/**
 * 主线程消息处理
 */
public class MainThreadHandler extends Handler
{
    /**
     * The what codes handled below; each value must stay distinct because it selects exactly one
     * case.
     */
    public static final int PRINT_PDF = 0;
    public static final int OPEN_URL = 1;
    public static final int RESET_BACKGROUND = 2;
    public static final int FINISH_APP = 3;
    public static final int OPEN_ACTIVITY_GUIDE = 4;
    public static final int SCREEN_ON = 5;
    public static final int SCREEN_OFF = 6;
    public static final int PAUSE_BACKGROUND_ANIMATION = 7;

    private PrintAdapter printAdapter;
    private MainActivity mainActivity;
    private DiagnosticApplicationPlugin applicationPlugin;

    public PrintAdapter getPrintAdapter()
    {
        return printAdapter;
    }

    public void setPrintAdapter(PrintAdapter printAdapter)
    {
        this.printAdapter = printAdapter;
    }

    public DiagnosticApplicationPlugin getApplicationPlugin()
    {
        return applicationPlugin;
    }

    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin)
    {
        this.applicationPlugin = applicationPlugin;
    }

    public MainActivity getMainActivity()
    {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    /**
     * 处理主线程消息
     *
     * @param msg
     */
    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case PRINT_PDF:
                if(printAdapter != null)
                {

                    // The sender's Bundle carries path, pages and printImg. A missing pages or
                    // printImg reads as 0 or false, and false selects the report route in
                    // PrintAdapter.
                    Bundle datas = msg.getData();
                    printAdapter.print(datas.getString("path"),datas.getInt("pages"),datas.getBoolean("printImg"));
                }
                break;
            case OPEN_URL:
            {
                Bundle datas = msg.getData();

                // The url and mimeType come from the message Bundle. The activity passed on is
                // taken from the plugin's Cordova interface, not from the mainActivity field.
                String url = datas.getString("url");
                String mimeType = datas.getString("mimeType");
                AppUtils.openUri(url,mimeType,applicationPlugin.cordova.getActivity());
                break;
            }
            case RESET_BACKGROUND:
            {
                if(mainActivity != null)
                {
                    mainActivity.resetBackground();
                }
                break;
            }
            case FINISH_APP:
            {
                if(mainActivity != null)
                {
                    // forceFinish bypasses the double-press rule and ends the process.
                    mainActivity.forceFinish();
                }
                break;
            }
            case OPEN_ACTIVITY_GUIDE:
            {
                AppUtils.openGuide(mainActivity);
                break;
            }
            case SCREEN_ON:
            {
                if(mainActivity != null)
                {
                    // The keep-screen-on flag is set on the decor view, so it applies only while
                    // this window is showing.
                    mainActivity.getWindow().getDecorView().setKeepScreenOn(true);
                }
                break;
            }
            case SCREEN_OFF:
            {
                if(mainActivity != null)
                {
                    mainActivity.getWindow().getDecorView().setKeepScreenOn(false);
                }
                break;
            }
            case PAUSE_BACKGROUND_ANIMATION:
            {
                if(mainActivity != null)
                {
                    mainActivity.pauseBackgroundAnimation();
                }
                break;
            }
            default:
                super.handleMessage(msg);
        }
    }
}
