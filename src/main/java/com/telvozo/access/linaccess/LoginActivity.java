/*
 * Stores the entered username in a static field that the Bluetooth screens later pass to the
 * access calls, then opens MainActivity.
 */
package com.telvozo.access.linaccess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lantavia.alife.R;
import com.lantavia.alife.app.WebPageModule;

public class LoginActivity extends Activity {

    private EditText mUsername;
    private EditText mPwd;
    private Button mBtnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUsername = (EditText)findViewById(R.id.et_username);
        mPwd = (EditText)findViewById(R.id.et_password);
        mBtnLogin = (Button)findViewById(R.id.btn_login);

        // Fields start prefilled, so a plain click goes ahead with the default username.
        mUsername.setText("10000000000");
        mPwd.setText("YOUR_PASSWORD");

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mUsername.getText().toString();
                // Overwritten on every click, and it stays set after this activity is left, since
                // the field is static.
                WebPageModule.telvozoAccessName = username;
                // This activity is not finished, so going back from the main menu returns here.
                Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                startActivity(intent);
            }
        });
    }
}
