package com.draronex.settings;

/**
 * Everything the app stores about itself: the model profile, the user profile, the installed UI
 * package and the app's version as last reported to the UI. ApplicationProfileStorage writes it
 * as one JSON file.
 */
public class ApplicationProfile {
    private ModelProfile modelProfile;
    private UserProfile userProfile;
    private UIPackage uiPackage;
    private int appVersionCode;
    private String appVersionName;
    private String appModel;

    public ModelProfile getModelProfile() {
        return modelProfile;
    }

    public void setModelProfile(ModelProfile modelProfile) {
        this.modelProfile = modelProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public UIPackage getUiPackage() {
        return uiPackage;
    }

    public void setUiPackage(UIPackage uiPackage) {
        this.uiPackage = uiPackage;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppModel() {
        return appModel;
    }

    public void setAppModel(String appModel) {
        this.appModel = appModel;
    }
}
