/*
 * Wraps the device flashlight as a process-wide singleton with a set and a toggle operation. Each
 * public call picks a path by OS level: on API 23 and later it goes through CameraManager torch
 * mode, using the torch id and on/off state that a registered callback reports into shared fields.
 * Below API 23 it opens a legacy Camera and drives the flash parameters and preview directly. init
 * must run before sharedInstance returns anything but null.
 */
package com.brivono.fs.ekey.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import uu.toolbox.logging.UULog;

@SuppressWarnings("deprecation")
public class EKCamera {

    private static EKCamera instance;

    /**
     * Each call replaces the instance and registers another torch callback.
     */
    public static void init(Context context) {
        instance = new EKCamera(context);
    }

    public static synchronized EKCamera sharedInstance() {
        return instance;
    }

    private CameraManager cameraManager;

    private Camera camera;

    /**
     * Stays null until the torch callback first reports, and is never set on the legacy path, so
     * null means unknown.
     */
    private Boolean flashEnabled = null;

    /**
     * Holds the id of whichever camera last reported a torch change; setTorchModeApi23 targets
     * that id.
     */
    private String cameraId = null;

    private EKCamera(@NonNull Context context) {
        this.cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        setupCamera();
    }

    /**
     * Returns null below API 23 or before the first callback.
     */
    public Boolean getIsFlashEnabled() {
        return flashEnabled;
    }

    public void setTorchMode(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTorchModeApi23(enabled);
        } else {
            setTorchModeLegacy(enabled);
        }
    }

    public void toggleTorchMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleTorchModeApi23();
        } else {
            toggleTorchModeLegacy();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setTorchModeApi23(boolean enabled) {
        // Failures are logged and swallowed, so callers get no signal; the new state arrives later
        // through the callback.
        try {
            cameraManager.setTorchMode(cameraId, enabled);
        } catch (Exception e) {
            UULog.error(getClass(), "setTorchModeApi23", e);
        }
    }

    private void setTorchModeLegacy(boolean enabled) {
        try {
            if (camera == null) {
                // Opened when needed and kept while the torch is on; released when it is switched off.
                camera = Camera.open();
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            // Preview must run for the torch to stay lit; switching off also releases the camera
            // so other users can open it.
            if (enabled) {
                camera.startPreview();
            } else {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            UULog.error(getClass(), "setTorchModeLegacy", e);
        }
    }

    private void setupCamera() {
        // For target API >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // new Handler() binds to the calling thread's Looper, so the field writes below
                // happen on that thread; without a Looper the constructor throws, the error is
                // logged, and the state fields stay null.
                cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(@NonNull String id, boolean enabled) {
                        flashEnabled = enabled;
                        cameraId = id;
                    }
                }, new Handler());
            } catch (Exception e) {
                UULog.error(getClass(), "setupCamera", e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void toggleTorchModeApi23() {
        // State is unknown until the torch callback has reported it
        setTorchModeApi23(!Boolean.TRUE.equals(flashEnabled));
    }

    private void toggleTorchModeLegacy() {
        try {
            // A camera opened here reports a non-torch mode, so the toggle turns it on; one kept
            // from an earlier enable reports torch and is switched off and released.
            if (camera == null) {
                camera = Camera.open();
            }
            Camera.Parameters parameters = camera.getParameters();
            boolean enabled = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
            setTorchModeLegacy(enabled);
        } catch (Exception e) {
            UULog.error(getClass(), "toggleTorchModeLegacy", e);
        }
    }
}
