/*
 * Base activity that wraps each subclass screen in a shared frame: a title bar with back, shop,
 * device-link, lock and battery controls, a bottom menu of four MenuLayout tabs, a hidden loading
 * spinner and an overlay layer. A subclass calls setContentView, which builds the frame, gets the
 * ApiClient and DeviceManager instances and places the subclass layout inside the frame. onResume
 * then passes this activity to both again and refreshes the indicators. DeviceManager callbacks
 * redraw the link, battery and lock icons, all clicks go through one shared listener, and
 * updateNavigation adjusts the frame by comparing getLocalClassName with known screen names.
 */
package com.jaltelin.tnbo;

import android.content.Intent;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.lib.sensor.SensorHelper;
import com.base.lib.permission.PermissionHelper;
import com.a.transport.Packet;

public class NavigationActivity extends Activity implements DeviceManager.DeviceCallback {

    /**
     * Right-hand group of the title bar; hidden together with the bottom bar on the login,
     * registration and scan screens.
     */
    private LinearLayout rightGroup;
    private LinearLayout bottomBar;

    private View bottomBarLine;
    private RelativeLayout backButton;
    private View shoppingButton;
    private TextView titleText;

    private View bluetoothConnect;
    private View safetyButton;
    private View batteryView;

    private MenuLayout menu1, menu2, menu3, menu4;
    private LinearLayout loadingLayout;
    /**
     * Both are set only in setContentView, so they are null on any screen that has not called it
     * yet.
     */
    public DeviceManager bluetoothManager;
    public SensorHelper sensorHelper;

    protected ApiClient sessionManager;
    private RelativeLayout overlayLayout;

    @Override
    public void onSensorValue() {
        // Each sensor callback from DeviceManager redraws the battery icon from the manager's
        // current reading.
        updateBattery();
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        updateLink();
    }

    @Override
    public void onRefresh() {
        updateLock();
    }

    @Override
    public void onLockCommand(boolean locked) {

    }

    @Override
    public void onPacket(Packet packet) {

    }

    /**
     * Starts the given activity with transition animations set to 0, leaving this one on the back
     * stack.
     */
    public void openScreen(Class<?> screenClass){
        startActivity(new Intent(this, screenClass));
        overridePendingTransition(0, 0);
    }

    /**
     * All views share the one clickListener; a view it does not recognise gets no action, because
     * its if-chain has no final else.
     */
    public void setClickListeners(View... views){
        for(View view : views){
            view.setOnClickListener(clickListener);
        }
    }

    /**
     * Matches by view identity (View.equals is Object.equals), so only the exact views found in
     * setContentView trigger an action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(bluetoothConnect)){
                startActivity(new Intent(NavigationActivity.this, BluetoothScanActivity.class));
            }else if(v.equals(safetyButton)){
                // Nothing is sent while disconnected. When connected, setting 2 is sent if the
                // device reports locked and 1 otherwise. The icon is not changed here, only later
                // by updateLock from onRefresh or onResume.
                if (bluetoothManager.isConnected()) {
                    if (bluetoothManager.isLocked()) {
                        bluetoothManager.service.sendSetting(2);
                    } else {
                        bluetoothManager.service.sendSetting(1);
                    }
                }
            }else if(v.equals(backButton)){
                // Finishing with transition 0,0 matches openScreen, so moving between framed
                // screens has no animation.
                finish();
                overridePendingTransition(0, 0);
            }else if(v.equals(menu1)){
                openScreen(HomeScreenActivity.class);
            }else if(v.equals(menu2)){
                openScreen(RecordListActivity.class);
            }else if(v.equals(menu3)){
                openScreen(SmokeBombActivity.class);
            }else if(v.equals(shoppingButton)){
                openScreen(ShopActivity.class);
            }else if(v.equals(menu4)){
                openScreen(DeviceMessageActivity.class);
            }
        }
    };

    /**
     * Overlay views go into the frame's overlayLayout, so this works only after setContentView has
     * run.
     */
    public void addOverlayView(View view){
        overlayLayout.addView(view);
    }

    /**
     * Must be called before onResume, because onResume uses sessionManager, sensorHelper,
     * permissionHelper, bluetoothManager and loadingLayout, and all of them are assigned only
     * here.
     */
    @Override
    public void setContentView(int layoutResID) {
        sessionManager = ApiClient.getInstance(this);
        sessionManager.setActivity(this);

        bluetoothManager = DeviceManager.getInstance(this);
        sensorHelper = new SensorHelper(this);
        permissionHelper = new PermissionHelper(this);

        Log.v("1", "ffff setContentView "+getLocalClassName());

        RelativeLayout relativeLayout =
                (RelativeLayout) getLayoutInflater().inflate(R.layout.power_fdf_activity, null);

        backButton = ((RelativeLayout) relativeLayout.findViewById(R.id.back));
        shoppingButton = relativeLayout.findViewById(R.id.shopping);
        titleText = ((TextView) relativeLayout.findViewById(R.id.titleName));

        rightGroup = ((LinearLayout) relativeLayout.findViewById(R.id.rightGroup));

        bluetoothConnect = relativeLayout.findViewById(R.id.bluetoothConnect);
        safetyButton = relativeLayout.findViewById(R.id.safety);
        batteryView  = relativeLayout.findViewById(R.id.battery);

        TextView versionView = ((TextView) relativeLayout.findViewById(R.id.version));
        versionView.setText("1.6");

        bottomBar = ((LinearLayout) relativeLayout.findViewById(R.id.bottom_bar));
        bottomBarLine = relativeLayout.findViewById(R.id.bottom_bar_line);

        menu1 = ((MenuLayout) relativeLayout.findViewById(R.id.menu1));
        menu2 = ((MenuLayout) relativeLayout.findViewById(R.id.menu2));
        menu3 = ((MenuLayout) relativeLayout.findViewById(R.id.menu3));
        menu4 = ((MenuLayout) relativeLayout.findViewById(R.id.menu4));

        loadingLayout = ((LinearLayout) relativeLayout.findViewById(R.id.loadingLinearLayout));
        View loadingView =
                relativeLayout.findViewById(R.id.loading);

        // Full turn around the view's own centre (0.5 of its width and height), repeated forever
        // at one turn per second and constant speed. The spinner keeps turning while loadingLayout
        // is hidden; showLoading and hideLoading only switch its visibility.
        RotateAnimation rotate = new RotateAnimation(0f, 359f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());

        loadingView.startAnimation(rotate);

        loadingLayout.setVisibility(View.INVISIBLE);

        menu1.setItem(R.drawable.power_1, R.drawable.power_2, getString(R.string.power_adjustment));
        menu2.setItem(R.drawable.record_1, R.drawable.record_2, getString(R.string.historical_record));
        menu3.setItem(R.drawable.pod_1, R.drawable.pod_2, getString(R.string.cigarette_management));
        menu4.setItem(R.drawable.message_1, R.drawable.message_2, getString(R.string.device_message));

        setClickListeners(menu1, menu2, menu3, menu4, bluetoothConnect, safetyButton, shoppingButton, backButton);

        RelativeLayout relativeLayout2 =
                (RelativeLayout) relativeLayout.findViewById(R.id.relativeLayout);

        overlayLayout =
                (RelativeLayout) relativeLayout.findViewById(R.id.overlayLayout);

        updateNavigation();

        super.setContentView(relativeLayout);

        // The subclass layout is inflated with no parent and cast to ViewGroup, so its root
        // element must be a ViewGroup. It is added after the frame becomes the content view.
        relativeLayout2.addView((ViewGroup) getLayoutInflater().inflate(layoutResID, null));
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.INVISIBLE);
    }


    // Picks the battery icon for the device voltage.
    private void updateBattery() {
        float voltage = bluetoothManager.getSensorValue();

        Log.v("1", "ffff updateBattery "+voltage);

        // Bands: at least 4.0 gives electric_1, 3.8 up to 4.0 gives electric_2, 3.6 up to 3.8
        // gives electric_3, and above 0 up to 3.6 gives electric_4. For example, 3.7 lands on
        // electric_3. Zero, negative or NaN readings fail every test and reach the last branch,
        // where resource 0 removes the background.
        if (voltage >= 4.0f) {
            batteryView.setBackgroundResource(R.drawable.electric_1);
        } else if (voltage < 4.0f && voltage >= 3.80) {
            batteryView.setBackgroundResource(R.drawable.electric_2);
        } else if (voltage < 3.8 && voltage >= 3.6) {
            batteryView.setBackgroundResource(R.drawable.electric_3);
        } else if (voltage < 3.6 && voltage > 0.00) {
            batteryView.setBackgroundResource(R.drawable.electric_4);
        } else {
            batteryView.setBackgroundResource(0);
        }
    }

    private void updateLock() {
        if (bluetoothManager.isLocked()) {
            safetyButton.setBackgroundResource(R.drawable.lock_1);
        } else {
            safetyButton.setBackgroundResource(R.drawable.lock_2);
        }
    }

    private void updateLink() {
        if (bluetoothManager.isConnected()) {
            bluetoothConnect.setBackgroundResource(R.drawable.link_1);
        } else {
            bluetoothConnect.setBackgroundResource(R.drawable.link_2);
        }
    }

    /**
     * All four tabs are reset first, so at most one ends up selected. getLocalClassName drops the
     * app package prefix, so only subclasses declared directly in com.jaltelin.tnbo can match. Any
     * other screen keeps the frame as inflated, with no tab selected.
     */
    public void updateNavigation(){
        menu1.setUnselected();
        menu2.setUnselected();
        menu3.setUnselected();
        menu4.setUnselected();

        // Login and registration show neither the right-hand controls nor the bottom menu; only
        // registration sets a title here.
        if(getLocalClassName().equals("LoginActivity") || getLocalClassName().equals("RegisteredActivity")){
            if(getLocalClassName().equals("RegisteredActivity")){
                titleText.setText(R.string.registered);
            }

            rightGroup.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            bottomBarLine.setVisibility(View.GONE);
        }else if(getLocalClassName().equals("BluetoothScanActivity")) {
            backButton.setVisibility(View.VISIBLE);
            titleText.setText("Device");

            rightGroup.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            bottomBarLine.setVisibility(View.GONE);
        }else if(getLocalClassName().equals("HomeScreenActivity")) {
            menu1.setSelected();
        }else if(getLocalClassName().equals("RecordListActivity")) {
            menu2.setSelected();
        }else if(getLocalClassName().equals("SmokeBombActivity") || getLocalClassName().equals("ShopActivity") || getLocalClassName().equals("SmokeBombDetailActivity")) {
            backButton.setVisibility(View.VISIBLE);
            menu3.setSelected();
        }else if(getLocalClassName().equals("DeviceMessageActivity")) {
            menu4.setSelected();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code and grant results are passed on; the permissions array is dropped.
        permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }

    private PermissionHelper permissionHelper;

    @Override
    protected void onResume() {
        super.onResume();

        // The activity is passed to ApiClient and DeviceManager again on every resume, because
        // every screen built on this class makes the same getInstance and setActivity calls.
        sessionManager.setActivity(this);
        loadingLayout.setVisibility(View.INVISIBLE);

        sensorHelper.start();

        Log.v("1", "ffff onResume "+getLocalClassName());

        // These two permissions are requested on every resume, not only once.
        permissionHelper.request("android.permission.ACCESS_COARSE_LOCATION"
                , "android.permission.WRITE_EXTERNAL_STORAGE");

        bluetoothManager.setActivity(this);

        // The scan screen skips auto-connect and the indicator refresh. Other screens redraw link,
        // battery and lock from the manager's current state instead of waiting for the next
        // callback.
        if(!getLocalClassName().equals("BluetoothScanActivity")){
            bluetoothManager.scheduleAutoConnect();

            updateLink();
            updateBattery();
            updateLock();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v("1", "ffff onPause "+getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v("1", "ffff onDestroy "+getLocalClassName());
    }
}
