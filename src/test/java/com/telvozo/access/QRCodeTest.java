/*
 * Checks the door QR code both ways: getQRCode builds a code string from a phone number and a
 * validity window, and getQRCodeInfo reads it back. The screens that show, scan and decode such
 * codes are checked as well. QRCodeActivity's bitmap is fed back through decode, and
 * ZxingCaptureActivity is fed a synthetic camera frame built by frame, so each check ends in
 * getQRCodeInfo or in the text the scanner returned. Both helpers use ISO-8859-1, so each
 * character maps to one byte of the QR payload.
 */
package com.telvozo.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lantavia.alife.Host;
import com.lantavia.alife.R;
import com.lantavia.alife.app.WebPageModule;
import com.telvozo.access.entity.QRCodeInfo;
import com.telvozo.access.linaccess.LoginActivity;
import com.telvozo.access.linaccess.MainActivity;
import com.telvozo.access.linaccess.QRCodeActivity;
import com.telvozo.access.zxing.android.ZxingCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {
    /**
     * Expected times are divided and multiplied by this because the code keeps times only to the
     * whole minute.
     */
    private static final long MINUTE = 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Test
    public void codeCarriesCardAndValidityAndOthersAreRefused() {
        // Worked example: 1700000012345 / 60000 rounds down to 28333333 minutes, so startTime is
        // 1699999980000; the end, 3600000 ms later, becomes 1700003580000.
        long start = 1700000012345L;
        String code = TelvoZoAccess.getQRCode("10000000000", start, start + 60 * MINUTE);
        assertEquals(64, code.length());
        QRCodeInfo info = TelvoZoAccess.getQRCodeInfo(code);
        // The card number is the phone number with a 3 in front (300000000000 + 10000000000),
        // where Bluetooth open packets used a 6.
        assertEquals(310000000000L, info.cardNo);
        assertEquals(1, info.cardUseType);
        assertEquals(start / MINUTE * MINUTE, info.startTime);
        assertEquals((start + 60 * MINUTE) / MINUTE * MINUTE, info.endTime);

        // A non-numeric user gives no code; text that is not a code, or a 64-character code cut to
        // 48, gives no info.
        assertNull(TelvoZoAccess.getQRCode("user-name", start, start + MINUTE));
        assertNull(TelvoZoAccess.getQRCodeInfo("not a door code"));
        assertNull(TelvoZoAccess.getQRCodeInfo(code.substring(0, 48)));
    }

    @Test
    public void loggedInPageShowsTheDoorCodeOfItsUser() throws Exception {
        // The page takes its user from this static field; the event must be consumed rather than
        // queued and must start QRCodeActivity.
        WebPageModule.telvozoAccessName = "13800000000";
        WebPageModule page = host.start(WebPageModule.class, new Intent(app, WebPageModule.class));
        page.deliverHtml5Event("openDoor_QRCode", "{}");
        assertTrue(page.html5Events.isEmpty());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), shown.getComponent().getClassName());

        QRCodeActivity screen = host.start(QRCodeActivity.class, shown);
        // The activity's only content view is the code image; decoded and parsed, it gives
        // 313800000000 for 13800000000, a 60-minute window and a start near the present.
        ImageView image = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        QRCodeInfo info = TelvoZoAccess.getQRCodeInfo(decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertEquals(313800000000L, info.cardNo);
        assertEquals(60 * MINUTE, info.endTime - info.startTime);
        assertTrue(Math.abs(System.currentTimeMillis() - info.startTime) < 2 * MINUTE);
    }

    /**
     * Reads every ARGB pixel row by row and decodes them with ZXing; the ISO-8859-1 hint matches
     * the encoding used in frame, so the text equals the code string.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints).getText();
    }

    @Test
    public void demoLogsInShowsAndScansCodes() throws Exception {
        // Grants the manifest's permissions before the scanner opens the camera.
        host.grantManifestPermissions();
        LoginActivity login = host.start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The demo login stores 10000000000 as the user and opens the main menu.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("10000000000", WebPageModule.telvozoAccessName);
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        MainActivity main = host.start(MainActivity.class, menu);

        main.findViewById(R.id.btn_qrcode).performClick();
        assertEquals(QRCodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A code made now must show in the dialog with its card number and both times truncated to
        // the minute.
        long now = System.currentTimeMillis();
        String code = TelvoZoAccess.getQRCode("10000000000", now, now + 60 * MINUTE);
        scan(main, code);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("卡号：310000000000\n开始时间(时间戳)：" + now / MINUTE * MINUTE
                        + "\n结束时间(时间戳)：" + (now + 60 * MINUTE) / MINUTE * MINUTE,
                shadowOf(dialog).getMessage().toString());

        // Scanned text that is not a door code ends in the failure toast instead of a dialog.
        scan(main, "http://example.com/not-a-door");
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
    }

    /** "二维码识别": the scanner opens the camera, the camera's preview shows the code, the result goes back */
    private void scan(MainActivity main, String text) throws Exception {
        // The scan button starts the capture activity for a result; its intent starts the scanner
        // here and routes the result back to main at the end.
        main.findViewById(R.id.btn_qrcode_recognition).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ZxingCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        ZxingCaptureActivity scanner = host.start(ZxingCaptureActivity.class, request.intent);
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // surfaceCreated is fired by hand on each callback registered on the preview's holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        // Both frames passed below are sized for this 320 by 240 preview.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        // A frame of all zero bytes holds no code, so the scanner keeps running; the frame with
        // the code makes it finish with RESULT_OK and the text in the data extra.
        scanner.onPreviewFrame(new byte[320 * 240 * 3 / 2], camera);
        assertFalse(scanner.isFinishing());
        scanner.onPreviewFrame(frame(text, 320, 240), camera);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("data"));
        // Hands the scanner's result to main for its request, so main parses the text and shows
        // the dialog or the toast.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    /** a camera preview frame (NV21) of the code printed in the middle */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // Encoded at 200 by 200 pixels with the same ISO-8859-1 character set that decode uses.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes:
        // 76800 plus 38400, 115200 in all for 320 by 240. Filling with 128 leaves the chroma
        // neutral, so the picture is grey-scale.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Centres the code: for 320 by 240 it starts at x 60 and y 20; dark modules get
                // luma 0, everything else 255.
                int cx = x - (width - 200) / 2;
                int cy = y - (height - 200) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }
}
