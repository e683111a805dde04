/*
 * Gathers device identity (serial number, model, hardware id, OS version and language) and formats
 * it as a form-style request body. The no-argument constructor fills the fields from Device and
 * the user profile file through ContextHolder. Builder(context) then overwrites all five with
 * DeviceCompat values and returns this, so a chain such as new
 * VersionParameter().Builder(ctx).Println() runs both sources, and the later one wins.
 * BuilderRequestPost turns the current fields into the body string.
 */
package com.draronex.dcloud.models;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.Device;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionParameter {

    public String sno;
    public String model;
    public String hwid;
    public String osv;
    public String characters;

    /**
     * Every lookup here goes through ContextHolder.getContext(), so a usable context must already
     * be available when the object is constructed.
     */
    public VersionParameter(){
        hwid = Device.getDeviceID(ContextHolder.getContext());
        model = Device.getModel(ContextHolder.getContext());
        sno = Device.getSerialNo(ContextHolder.getContext());
        String userProfilePath = ProfileFileManager.getProfileFile(ContextHolder.getContext());
        // The File is built before the emptiness check below, so getProfileFile must not return
        // null here.
        File userProfile = new File(userProfilePath);
        // 优先使用用户配置中的语言，否则使用系统语言
        if (!TextUtils.isEmpty(userProfilePath) && new File(userProfilePath).exists()){
            String userProfileStr = FileUtils.readAllText(userProfile,"utf-8");
            try {
                JSONObject object = new JSONObject(userProfileStr);
                // Only userProfile.culture is read. If either key is missing, characters stays
                // null and the system-language fallback below applies.
                if (!object.isNull("userProfile")){
                    object = object.optJSONObject("userProfile");
                    if (!object.isNull("culture")){
                        characters = object.optString("culture");
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, and characters then falls back to the system
                // language.
                e.printStackTrace();
            }
            // This fallback also covers a culture that is present but empty.
            if (TextUtils.isEmpty(characters)){
                characters = Locale.getDefault().getLanguage();
            }
        }else {
            characters = Locale.getDefault().getLanguage();
        }
        // Combines the build model and the release, such as "X1,13".
        osv = Build.MODEL + "," + Build.VERSION.RELEASE;

    }

    /**
     * Replaces all five fields with DeviceCompat values, discarding whatever the constructor
     * gathered, and returns this for chaining.
     */
    public VersionParameter Builder(Context context) {
        sno = DeviceCompat.getSerialNo(context);
        model = DeviceCompat.getModel(context);
        hwid = DeviceCompat.getHwidParameter();
        osv = DeviceCompat.getProductVersion();
        characters = DeviceCompat.getCharacters(context);
        return this;
    }


    /**
     * Logs the five fields under the tag "VersionParameter" and returns this, so it can sit in the
     * middle of a chain.
     */
    public VersionParameter Println() {
        Log.d(getClass().getSimpleName(), "{" +
                "sno='" + sno + '\'' +
                ", model='" + model + '\'' +
                ", hwid='" + hwid + '\'' +
                ", osv='" + osv + '\'' +
                ", characters='" + characters + '\'' +
                '}');
        return this;
    }

    /**
     * Values are neither URL-encoded nor null-checked, so an unset field is sent as null. For
     * example, the output looks like sno=S1&model=M&hwid=H&osv=X1,13&characters=en, where the
     * comma in osv is sent raw.
     */
    public String BuilderRequestPost(){
        StringBuilder builder = new StringBuilder();
        builder.append("sno").append("=").append(sno).append("&");
        builder.append("model").append("=").append(model).append("&");
        builder.append("hwid").append("=").append(hwid).append("&");
        builder.append("osv").append("=").append(osv).append("&");
        builder.append("characters").append("=").append(characters);
        return builder.toString();
    }
}
