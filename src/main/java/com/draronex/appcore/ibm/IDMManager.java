/*
 * Keeps a local database of IDM-to-package mappings in step with the cloud configuration service,
 * and answers lookups by IDM and package name. Public requests only post messages to the schedule
 * machine's handler, so the network call, the database writes and the JSON parsing all run inside
 * handleMessage. Starting the machine queues a fetch three seconds later. A successful fetch
 * builds mapping models and posts an insert message, which wipes the table and stores the new
 * list. A select request parses the JSON "data" field, formats the IDM as hex, looks up the
 * matching row and reports it, or null, through the INoticeQueryIbm callback given at
 * construction.
 */
package com.draronex.appcore.ibm;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.IDMMappingDatabase;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.dcloud.IBMConfigService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.IBMBindResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IDMManager extends ScheduleMachine implements IIDM {

    /**
     * Message codes handled in handleMessage; each public entry point posts one of them instead of
     * doing the work on the caller's thread.
     */
    private static final int WHAT_GET_IBM_NET_CONFIGDATAS = 2047;

    private static final int WHAT_IBM_INSERT = 2048;

    private static final  int WHAT_SELECT_IBM_URI = 2049;

    private ApplicationContext application;

    private IDMMappingDatabase ibmMappingDatabase;

    private IBMConfigService service;

    /**
     * Receives every lookup answer; when it is null, select messages are dropped without any work
     * being done.
     */
    private INoticeQueryIbm iNoticeQuery;

    public interface INoticeQueryIbm
    {
        /**
         * Called from handleMessage with the row found by selectMapping, or with null when the
         * input is empty or has no package name.
         */
        void onCallback(IDMMappingModel result);
    }

    /**
     * Hold the IDM and package name of the most recent lookup; they are overwritten by each parsed
     * select message.
     */
    private String dianosIDM;
    private String dianosPackName;

    public IDMManager(ApplicationContext application,INoticeQueryIbm iNoticeQuery) {
        this.application = application;
        this.iNoticeQuery = iNoticeQuery;
        ibmMappingDatabase = new IDMMappingDatabase(this.application.getContext());
        ApplicationEnvironmentBuilder environmentBuilder = application.getEnvironmentBuilder();
        ApplicationEnvironment environment = environmentBuilder.getEnvironment();
        // The service endpoint is read once here, so later changes to the model profile do not
        // affect this instance.
        service = new IBMConfigService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
    }

    @Override
    public void clear()
    {
        ibmMappingDatabase.clear();
    }

    @Override
    public void synIBMDataToDatabase(final List<IDMMappingModel> needList)  {
        // When no handler is available, the list is dropped and nothing is written.
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return;
        Message message = handler.obtainMessage();
        message.what = WHAT_IBM_INSERT;
        message.obj = needList;
        handler.sendMessage(message);
    }

    @Override
    public void getIBMNetConfigDatas() {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return;
        // The fetch runs three seconds after the request rather than at once.
        handler.sendEmptyMessageDelayed(WHAT_GET_IBM_NET_CONFIGDATAS, 3000);
    }

    @Override
    public void selectIBMURI( String jsonString) {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null)
            return;
        Message message = handler.obtainMessage();
        message.what = WHAT_SELECT_IBM_URI;
        message.obj = jsonString;
        handler.sendMessage(message);
    }


    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // Every start queues one delayed fetch of the mapping configuration.
        getIBMNetConfigDatas();
    }

    /**
     * Walks application, builder, environment and user, and returns an empty string if any link is
     * null or the session ID is empty; the fetch treats an empty result as "not logged in".
     */
    private String getSessionID()
    {
        String sessionId = "";

        if(application!=null)
        {
            ApplicationEnvironmentBuilder environmentBuilder = application.getEnvironmentBuilder();
            if(environmentBuilder !=null)
            {
                ApplicationEnvironment environment = environmentBuilder.getEnvironment();
                if(environment !=null)
                {
                    LoginServiceResult user = environment.getUser();
                    if( user != null && !TextUtils.isEmpty(user.SessionID))
                        sessionId = user.SessionID;
                }
            }
        }
        return sessionId;
    }

    /**
     * Same null-safe walk as getSessionID, ending at the user profile; yields an empty string when
     * no culture is set.
     */
    private String getCulture()
    {
        String culture = "";
        if(application!=null)
        {
            ApplicationEnvironmentBuilder environmentBuilder = application.getEnvironmentBuilder();
            if(environmentBuilder !=null)
            {
                ApplicationEnvironment environment = environmentBuilder.getEnvironment();
                if(environment !=null)
                {
                    ApplicationSettings settings = environment.getSettings();
                    if(settings !=null)
                    {
                        UserProfile userProfile = settings.getUserProfile();
                        if(userProfile!=null && !TextUtils.isEmpty(userProfile.getCulture()))
                            culture = userProfile.getCulture();
                    }
                }
            }
        }
        return culture;
    }

    @Override
    protected void handleMessage(Message msg) throws IOException
    {
        switch (msg.what)
        {
            case WHAT_GET_IBM_NET_CONFIGDATAS: {

                CallServiceParameter parameter = new CallServiceParameter();
                parameter.Content = "name=sb";
                parameter.SessionID = getSessionID();
                parameter.CultureInfo = getCulture();
                // Without a session the fetch is abandoned, and nothing in this method queues it
                // again.
                if (TextUtils.isEmpty(parameter.SessionID))
                    return;

                OperatingResult<StateResult<List<IBMBindResult>>> result = service.getBindIBMConfig(parameter);

                // The response is used only when the result, its payload and the data list are all
                // present and the code is 0; otherwise the stored mappings stay as they are.
                if (result != null && result.Result != null && result.Result.code == 0 && result.Result.data != null) {
                    List<IBMBindResult> resultList = result.Result.data;
                    List<IDMMappingModel> needList = new ArrayList<>();

                    for (IBMBindResult one : resultList) {
                        IDMMappingModel model = new IDMMappingModel();
                        model.idm = one.idm;
                        model.packid = one.packid;
                        // Each row is stamped with the time of this fetch, so all rows from one
                        // response share nearly the same timestamp.
                        model.time = DateTimeUtils.getInstance().setDefFormat().getCurrentTime();
                        needList.add(model);
                    }

                    // This posts an insert message back to the same handler, so the database write
                    // runs as a later message, not inline here.
                    synIBMDataToDatabase(needList);
                }
                break;
            }
            case WHAT_IBM_INSERT:
            {
                // The table is emptied first, so that it holds only the latest fetched set instead
                // of adding new rows beside old ones.
                clear();
                List<IDMMappingModel> list = (List<IDMMappingModel>) msg.obj;
                ibmMappingDatabase.insert(list);
                break;
            }
            case WHAT_SELECT_IBM_URI:
            {
                if(iNoticeQuery==null)
                    return;

                String jsonString = (String) msg.obj;
                if(TextUtils.isEmpty(jsonString))
                {
                    iNoticeQuery.onCallback(null);
                    return;
                }
                else
                {
                    // Empty or null input has already been answered above, so parsing only sees
                    // non-empty text.
                    JSONObject jsonObject = JSON.parseObject(jsonString);
                    if(jsonObject.isEmpty())
                    {
                        iNoticeQuery.onCallback(null);
                        return;
                    }
                    if(!jsonObject.containsKey("data"))
                        return;

                    String dataStr = jsonObject.getString("data");
                    if(TextUtils.isEmpty(dataStr))
                        return;

                    DiagnosticMessage.CtrlIDMMessage idmMessage = null;
                    try {
                        // Parse failures are caught and printed; idmMessage then stays null and
                        // the lookup ends at the next check.
                        idmMessage = JSON.parseObject(dataStr, DiagnosticMessage.CtrlIDMMessage.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(idmMessage == null)
                        return;
                    // The IDM is turned into an eight-digit upper-case hex string to match how
                    // mappings are keyed, e.g. 4660 becomes "0x00001234".
                    dianosIDM = String.format("0x%08X",idmMessage.idm);
                    dianosPackName = idmMessage.packName;
                    if(TextUtils.isEmpty(dianosPackName) || TextUtils.isEmpty(dianosIDM))
                    {
                        iNoticeQuery.onCallback(null);
                        return;
                    }
                    // The lookup uses both the hex IDM and the package name; the callback receives
                    // whatever selectMapping returns for that pair.
                    IDMMappingModel mapping = ibmMappingDatabase.selectMapping(dianosIDM,dianosPackName);
                    if(iNoticeQuery!=null)
                        iNoticeQuery.onCallback(mapping);
                }
                 break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
