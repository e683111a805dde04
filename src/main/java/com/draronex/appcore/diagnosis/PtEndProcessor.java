/*
 * Ends a diagnosis session when the end packet arrives. It stops the real or dummy DAVM service
 * and marks the current package stopped. It then frees the shared buffer and adds location and
 * vehicle data to the report. Next it stops report collection and posts an end message carrying
 * the report id to the front end. Last, it resets VCI auto-detection.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.SharedMessage;

public class PtEndProcessor extends DiagnosisProcessor {

    protected PtEndProcessor(ProcessorContext context, int packType) {
        super(context, packType);
    }

    @Override
    protected void onEnter(int prevPacketType) {

    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage msg,
                             DAVMNotification notification) {

        // Both branches send the same sequence: STOP_VDI_SPEED only on a socket channel, then
        // STOP_LOW_LINK_DATA_LOG, then stop(false). The only difference is which client gets it.
        // In dummy mode the davmServiceClient argument is never touched.
        if (!getContext().isDummyDavmService()) {
            if (getContext().getVci() != null && getContext().getVci().getChannel() != null &&
                    getContext().getVci().getChannel().getChannelType() == VCIChannelImpl.TYPE_SOCKET) {
                davmServiceClient.control("STOP_VDI_SPEED", null);
            }
            davmServiceClient.control("STOP_LOW_LINK_DATA_LOG", null);
            davmServiceClient.stop(false);
        } else {
            if (getContext().getVci() != null && getContext().getVci().getChannel() != null &&
                    getContext().getVci().getChannel().getChannelType() == VCIChannelImpl.TYPE_SOCKET) {
                getContext().getDavmDummyServiceClient().control("STOP_VDI_SPEED", null);
            }
            getContext().getDavmDummyServiceClient().control("STOP_LOW_LINK_DATA_LOG", null);
            getContext().getDavmDummyServiceClient().stop(false);
        }

        getContext().getApplicationContext().getDiagnosticPackageManager()
                .registerPackageStopped(
                        getContext().getCurrentPackage().getApplicationId());

        // With more than one reference, every reference is released at once. For example, refCnt 3
        // leads to release(3). A count of exactly 1 is left as is.
        if (getContext().getGlobalBuffer() != null && getContext().getGlobalBuffer().refCnt() > 1) {
            getContext().getGlobalBuffer().release(getContext().getGlobalBuffer().refCnt());
        }

        String positionData = getContext().getApplicationContext().getLocationReporter().getLastPositionData();
        // A parse failure is logged and skipped, so the session still ends without a location.
        if (!TextUtils.isEmpty(positionData)) {
            try {
                GeoPosition latLonInfo = JSON.parseObject(positionData, GeoPosition.class);
                if (latLonInfo != null) {
                    DiagnosticReport.Location location = new DiagnosticReport.Location();
                    location.addr = latLonInfo.Address;
                    location.aoi = latLonInfo.AoiName;
                    location.lat = latLonInfo.Latitude;
                    location.lon = latLonInfo.Longitude;
                    location.poi = latLonInfo.PoiName;
                    getContext().getReportManager().getReportDataCollector().collectGeoLocation(location);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The location and vehicle data are collected before stopDiagnosisReportCollection is
        // called, which returns the report id.
        if (getContext().getVinDetailVehicleInformation() != null) {
            getContext().getReportManager().getReportDataCollector().collectVehicleModel(getContext().getVinDetailVehicleInformation().vehicleModel);
            getContext().getReportManager().getReportDataCollector().collectVehicleYear(getContext().getVinDetailVehicleInformation().vehicleYear);
        }

        int reportId = getContext().stopDiagnosisReportCollection();

        // By default the message carries code 0 and the DIAGNOSEEND text key. An external stop
        // reason replaces both.
        DiagnosticMessage.EndMessage endMessage = new DiagnosticMessage.EndMessage();
        endMessage.errorCode = 0;
        endMessage.errorText = "R.text.DIAGNOSEEND";
        if (getContext().getExternalStopReason() != null) {
            endMessage.errorCode = getContext().getExternalStopReason().code;
            endMessage.errorText = getContext().getExternalStopReason().text;
        }
        endMessage.reportId = reportId;

        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(endMessage));
        getContext().getGlobalDiagnosticMessage().setCode(ProcessorContext.PT_END);
        getContext().postDiagnosticMessageToFrontEnd();
        Boolean supportRebootVic = getContext().getApplicationSettings().getModelProfile().getSupportRebootVic();
        DeviceCompat.resetVCIAutoDetect(getContext().getContext(), supportRebootVic);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyServiceClient, SharedMessage message,
                                  DummyDAVMNotification notification) {
        // Passing a null client works only while isDummyDavmService() is true, because only the
        // non-dummy branch calls the client argument.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        return false;
    }

    @Override
    protected void onExit(int nextPacketType) {

    }
}
