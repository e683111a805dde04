/*
 * Defines the event object passed to the JavaScript side and the payload classes carried in its
 * data field. An event holds a code, a data value and a from string, and its setters return the
 * same instance so calls can be chained. toStringJson builds the JSON text by hand and toString
 * uses fastjson. Most nested classes are plain public-field holders that pair a result with
 * errorCode and errorText, plus string constants for operation or state codes. VinVehicleInfo and
 * its items write their own JSON through String.format.
 */
package com.peldatix;

import android.text.TextUtils;

import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.fs.manager.iNode;

import java.io.Serializable;

public class JavascriptEvent<DType> implements Serializable {
    private String code;
    private DType data;
    private String from;

    public String getCode() {
        return this.code;
    }

    /**
     * Every setter returns this, so calls chain, for example new
     * JavascriptEvent<String>().setCode("X").setData(json).
     */
    public JavascriptEvent<DType> setCode(String code) {
        this.code = code;
        return this;
    }

    /**
     * Writes the same string into both code and from.
     */
    public JavascriptEvent<DType> setCodeAndFrom(String codeAndFrom) {
        this.code = codeAndFrom;
        this.from = codeAndFrom;
        return this;
    }

    public String getFrom() {
        return this.from;
    }

    public JavascriptEvent<DType> setFrom(String from) {
        this.from = from;
        return this;
    }

    public DType getData() {
        return this.data;
    }

    public JavascriptEvent<DType> setData(DType data) {
        this.data = data;
        return this;
    }

    /**
     * Worked example: code "OK", data null and from null give {"code":"OK","data":null,"from":""}.
     * code and from are quoted but not escaped. data is appended unquoted, so a String holding
     * JSON text is embedded as JSON.
     */
    public String toStringJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"code\":");
        builder.append(this.checkParam(this.code));
        builder.append(",\"data\":");
        builder.append(this.checkParam(this.data));
        builder.append(",\"from\":");
        builder.append(this.checkParam(this.from));
        builder.append("}");
        return builder.toString();
    }

    /**
     * data must be a String or null, because it is cast to String. A null or empty string becomes
     * the literal null. Any other text is returned unchanged and unquoted.
     */
    private String checkParam(DType param) {
        if (param == null) {
            return "null";
        } else {
            String str = (String) param;
            return !TextUtils.isEmpty(str) ? str : "null";
        }
    }

    /**
     * The overload is chosen at compile time: code and from are String, so they use this method,
     * while data has type DType and can only use the other one. A null or empty value becomes an
     * empty quoted string.
     */
    private String checkParam(String param) {
        return TextUtils.isEmpty(param) ? "\"\"" : "\"" + param + "\"";
    }

    public String toString() {
        // fastjson serializes the event reflectively, so this output can differ from toStringJson,
        // which has its own null and quoting rules.
        return com.alibaba.fastjson.JSON.toJSONString(this);
    }

    public static class ActivateResult implements Serializable {
        public int errorCode;
        public String errorText;

        public ActivateResult() {
        }
    }

    /**
     * errorCode is a boxed Integer here, so it can be null, unlike the int error codes in the
     * other result classes, which default to 0.
     */
    public static class PackageInstallResult implements Serializable {
        public String path;
        public boolean success;
        public String errorText;
        public Integer errorCode;

        public PackageInstallResult() {
        }
    }

    public static class PrintPdfState implements Serializable {
        public String filePath;
        public boolean state;

        public PrintPdfState() {
        }
    }

    public static class VinVehicleInfo implements Serializable {
        public String vin;
        public JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem[] items;

        /**
         * vin goes between quotes unescaped, and a null vin prints as "null" inside the quotes.
         * items are rendered by toJsonArrayString.
         */
        public String toString() {
            return String.format("{\"vin\":\"%s\",\"items\":%s}", this.vin,
                    JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem.toJsonArrayString(this.items));
        }

        public static class VinVehicleInfoItem implements Serializable {
            public String packageCode;
            public String vehicleName;
            public String category;

            public VinVehicleInfoItem() {
            }

            /**
             * %s turns a null field into the text null, so a missing category prints as
             * "category":"null".
             */
            public String toString() {
                return String.format("{\"packageCode\":\"%s\",\"vehicleName\":\"%s\",\"category\":\"%s\"}",
                        this.packageCode, this.vehicleName, this.category);
            }

            /**
             * A null array gives null and an empty one gives []. Otherwise each item's toString is
             * appended with a trailing comma and the last comma is cut. With two items A and B
             * this builds "[A,B," then "[A,B]".
             */
            public static String toJsonArrayString(VinVehicleInfoItem[] data) {
                if (data == null) {
                    return "null";
                } else if (data.length == 0) {
                    return "[]";
                } else {
                    String jsonString = "[";

                    for (int i = 0; i < data.length; ++i) {
                        jsonString = jsonString + data[i].toString() + ",";
                    }

                    if (jsonString.length() > 1) {
                        jsonString = jsonString.substring(0, jsonString.length() - 1);
                    }

                    jsonString = jsonString + "]";
                    return jsonString;
                }
            }
        }
    }

    public static class SelfTestItemResult implements Serializable {
        public int item;
        public boolean state;

        public SelfTestItemResult() {
        }
    }

    public static class SendMailResult implements Serializable {
        public boolean state;
        public int errorCode;
        public String errorText;

        public SendMailResult() {
        }
    }

    public static class ApplicationMessage implements Serializable {
         public static final String MESSAGE_TYPE_TOAST = "TOAST";
        public static final String MESSAGE_TYPE_EXITING = "EXITING";
        public String msgType;
        public String toastText;

        public ApplicationMessage() {
        }
    }

    /**
     * Adds errorCode and errorText to the fields inherited from ListFileResult, so one object
     * carries both the listing and the failure details.
     */
    public static class ECUDataListFileResult extends ListFileResult {
        public int errorCode;
        public String errorText;

        public ECUDataListFileResult() {
        }
    }

    public static class ECUDataUpdataResult implements Serializable {
        public String data;
        public int errorCode;
        public String errorText;

        public ECUDataUpdataResult() {
        }
    }

    public static class ECUDataUserScoreResult extends UserScoreResult {
        public int errorCode;
        public String errorText;

        public ECUDataUserScoreResult() {
        }
    }

    public static class EcuDataLocalResult extends EcuDataLocalModel {
        public int errorCode;
        public String errorText;

        public EcuDataLocalResult() {
        }
    }

    public static class ExternalApp implements Serializable {
        public String appId;
        public String packageName;
        public String url;

        public ExternalApp() {
        }
    }

    public static class RestApiResult implements Serializable {
        public int errorCode;
        public String errorText;
        public String data;
        public String url;

        public RestApiResult() {
        }
    }

    /**
     * Adds no fields, so it carries the state, errorCode and errorText inherited from
     * SendMailResult.
     */
    public static class UploadVinResult extends SendMailResult implements Serializable {
        public UploadVinResult() {
        }
    }

    /**
     * The sizes here are primitive longs and default to 0. The success, failed and canceled counts
     * sit next to a single state code.
     */
    public static class UserDownloadState implements Serializable {
        public static final String STATE_TASK_END = "TASK_END";
        public static final String STATE_COMPLETED = "COMPLETED";
        public static final String STATE_PROGRESS = "PROGRESS";
        public static final String STATE_START = "START";
        public String url;
        public int errorCode;
        public String errorText;
        public String state;
        public boolean canceled;
        public int successNum;
        public int failedNum;
        public int canceledNum;
        public boolean hasError;
        public long currentSize;
        public long totalSize;
        public String targetFile;

        public UserDownloadState() {
        }
    }

    public static class VINDatabaseState implements Serializable {
        public static final String OPERATION_INSTALL = "INSTALL";
        public static final String OPERATION_DOWNLOAD = "DOWNLOAD";
        public static final String OPERATION_REMOTE_CHECK = "REMOTE_CHECK";
        public static final String OPERATION_UNINSTALL = "UNINSTALL";
        public static final String OPERATION_LOCAL_CHECK = "LOCAL_CHECK";
        public static final String OPERATION_STATE_BEGIN = "BEGIN";

        public static final String OPERATION_STATE_END = "END";
        /**
         * Nests a DownloadProgressResult, so a download step can report progress inside the
         * database state.
         */
        public DownloadProgressResult downloadState;
        public String optCode;
        public String optStat;
        public boolean state;

        public VINDatabaseState() {
        }
    }

    public static class DataStreamPlayerState implements Serializable {
        public static final String OPERATION_STOP = "STOP";
        public static final String OPERATION_START = "START";
        public static final String OPERATION_FRAME = "FRAME";
        public static final String OPERATION_RESUME = "RESUME";
        public static final String OPERATION_PAUSE = "PAUSE";
        public DataStreamPlayerNotification notification;
        public String optCode;
        public boolean state;

        public DataStreamPlayerState() {
        }
    }

    public static class DataStreamRecorderState implements Serializable {
        public static final String OPERATION_STOP = "STOP";
        public static final String OPERATION_START = "START";
        public String optCode;
        public boolean state;

        public DataStreamRecorderState() {
        }
    }

    public static class StorageOperationResult implements Serializable {
        public static final String OPERATION_DEL_NODE = "DEL_NODE";
        public static final String OPERATION_ADD_NODE = "ADD_NODE";
        public static final String OPERATION_COPY_NODE = "COPY_NODE";
        public static final String OPERATION_LIST_NODE = "LIST_NODE";
        /**
         * Holds the nodes returned for a list operation. fromPath and toPath give the source and
         * target of a copy.
         */
        public iNode[] list;
        public String optCode;
        public boolean state;
        public String fromPath;
        public String toPath;

        public StorageOperationResult() {
        }
    }

    public static class DownloadProgressResult implements Serializable {
        public String url;
        public int progress;
        public String owner;
        /**
         * currentSize and totalSize are boxed Long, so they can be null when a size is unknown;
         * UserDownloadState's sizes instead default to 0.
         */
        public Long currentSize;
        public Long totalSize;

        public DownloadProgressResult() {
        }
    }
}
