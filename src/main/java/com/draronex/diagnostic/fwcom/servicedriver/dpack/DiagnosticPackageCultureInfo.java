/*
 * A plain mutable bean that holds the texts and paths of one package culture. Each getter returns
 * exactly what its setter last stored, and null until that setter is called. The class is
 * Serializable, so all seven fields take part in serialization.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

/**
 * The texts of a package in one culture (one .cfg file of the package).
 */
public class DiagnosticPackageCultureInfo implements Serializable {
    /**
     * The culture this set of texts belongs to. Nothing in this class checks or normalizes its
     * format.
     */
    private String culture;
    private String description;
    private String[] keywords;
    private String text;
    private String topMenuPath;
    private String iconPath;
    private String funcPdfPath;

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getKeywords() {
        return keywords;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getKeywords.
     */
    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }
}
