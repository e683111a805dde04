/*
 * Collects runtime permissions, asks the system only for those not yet granted, and passes the
 * result on to a listener. When all are already granted, request calls the listener at once with
 * every permission. Otherwise the activity must forward its own onRequestPermissionsResult to this
 * manager's method of that name, and the listener then receives only the permissions that were
 * asked.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions not granted yet and reports the outcome once to the listener.
 */
public class AdvancePermissionManager {
    public static final int REQUEST_CODE = 0x5A01;

    public interface IPermissionsResultListener {
        void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface IPermissionsRequester {
        void doRequestPermissions(Activity activity, String[] permissions, int requestCode);
    }

    public static class Builder {
        private final List<String> permissions = new ArrayList<String>();
        private IPermissionsResultListener listener;
        private IPermissionsRequester requester;

        public Builder add(String permission) {
            // Nulls and repeats are dropped, so each permission is checked and asked at most once.
            if (permission != null && !permissions.contains(permission)) {
                permissions.add(permission);
            }
            return this;
        }

        public Builder setListener(IPermissionsResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setRequester(IPermissionsRequester requester) {
            this.requester = requester;
            return this;
        }

        /**
         * The manager asks right away; keep the returned object so the system's result can be
         * forwarded to it.
         */
        public AdvancePermissionManager request(Activity activity) {
            AdvancePermissionManager manager = new AdvancePermissionManager(this, activity);
            manager.request(activity);
            return manager;
        }
    }

    private final String[] permissions;
    private final IPermissionsResultListener listener;
    private final IPermissionsRequester requester;
    private final Context context;

    private AdvancePermissionManager(Builder builder, Activity activity) {
        this.permissions = builder.permissions.toArray(new String[0]);
        this.listener = builder.listener;
        this.requester = builder.requester;
        // Only the application context is kept, so the manager does not hold on to the activity
        // after the request.
        this.context = activity.getApplicationContext();
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void request(Activity activity) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            int[] grantResults = new int[permissions.length];
            // PERMISSION_GRANTED is 0, so the fresh array already says granted.
            onRequestPermissionsResult(REQUEST_CODE, permissions, grantResults);
            return;
        }
        String[] asked = missing.toArray(new String[0]);
        // A requester replaces the plain activity request and lets the caller choose how the
        // system dialog is started. Either way the same request code is sent, so the result passes
        // the check in onRequestPermissionsResult.
        if (requester != null) {
            requester.doRequestPermissions(activity, asked, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying other request codes belong to other callers and are ignored.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // A null grant array reaches the listener as an empty one, so the listener never has to
        // check for null.
        if (listener != null) {
            listener.onRequestPermissionsResultCompleted(requestCode, permissions,
                    grantResults == null ? new int[0] : grantResults);
        }
    }
}
