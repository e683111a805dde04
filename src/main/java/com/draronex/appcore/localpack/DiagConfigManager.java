/*
 * Asks the cloud configuration service which diagnostic packages this device's serial number
 * should drop, then applies the answer. Starting the machine queues the first request three
 * seconds later. doGetConfigOper polls every five seconds while no user is logged in, and retries
 * after ten seconds on a null or failed result. On success, each returned soft_code is recorded in
 * the filter that checkIsDelPackage checks. "delete" entries are uninstalled and queued in the
 * upgrade cache, while "hide" entries are only marked uninstalled in the local package cache.
 */
package com.draronex.appcore.localpack;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于从服务器取回需要被删除诊断包列表
 */

public class DiagConfigManager extends ScheduleMachine{


    private static final String TAG = "DiagConfig";


    private  DiagConfigService service;

    private  static  final int WHAT_GET_CONFIGOPER =0x00;

    private ApplicationEnvironment environment;

    private ApplicationContext applicationContext;

    /**
     * Filled on each successful fetch and never trimmed here, so entries from earlier fetches
     * remain.
     */
    private List<String> delDiagsfilter;

    public DiagConfigManager(ApplicationContext appContext)
    {
        applicationContext = appContext;
        environment  = appContext.getEnvironmentBuilder().getEnvironment();
        service = new DiagConfigService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        delDiagsfilter = new ArrayList<>();
    }

    /**
     * Returns the live list, so callers see entries added by later fetches.
     */
    public List<String> getDiagsFilter()
    {
        return delDiagsfilter;
    }

    public void getConfigOper(int delay)
    {
        Handler handler = getScheduleHandlerIfAvailable();

        if (handler == null)
            return;
        handler.sendEmptyMessageDelayed(WHAT_GET_CONFIGOPER,delay);
    }

    /**
     * Returns false for an empty filter; otherwise the name must match a recorded soft_code
     * exactly.
     */
    public  boolean checkIsDelPackage(String packageName)
    {
        if(delDiagsfilter == null || delDiagsfilter.size() == 0){
            return false;
        }
        else {
            return delDiagsfilter.contains(packageName);

        }
    }


    @Override
    protected void onStart() {
        // An exception from the base start is printed and swallowed, so the first request is still
        // queued.
        try {
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getConfigOper(3000);
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == WHAT_GET_CONFIGOPER) {
            doGetConfigOper();
        }

    }

    private void doGetConfigOper()
    {
        // With no logged-in user yet, the request is rescheduled in five seconds and repeats until
        // a user appears.
        if (environment.getUser() == null) {
            getConfigOper(5000);
            return;
        }
        CallServiceParameter parameter = new CallServiceParameter();
        parameter.SessionID = environment.getUser().SessionID;
        String sn = environment.getSettings().getUserProfile().getSerialNo();
        parameter.Content = "sn="+sn;
        parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        OperatingResult<StateResult<List<DiagConfigModel>>> result = service.getConfigOper(parameter);
        // A null result or a non-zero ErrorCode schedules a retry in ten seconds; only a non-null
        // failure is logged.
        if(result ==null || result.ErrorCode!=0)
        {
            getConfigOper(10000);
            if (result == null)
                return;
            Log.d(TAG, "error,"+result.ErrorCode+":"+result.Message);
        }
        else
        {
            // The success path schedules no further request, so after one good response nothing
            // more is fetched until the machine is started again.
            List<DiagConfigModel> diagList = result.Result.data;
            Log.d(TAG, "get configuration succeed");
            if(diagList!=null && diagList.size()>0)
            {
                for (DiagConfigModel item :diagList) {

                    // Every item's code enters the filter, whatever its operation type, including
                    // types other than "delete" and "hide".
                    delDiagsfilter.add(item.soft_code);
                    if(item.oper_type.equals("delete"))
                    {
                        this.applicationContext.getDiagnosticPackageManager().uninstall(item.soft_code);
                        this.applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(item.soft_code);
                    }
                    else if(item.oper_type.equals("hide"))
                    {
                        this.applicationContext.getLocalPackageCache().packageUninstalled(item.soft_code);
                    }
                }

                // Clears the returned list once all items have been applied.
                diagList.clear();
            }
        }
    }

}
