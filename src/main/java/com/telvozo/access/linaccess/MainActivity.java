/*
 * Main menu: buttons open the registration screen, the QR code screen or a barcode scanner, and
 * logout finishes the activity. On creation it asks for coarse location on Android 6.0 and later.
 * The scanner needs the camera permission first; if it is missing, it is requested with code 2 and
 * the grant callback starts the scanner. A scan result is parsed into card details and shown in a
 * dialog.
 */
package com.telvozo.access.linaccess;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lantavia.alife.R;
import com.telvozo.access.TelvoZoAccess;
import com.telvozo.access.entity.QRCodeInfo;
import com.telvozo.access.zxing.android.ZxingCaptureActivity;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

    Context context;
    Button btn_bluetooth_register,btn_bluetooth,btn_qrcode,btn_qrcode_recognition,btn_logout;
    /**
     * Activity-result code for the scanner; permission requests use codes 1 and 2 but arrive in a
     * different callback, so the shared value 1 does not clash.
     */
    private final int REQUESTCODE_ZXING = 1;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main_lin);
        btn_bluetooth_register = (Button)findViewById(R.id.btn_bluetooth_register);
        btn_bluetooth = (Button)findViewById(R.id.btn_bluetooth);
        btn_qrcode = (Button)findViewById(R.id.btn_qrcode);
        btn_qrcode_recognition = (Button)findViewById(R.id.btn_qrcode_recognition);
        btn_logout = (Button)findViewById(R.id.btn_logout);
        btn_bluetooth_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,BluetoothRegisterActivity.class));
            }
        });
        btn_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btn_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,QRCodeActivity.class));
            }
        });
        btn_qrcode_recognition.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23, so older versions launch the scanner
                // directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    // When the permission is missing the scanner is not started here;
                    // onRequestPermissionsResult does it once the grant arrives.
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                2);
                    else {
                        startActivityForResult(new Intent(context, ZxingCaptureActivity.class), REQUESTCODE_ZXING);
                    }
                }
                else {
                    startActivityForResult(new Intent(context, ZxingCaptureActivity.class), REQUESTCODE_ZXING);
                }
            }
        });
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        checkPermison();
    }
    //申请位置权限
    private void checkPermison() {
        // The answer arrives in onRequestPermissionsResult with code 1, which only shows a toast
        // on grant.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, so the length is
                // checked before indexing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "位置权限申请成功", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starts the scan the user asked for before the camera prompt interrupted it.
                    startActivityForResult(new Intent(context, ZxingCaptureActivity.class), REQUESTCODE_ZXING);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_ZXING:
                // A cancelled scan returns without RESULT_OK and is ignored silently.
                if (resultCode == RESULT_OK) {
                    try {
                        // The scanner returns its text under the "data" extra.
                        String result = data.getStringExtra("data");
                        //解析二维码
                        QRCodeInfo info = TelvoZoAccess.getQRCodeInfo(result);
                        // Shows the card number and the start and end timestamps; cardUseType is
                        // parsed but not displayed.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setMessage("卡号：" + info.cardNo + "\n"
                                + "开始时间(时间戳)：" + info.startTime + "\n"
                                + "结束时间(时间戳)：" + info.endTime);
                        dialog.show();
                    } catch (Exception e) {
                        Toast.makeText(this, "解析二维码失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }
}
