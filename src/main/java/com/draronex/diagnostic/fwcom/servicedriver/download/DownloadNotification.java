/*
 * A mutable download notification that can be pooled with Netty's Recycler. newInstance takes a
 * free object from the pool, or makes a new one bound to a pool handle. copyFrom fills it from
 * another notification field by field. recycle clears every field, the inherited ones included,
 * before handing the object back. An object made with the public constructor has no handle, so
 * recycle only resets it.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import io.netty.util.Recycler;

/**
 * The state of one file's download: "START", "PROGRESS" or "END", with sizes, whole-percent
 * progress, and the error or cancel that ended it. Objects from newInstance come from a pool and
 * go back to it with recycle(); after that they must not be used.
 */
public class DownloadNotification extends ServiceInvokeNotification {
    /**
     * newObject runs only when the pool has no free object; the handle it receives is what later
     * lets recycle() return that object.
     */
    private static final Recycler<DownloadNotification> RECYCLER = new Recycler<DownloadNotification>() {
        @Override
        protected DownloadNotification newObject(Recycler.Handle<DownloadNotification> handle) {
            return new DownloadNotification(handle);
        }
    };

    /**
     * Transient so that Java serialization leaves the handle out; null for an object outside the
     * pool.
     */
    private final transient Recycler.Handle<DownloadNotification> handle;
    private String url;
    private String state;
    private String targetPath;
    private String userState;
    private long totalSize;
    private long currentSize;
    /**
     * A whole percent as set by the downloader; nothing in this class derives it from the two
     * sizes.
     */
    private int progress;
    private boolean canceled;
    private boolean hasError;
    private boolean isfinish;
    private boolean install;

    /** A notification outside the pool; recycle() only clears it. */
    public DownloadNotification() {
        this.handle = null;
    }

    /**
     * Reached only through RECYCLER, so every object made here belongs to the pool.
     */
    private DownloadNotification(Recycler.Handle<DownloadNotification> handle) {
        this.handle = handle;
    }

    public static DownloadNotification newInstance() {
        return RECYCLER.get();
    }

    /** Clears every field and, for a pooled notification, returns it to the pool. */
    public void recycle() {
        // Inherited fields are reset through their setters, so a reused object carries no service
        // name, client id or error from its previous download.
        setServiceName(null);
        setClientId(0L);
        setErrorCode(0);
        setErrorText(null);
        url = null;
        state = null;
        targetPath = null;
        userState = null;
        totalSize = 0L;
        currentSize = 0L;
        progress = 0;
        canceled = false;
        hasError = false;
        isfinish = false;
        install = false;
        // The release comes after the reset, so the next newInstance that gets this object back
        // receives it already cleared.
        if (handle != null) {
            handle.recycle(this);
        }
    }

    /** Copies every field of the other notification into this one. */
    public DownloadNotification copyFrom(DownloadNotification other) {
        // A shallow copy whose strings are shared, which is harmless because they are immutable;
        // the source can then be changed or recycled without touching this copy.
        setServiceName(other.getServiceName());
        setClientId(other.getClientId());
        setErrorCode(other.getErrorCode());
        setErrorText(other.getErrorText());
        url = other.url;
        state = other.state;
        targetPath = other.targetPath;
        userState = other.userState;
        totalSize = other.totalSize;
        currentSize = other.currentSize;
        progress = other.progress;
        canceled = other.canceled;
        hasError = other.hasError;
        isfinish = other.isfinish;
        install = other.install;
        // Returning this lets newInstance().copyFrom(x) produce a filled pooled copy in one
        // expression.
        return this;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setIsfinish(boolean isfinish) {
        this.isfinish = isfinish;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }
}
