/*
 * Stand-in for QRCodeReaderView 1.x (com.dlazaro66.qrcodereaderview; only 2.x, with another API, is
 * served). It shows the camera preview and decodes each preview frame with zxing, telling the
 * listener what it read. The camera itself is the host's part.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Surface callbacks drive the camera: creation opens it, reporting cameraNotFound on failure, a
 * change starts the preview and destruction releases it. With a listener set, each preview frame
 * is decoded as a QR code; a hit reports the text and result points, a miss calls
 * QRCodeNotFoundOnCamImage.
 */
public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    private OnQRCodeReadListener mOnQRCodeReadListener;
    private final CameraManager mCameraManager = new CameraManager(this);
    private final QRCodeReader mQRCodeReader = new QRCodeReader();

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener onQRCodeReadListener) {
        mOnQRCodeReadListener = onQRCodeReadListener;
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mCameraManager.openDriver(holder) && mOnQRCodeReadListener != null) {
            mOnQRCodeReadListener.cameraNotFound();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mCameraManager.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCameraManager.closeDriver();
    }

    /**
     * Decodes one NV21 preview frame; its size is the camera's preview size.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mOnQRCodeReadListener == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mQRCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] resultPoints = result.getResultPoints();
            PointF[] points = new PointF[resultPoints.length];
            for (int i = 0; i < resultPoints.length; i++) {
                points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
            }
            mOnQRCodeReadListener.onQRCodeRead(result.getText(), points);
        } catch (ReaderException e) {
            mOnQRCodeReadListener.QRCodeNotFoundOnCamImage();
        } finally {
            mQRCodeReader.reset();
        }
    }
}
