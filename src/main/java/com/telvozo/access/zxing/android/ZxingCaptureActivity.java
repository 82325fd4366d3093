/*
 * Scans a QR code from the camera preview. surfaceCreated opens the camera with this class as the
 * frame callback, and onPreviewFrame tries to decode each frame; frames without a code are
 * skipped. The first successful decode closes the camera, returns the text under "data" with
 * RESULT_OK and finishes. closeCamera serves both surface destruction and onDestroy.
 */
package com.telvozo.access.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 二维码扫描：解码相机预览帧，成功后返回RESULT_OK，结果在"data"中
 */
public class ZxingCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only QR codes are tried, and ISO-8859-1 gives one char per byte in the result text.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() fails if the camera is busy or permission is missing. The catch then
            // finishes the Activity.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        closeCamera();
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Uses only the luminance plane of the frame, over the full width and height, without
        // mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // The camera is released before finishing, so no further frames arrive.
            closeCamera();
            setResult(RESULT_OK, new Intent().putExtra("data", result.getText()));
            finish();
        } catch (ReaderException e) {
            // 本帧没有二维码，等下一帧
        } finally {
            // reset() clears the reader's state after every attempt, whether it succeeded or not.
            reader.reset();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame is delivered to a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field makes a second call a no-op, for example onDestroy after
            // surfaceDestroyed.
            camera = null;
        }
    }
}
