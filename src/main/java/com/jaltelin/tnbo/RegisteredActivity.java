/*
 * Collects a new user's profile, gender, password pair and photo, then submits them through
 * sessionManager.addUser. Tapping a gender row toggles the two checkboxes, and the take view
 * starts ImagePicker. A picked image comes back through onActivityResult and is kept in photoBytes
 * as a 200 by 200 JPEG. Submitting shows a loading state guarded by a 30 second timeout.
 * onAddUser, the ApiClient.AddUserCallback method, cancels that timeout, hides loading, and either
 * confirms and closes the screen or reports a repeated phone.
 */
package com.jaltelin.tnbo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.common.android.utils.ImagePicker;
import com.common.android.utils.ToastUtil;

import java.io.ByteArrayOutputStream;

public class RegisteredActivity extends NavigationActivity implements View.OnClickListener, ApiClient.AddUserCallback {
    private EditText nameInput,birthdayInput,phoneInput,countryInput,accountInput,
            passwordInput,confirmPasswordInput;
    private LinearLayout menLayout,womanLayout;
    private CheckBox menCheck,womanCheck;
    private View takePhotoButton,registerButton,photoView;
    private ImagePicker imagePicker;
    /**
     * Holds the JPEG bytes of the scaled photo, and registration is refused while it is null.
     * Within this activity it is set only by the requestCode 2 branch of onActivityResult.
     */
    private byte[] photoBytes;
    /**
     * Created with the activity on the main thread, so timeoutRunnable runs on that thread too.
     */
    private Handler timeoutHandler = new Handler();
    @Override
    public void onAddUser(int code,final String info){
        // The reply has come: the timeout is no longer wanted, nor left holding a closed screen.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
        // Code 1 closes the screen after the success toast. A failure whose info mentions a
        // repeated phone shows the already-registered message, and any other failure only hides
        // the loading state.
        if (code==1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(RegisteredActivity.this,getString(R.string.registration_succeed));
                }
            });

            finish();
        }else if (info.contains("phone repeat")||info.contains("Phone Repeat")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(RegisteredActivity.this,getString(R.string.this_account_had_been_registered));
                }
            });
        }

    }

    /**
     * Covers a reply that never comes: after 30 seconds it hides the loading state and leaves the
     * form ready for another try.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registered_activity);
        nameInput = (EditText) findViewById(R.id.nameEditText);
        menLayout = (LinearLayout)findViewById(R.id.gender_menLinearLayout);
        menCheck = (CheckBox) findViewById(R.id.gender_men);
        womanLayout = (LinearLayout)findViewById(R.id.gender_womanLinearLayout);
        womanCheck = (CheckBox) findViewById(R.id.gender_woman);
        birthdayInput = (EditText) findViewById(R.id.birthdayEditText);
        phoneInput = (EditText) findViewById(R.id.phoneEditText);
        countryInput = (EditText) findViewById(R.id.countryEditText);
        accountInput = (EditText) findViewById(R.id.accountEditText);
        passwordInput = (EditText) findViewById(R.id.passwordEditText);
        confirmPasswordInput = (EditText) findViewById(R.id.confirmPasswordEditText);
        photoView = findViewById(R.id.photo);
        takePhotoButton = findViewById(R.id.take);
        registerButton = findViewById(R.id.registered);

        menLayout.setOnClickListener(this);
        womanLayout.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        imagePicker = new ImagePicker(this);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves any earlier photo in place.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        if(requestCode == 1) {
            imagePicker.handleCapture(data);
        } else if(requestCode == 2) {
            byte[] bytes = imagePicker.readImage(data.getData(), data);
            // A null result from readImage also leaves the current photo unchanged.
            if(bytes != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The image is scaled to exactly 200 by 200 whatever its shape, so a 400 by 300
                // source is stretched; filtering is off.
                Bitmap thumNail = Bitmap.createScaledBitmap(bm,200,200,false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 100. These bytes are what gets sent, and the preview is decoded
                // back from them so it matches the upload.
                thumNail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                photoBytes = baos.toByteArray();
                thumNail.recycle();
                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length));
                photoView.setBackground(drawable);
            }
        }
    }


    @Override
    public void onClick(View v){
        if (v.equals(menLayout)){
            // The two checkboxes act as one choice: tapping a row checks its box and clears the
            // other.
            this.menCheck.setChecked(true);
            this.womanCheck.setChecked(false);
        }else if (v.equals(womanLayout)){
            this.menCheck.setChecked(false);
            this.womanCheck.setChecked(true);
        }else if (v.equals(takePhotoButton)){
            imagePicker.takePhoto();
        }else if (v.equals(registerButton)){
            String name = nameInput.getText().toString();
            String birthday = birthdayInput.getText().toString();
            String phone = phoneInput.getText().toString();
            String country = countryInput.getText().toString();
            String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();
            String info = null;
            // Fields are checked untrimmed, so spaces count as content. A photo is required too.
            if(TextUtils.isEmpty(name) || TextUtils.isEmpty(birthday)  || TextUtils.isEmpty(phone) || TextUtils.isEmpty(country) || TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword) || photoBytes == null){
                info = "not empty";
            }else if(!password.equals(confirmPassword)){
                info ="password different";
            }else {
                showLoading();
                // Removing the old callback first keeps only one timeout pending if the button is
                // pressed twice.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable,30000);
                // Gender is sent as "1" when the men box is checked and "0" otherwise, so making
                // no choice also sends "0". The photo goes as Base64 with DEFAULT flags, which
                // puts line breaks in the text.
                sessionManager.addUser(name,menCheck.isChecked()?"1":"0",birthday,phone,country,account,password,Base64.encodeToString(photoBytes,Base64.DEFAULT),"jpeg");
                // Returning here skips the toast; the outcome arrives through onAddUser.
                return;
            }
            if(info!=null) {
                ToastUtil.show(this, info);
            }
        }
    }
}
