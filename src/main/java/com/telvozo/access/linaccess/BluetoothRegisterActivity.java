/*
 * Lets the user register this phone for Bluetooth unlocking under a typed device name. A click
 * passes the stored username and the name to the static register call and toasts the result;
 * onDestroy calls the matching destroy method.
 */
package com.telvozo.access.linaccess;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lantavia.alife.R;
import com.lantavia.alife.app.WebPageModule;
import com.telvozo.access.TelvoZoAccess;
import com.telvozo.access.interfaces.TelvozoBtUnlockRegisterListener;

public class BluetoothRegisterActivity extends Activity {

    EditText et_devicename;
    Button btn_register;

    /**
     * Holds the activity itself, because inside the anonymous click listener this refers to the
     * listener.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_bluetooth_register);
        et_devicename = (EditText)findViewById(R.id.et_devicename);
        btn_register = (Button)findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String devicename = et_devicename.getText().toString();
                // TextUtils.isEmpty is true for null or zero length, so a name of only spaces
                // still goes on to registration.
                if (TextUtils.isEmpty(devicename))
                    Toast.makeText(BluetoothRegisterActivity.this,"请输入设备名称",Toast.LENGTH_SHORT).show();
                else {
                    // Set by LoginActivity before the menu that leads here is opened.
                    String username = WebPageModule.telvozoAccessName;
                    TelvoZoAccess.bluetoothRegister(mContext, username,devicename, 10, new TelvozoBtUnlockRegisterListener() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(BluetoothRegisterActivity.this,"注册成功",Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(String message) {
                            Toast.makeText(BluetoothRegisterActivity.this,"注册失败："+message,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown, while BLEActivity calls its destroy method before it.
        TelvoZoAccess.bluetoothRegisterDestroy(mContext);
    }
}
