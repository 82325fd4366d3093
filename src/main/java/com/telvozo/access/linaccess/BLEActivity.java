/*
 * Runs a Bluetooth door unlock as soon as the screen opens. The chain is: location permissions
 * granted, then checkBLEFeature confirms Bluetooth LE support and an enabled adapter, then getDoor
 * asks the static access API to open a door by the device names from the intent. If that call
 * reports no unlock and returns gates, openDoor tries the first gate one second later. Each
 * outcome is written to the status text, and close() finishes the screen three seconds after a
 * successful unlock or an openDoor failure.
 */
package com.telvozo.access.linaccess;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavia.alife.R;
import com.lantavia.alife.app.WebPageModule;
import com.lantavia.alife.baseActivity.BaseActivity;
import com.lantavia.alife.baseActivity.PermissionListener;
import com.telvozo.access.TelvoZoAccess;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BLEActivity extends BaseActivity {

    private ImageView BLEBack;
    private TextView BLEText;
    private BluetoothAdapter bluetoothAdapter;
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Replaced in onCreate by the intent's deviceName extra, which is null when the extra is
     * absent.
     */
    private List<String> deviceName = new ArrayList<>();
    /**
     * Set from the first call's result so the delayed thread can pass it to openDoor.
     */
    private TelvozoGateInfo gateInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        deviceName = getIntent().getStringArrayListExtra("deviceName");
        BLEBack = (ImageView) findViewById(R.id.BLEBack);
        BLEText = (TextView) findViewById(R.id.BLEText);
        BLEBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getPermission();
    }

    @Override
    public void onDestroy() {
        // Runs even when no unlock was started, for example after a permission denial.
        TelvoZoAccess.bluetoothOpenDoorDestroy(this);
        super.onDestroy();
    }

    private void getPermission() {
        requestRunPermisssion(permissions, new PermissionListener() {
            @Override
            public void onGranted() {
                checkBLEFeature();
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                Toast.makeText(BLEActivity.this, "请手动打开权限,否则功能无法正常使用!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkBLEFeature() {
        // Without BLE support the chain stops here and the screen stays open.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BLEText.setText("您的手机不支持蓝牙功能！");
            Toast.makeText(this, "您的手机不支持蓝牙功能！", Toast.LENGTH_SHORT).show();
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // When Bluetooth is off, the system enable dialog is shown with request code 1 and the
        // chain resumes in onActivityResult.
        if (bluetoothAdapter.isEnabled()) {
            getDoor();
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other outcome, including the user declining the dialog, shows a message and closes
        // after 3000 ms.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            getDoor();
        } else {
            BLEText.setText("您未打开蓝牙,请打开蓝牙后重试");
            close(3000);
        }
    }

    private void getDoor() {
        TelvoZoAccess.bluetoothOpenDoor(this, WebPageModule.telvozoAccessName, deviceName, false, 10, new TelvozoBluetoothAccessListener() {
            @Override
            public void onSuccess(boolean bResult, List<TelvozoGateInfo> listInfo) {
                // True means the door already opened; false hands back gates for the second step.
                if (bResult) {
                    Toast.makeText(BLEActivity.this, "开门成功", Toast.LENGTH_SHORT).show();
                    BLEText.setText("开锁成功,本页面即将关闭..");
                    close(3000);
                } else {
                    // Uses the first gate only; get(0) throws on an empty list.
                    gateInfo = listInfo.get(0);
                    // The one-second sleep runs off the UI thread, and openDoor is posted back
                    // with runOnUiThread because it updates views.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openDoor(gateInfo);
                                }
                            });
                        }
                    }.start();
                }
            }

            @Override
            public void onFailure(boolean bResult, String errorCode) {
                // This failure only updates the text; the screen is not closed.
                BLEText.setText("开锁失败,请检查周围是否有蓝牙设备");
            }
        });
    }

    /**
     * Second step for one chosen gate; on success it also broadcasts the openDoor_callback action
     * with type "2" before closing.
     */
    private void openDoor(TelvozoGateInfo TelvozoGateInfo) {
        TelvoZoAccess.bluetoothOpenDoor(this, WebPageModule.telvozoAccessName, TelvozoGateInfo, 10, new TelvozoBluetoothAccessListener() {
            @Override
            public void onSuccess(boolean bResult, List<TelvozoGateInfo> listInfo) {
                // A success callback with bResult false leaves the text unchanged and the screen
                // open.
                if (bResult) {
                    Toast.makeText(BLEActivity.this, "开门成功", Toast.LENGTH_SHORT).show();
                    BLEText.setText("开锁成功,本页面即将关闭..");
                    Intent intent = new Intent();
                    intent.setAction("openDoor_callback");
                    intent.putExtra("type", "2");
                    BLEActivity.this.sendBroadcast(intent);
                    close(3000);
                }
            }

            @Override
            public void onFailure(boolean bResult, String errorCode) {
                // Code "10008" gets its own busy message, any other code the generic one; both
                // paths close.
                if (errorCode.equals("10008")) {
                    BLEText.setText("设备正在使用，请稍后再试");
                } else {
                    BLEText.setText("开锁失败,请检查周围是否有蓝牙设备");
                }
                close(3000);
            }
        });
    }

    /**
     * Sleeps on a new thread and then finishes; close(3000) ends the screen about three seconds
     * later while the status text stays readable.
     */
    private void close(final int time) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
            }
        }.start();
    }
}
