/*
 * Signs a user in from an account and password form and routes to the next screen by the outcome.
 * A click on the login view passes the trimmed fields to sessionManager.loginUser. onLogin, the
 * ApiClient.LoginCallback method, then either stores the account under LOGIN_ACCOUNT and opens the
 * next screen, or toasts the returned message. The register view opens RegisteredActivity.
 */
package com.jaltelin.tnbo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.common.android.utils.ToastUtil;

public class LoginActivity extends NavigationActivity implements ApiClient.LoginCallback{
    private EditText accountInput,passwordInput;
    @Override
    public void onLogin(int code,final String info){
        // A code of 1 is success and any other code shows info. On success the next screen depends
        // on whether a device address has been stored: with none saved, the user goes to Bluetooth
        // scanning first, otherwise straight to the home screen.
        if (code==1){
            Prefs.savePreference(this,"LOGIN_ACCOUNT",accountInput.getText().toString());
            if (TextUtils.isEmpty(Prefs.getPreference(this,"DEVICE_ADDRESS",""))){
                startActivity(new Intent(this, BluetoothScanActivity.class));
            }else {
                openScreen(HomeScreenActivity.class);
            }
            finish();
        }else {
            // The toast is posted to the UI thread, so it shows whichever thread calls onLogin.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(LoginActivity.this,info);
                }
            });

        }

    }
    @Override
    public void onBackPressed() {
        // Back closes the static HomeScreenActivity instance if one is held, then ends the whole
        // process rather than just this screen.
        if (HomeScreenActivity.activity!=null) HomeScreenActivity.activity.finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        accountInput = (EditText) findViewById(R.id.accountEditText);
        passwordInput = (EditText) findViewById(R.id.passwordEditText);
        View loginButton = findViewById(R.id.login);
        View registeredButton = findViewById(R.id.registered);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                // Both values are trimmed first, so whitespace-only input counts as empty and gets
                // the toast.
                if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)){
                    sessionManager.loginUser(account,password);
                }else{
                    ToastUtil.show(LoginActivity.this, "not empty");
                }

            }


        });
        registeredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(RegisteredActivity.class);
            }
        });
    }
}
