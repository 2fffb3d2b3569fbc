/*
 * Part of the QRCodeReaderView 1.x stand-in: opens the camera and runs its preview, sending the
 * frames to the view.
 */
package com.dlazaro66.qrcodereaderview;

import android.hardware.Camera;
import android.view.SurfaceHolder;

/**
 * Opens the default camera on a surface and starts or stops its preview, feeding frames to the
 * callback.
 */
public class CameraManager {

    private final Camera.PreviewCallback mPreviewCallback;
    private Camera mCamera;

    CameraManager(Camera.PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
    }

    boolean openDriver(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            return true;
        } catch (Exception e) {
            mCamera = null;
            return false;
        }
    }

    void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void startPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }
}
