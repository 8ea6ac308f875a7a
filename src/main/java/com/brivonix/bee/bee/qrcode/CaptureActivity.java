/*
 * Scans a merchant's payment QR code from the camera preview. onResume opens the camera and starts
 * the preview with this activity as the frame callback. The display is attached there if the
 * surface already exists, otherwise later in surfaceCreated, and onPause or a successful scan
 * releases the camera. Each frame is decoded with zxing, and a run of digits at the end of the
 * decoded text becomes code_id, which opens PayActivity and finishes this screen.
 * Config.scanString and scanTime keep the last text seen and when it was seen.
 */
package com.brivonix.bee.bee.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.PayActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫描商家付款二维码：相机预览帧用zxing解码，二维码内容末尾的数字为交易码ID（code_id），
 * 例如 "12" 或 "http://...?code_id=12"；识别后打开PayActivity并关闭本页面。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera camera;
    SurfaceHolder surfaceHolder;
    /**
     * Records whether the preview surface exists, since setPreviewDisplay needs a live surface;
     * surfaceCreated sets it and surfaceDestroyed clears it.
     */
    boolean hasSurface = false;
    QRCodeReader reader = new QRCodeReader();
    /**
     * Captures only the digits at the very end of the text: "pay?code_id=12" gives 12, while "12a"
     * matches nothing.
     */
    Pattern codePattern = Pattern.compile("(\\d+)$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            // 预览画面在surface创建后才显示；预览帧由回调送来解码
            if (hasSurface) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening, such as missing camera permission, releases what was
            // opened so camera is null and frames are ignored.
            closeCamera();
            Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    /**
     * The frame callback is cleared before stopping so no frame is delivered after release;
     * nulling camera makes a second call do nothing and tells onPreviewFrame to stop.
     */
    void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            try {
                // The preview is restarted around setPreviewDisplay because onResume may already
                // have started it with no display attached.
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * 每一帧（NV21）的亮度平面交给zxing；没有二维码或内容不是交易码时继续扫描
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame can still arrive after closeCamera has run; the field check drops it.
        if (this.camera == null || data == null) {
            return;
        }
        // Only the luminance plane is decoded: the first width*height bytes of the NV21 frame, for
        // example 640*480 = 307200 bytes, with no cropping.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            text = result.getText().trim();
        } catch (Exception e) {
            // No code in the frame, or any decode error, just skips this frame, and the next frame
            // is tried.
            return;
        } finally {
            // The reader is reset after every attempt, successful or not, before the next frame.
            reader.reset();
        }
        Log.i("scan", text);
        Matcher matcher = codePattern.matcher(text);
        int code_id = 0;
        if (matcher.find()) {
            try {
                // A digit run too long for int fails to parse and falls back to 0, so it is
                // treated as not a payment code.
                code_id = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                code_id = 0;
            }
        }
        if (code_id <= 0) {
            // The warning appears only when the text differs from the last scanned text, so a
            // wrong code held in view does not raise a toast on every frame.
            if (!text.equals(Config.scanString)) {
                Toast.makeText(this, "不是商家付款二维码", Toast.LENGTH_SHORT).show();
            }
            Config.scanString = text;
            Config.scanTime = System.currentTimeMillis();
            return;
        }
        Config.scanString = text;
        Config.scanTime = System.currentTimeMillis();
        // Closing the camera first nulls the field, so frames still queued return early and cannot
        // open a second payment screen.
        closeCamera();
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("code_id", code_id);
        startActivity(intent);
        finish();
    }
}
