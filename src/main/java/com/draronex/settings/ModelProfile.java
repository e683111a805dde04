/*
 * Holds the device model's capabilities and service addresses, as fastjson binds them from the
 * model asset when ApplicationProfileStorage loads a profile. The two static getters reach the
 * process's live instance through loaded(), which takes the context from ContextHolder and asks
 * ApplicationSettings for its model profile. The Boolean flags come in two styles: some getters
 * return the raw Boolean, null when the asset omits the key, while others pass it through isTrue
 * and give false for both null and false.
 */
package com.draronex.settings;

import com.draronex.diagnostic.fwcom.ContextHolder;

/**
 * What the device model offers and where its services are. It ships with the app in
 * assets/profile/model.json, which is read on every start and never stored over.
 * Flags that callers test without a null check are read as plain booleans (absent = false).
 */
public class ModelProfile {
    /** Public fields: fastjson binds them while their getters are static. */
    public String ecuDataUri;
    /**
     * Boxed, so an absent key stays null; isDiagnosisEcuFlash turns that null into false.
     */
    public Boolean diagnosisEcuFlash;

    /**
     * Filled through the setters below, and a key the asset lacks leaves its field null. A change
     * made through a setter alters only the live copy, since ApplicationProfileStorage stores only
     * the user profile and UI package.
     */
    private String cloudPadServiceUri;
    private String cloudResRequestUri;
    private String cloudOSSServiceUri;
    private String vciCheckingVerUri;
    private String idmUrlHead;
    private String vdiDiscoveryAddress;
    private String mailHost;
    /**
     * Null when the asset has no port; getMailPort hands that null on, so a caller that unboxes it
     * must check first.
     */
    private Integer mailPort;
    private String mailAccount;
    private String mailPassword;
    /**
     * Null when absent, and getTryoutTimes passes it on unchanged.
     */
    private Integer tryoutTimes;
    private Boolean supportOBDPreview;
    private Boolean supportEndoscope;
    private Boolean supportRebootVic;
    private Boolean supportImmoBox;
    private Boolean supportKC501;
    private Boolean supportNewStream;
    private Boolean supportAdas;
    private Boolean supportArm64;
    private Boolean bleVCI;
    private Boolean ignoreDownloadVci;
    private Boolean vciIntegrated;

    /** The ECU data service of the loaded model profile. */
    public static String getEcuDataUri() {
        // Read on each call from the settings instance, so a change to the live model profile
        // shows here at once; null if the asset lacks the key.
        return loaded().ecuDataUri;
    }

    /** Whether the loaded model profile runs in ECU flash mode. */
    public static boolean isDiagnosisEcuFlash() {
        // Null and FALSE both give false; only TRUE gives true.
        return Boolean.TRUE.equals(loaded().diagnosisEcuFlash);
    }

    private static ModelProfile loaded() {
        // Fails fast before ApplicationSettings is touched, since getInstance needs a context.
        if (ContextHolder.getContext() == null) {
            throw new IllegalStateException("settings are read before the application started");
        }
        // getInstance builds a new settings instance, reading storage again, when the application
        // context differs from the one it holds.
        return ApplicationSettings.getInstance(ContextHolder.getContext()).getModelProfile();
    }

    /**
     * A null or FALSE flag reads as false, so callers of the primitive getters never unbox a null.
     */
    private static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    public String getCloudPadServiceUri() {
        return cloudPadServiceUri;
    }

    public void setCloudPadServiceUri(String cloudPadServiceUri) {
        this.cloudPadServiceUri = cloudPadServiceUri;
    }

    public String getCloudResRequestUri() {
        return cloudResRequestUri;
    }

    public void setCloudResRequestUri(String cloudResRequestUri) {
        this.cloudResRequestUri = cloudResRequestUri;
    }

    public String getCloudOSSServiceUri() {
        return cloudOSSServiceUri;
    }

    public void setCloudOSSServiceUri(String cloudOSSServiceUri) {
        this.cloudOSSServiceUri = cloudOSSServiceUri;
    }

    public String getVciCheckingVerUri() {
        return vciCheckingVerUri;
    }

    public void setVciCheckingVerUri(String vciCheckingVerUri) {
        this.vciCheckingVerUri = vciCheckingVerUri;
    }

    public String getIdmUrlHead() {
        return idmUrlHead;
    }

    public String getVdiDiscoveryAddress() {
        return vdiDiscoveryAddress;
    }

    public void setVdiDiscoveryAddress(String vdiDiscoveryAddress) {
        this.vdiDiscoveryAddress = vdiDiscoveryAddress;
    }

    public void setIdmUrlHead(String idmUrlHead) {
        this.idmUrlHead = idmUrlHead;
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public Integer getMailPort() {
        return mailPort;
    }

    public void setMailPort(Integer mailPort) {
        this.mailPort = mailPort;
    }

    public String getMailAccount() {
        return mailAccount;
    }

    public void setMailAccount(String mailAccount) {
        this.mailAccount = mailAccount;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public Integer getTryoutTimes() {
        return tryoutTimes;
    }

    public void setTryoutTimes(Integer tryoutTimes) {
        this.tryoutTimes = tryoutTimes;
    }

    /**
     * Returns a primitive through isTrue: a missing supportOBDPreview key reads as false, and so
     * does a value set with setSupportOBDPreview(null).
     */
    public boolean getSupportOBDPreview() {
        return isTrue(supportOBDPreview);
    }

    public void setSupportOBDPreview(Boolean supportOBDPreview) {
        this.supportOBDPreview = supportOBDPreview;
    }

    /**
     * Unlike the primitive getters, this hands on the raw Boolean, which is null when the key is
     * absent.
     */
    public Boolean getSupportEndoscope() {
        return supportEndoscope;
    }

    public void setSupportEndoscope(Boolean supportEndoscope) {
        this.supportEndoscope = supportEndoscope;
    }

    public Boolean getSupportRebootVic() {
        return supportRebootVic;
    }

    public void setSupportRebootVic(Boolean supportRebootVic) {
        this.supportRebootVic = supportRebootVic;
    }

    public boolean getSupportImmoBox() {
        return isTrue(supportImmoBox);
    }

    public void setSupportImmoBox(Boolean supportImmoBox) {
        this.supportImmoBox = supportImmoBox;
    }

    /**
     * Raw Boolean, possibly null; test it with Boolean.TRUE.equals rather than unboxing it.
     */
    public Boolean getSupportKC501() {
        return supportKC501;
    }

    public void setSupportKC501(Boolean supportKC501) {
        this.supportKC501 = supportKC501;
    }

    public Boolean getSupportNewStream() {
        return supportNewStream;
    }

    public void setSupportNewStream(Boolean supportNewStream) {
        this.supportNewStream = supportNewStream;
    }

    public boolean getSupportAdas() {
        return isTrue(supportAdas);
    }

    public void setSupportAdas(Boolean supportAdas) {
        this.supportAdas = supportAdas;
    }

    public boolean getSupportArm64() {
        return isTrue(supportArm64);
    }

    public void setSupportArm64(Boolean supportArm64) {
        this.supportArm64 = supportArm64;
    }

    public boolean getBleVCI() {
        return isTrue(bleVCI);
    }

    public void setBleVCI(Boolean bleVCI) {
        this.bleVCI = bleVCI;
    }

    public boolean getIgnoreDownloadVci() {
        return isTrue(ignoreDownloadVci);
    }

    public void setIgnoreDownloadVci(Boolean ignoreDownloadVci) {
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    /**
     * Raw Boolean like getSupportKC501, null when the model asset sets no value.
     */
    public Boolean getVciIntegrated() {
        return vciIntegrated;
    }

    public void setVciIntegrated(Boolean vciIntegrated) {
        this.vciIntegrated = vciIntegrated;
    }
}
