/*
 * Keeps one app-wide link to a Bluetooth LE device by binding BluetoothLeService and listening for
 * its connect, disconnect and data broadcasts. Each packet type is handled by replying to the
 * device, updating lock or sensor state, saving a log record or notifying the current activity. A
 * disconnect starts a retry loop that reconnects to the saved address every six seconds until a
 * connection broadcast cancels it. The activity set through setActivity must implement
 * DeviceCallback, and for some packets must be a NavigationActivity. service is null until the
 * bind completes, and release undoes registration, binding and retries and drops the shared
 * instance.
 */
package com.jaltelin.tnbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.common.android.utils.ToastUtil;
import com.jaltelin.tnbo.dao.LogDataDao;
import com.a.transport.Packet;
import com.a.transport.ServiceBinder;
import com.jalnefen.lib.e_cigarette.BluetoothLeService;
import com.jalnefen.lib.e_cigarette.FlagCommand;
import com.jalnefen.lib.e_cigarette.LockCommand;
import com.jalnefen.lib.e_cigarette.LogEvent;
import com.jalnefen.lib.e_cigarette.NameInfo;
import com.jalnefen.lib.e_cigarette.SettingsInfo;
import com.jalnefen.lib.e_cigarette.StatusResponse;
import com.jalnefen.lib.e_cigarette.SyncCommand;
import com.jalnefen.lib.e_cigarette.TemperatureSetting;
import com.jalnefen.lib.e_cigarette.TextInfo;

public class DeviceManager {

    private static DeviceManager instance;

    private Context context;
    /**
     * Set only in onServiceConnected; it is null until then, and onServiceDisconnected leaves the
     * old reference in place.
     */
    public BluetoothLeService service;
    private Activity activity;
    private EditText passwordInput;

    /**
     * Last temperature the device reported; reset to 0 on each disconnect.
     */
    private float sensorValue = 0;

    private boolean locked = false;
    private boolean lowPower = false;

    public synchronized static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    private LogDataDao logDao;

    /**
     * Every call, even with an unchanged value, triggers onRefresh on the current activity, which
     * must implement DeviceCallback.
     */
    private void setLocked(boolean locked) {
        this.locked = locked;
        ((DeviceCallback) activity).onRefresh();
    }

    /**
     * Reset to 0 on each connection; nothing shown here increments it.
     */
    public int reconnectCount = 0;
    private Handler handler = new Handler();
    /**
     * While an address is saved and no link is up, asks the service to connect and reposts itself
     * after 6000 ms. The loop ends by itself once connected or once the address is cleared. If the
     * service is not bound yet, the attempt is skipped but the loop still reschedules; activity
     * must be set for the Prefs lookup.
     */
    private Runnable autoConnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v("1", "nnnnnnn autoConnectRunnable ");
            String address = Prefs.getPreference(activity, "DEVICE_ADDRESS", "");
            if (!TextUtils.isEmpty(address) && !isConnected()) {

                if (service != null) {
                    service.connect(address);
                }
                handler.postDelayed(this, 6000);
            }
        }
    };

    /**
     * Removing first keeps a single pending loop, so repeated disconnect broadcasts do not stack
     * retries; the first attempt runs after 100 ms.
     */
    public void scheduleAutoConnect() {
        handler.removeCallbacks(autoConnectRunnable);
        handler.postDelayed(autoConnectRunnable, 100);
    }

    public DeviceManager(Context context) {
        this.context = context;
        logDao = new LogDataDao(context);

        // The action names are derived from the package name, so they must be initialised before
        // the filter reads them.
        BluetoothLeService.initActions(context.getPackageName());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.actionConnected);
        filter.addAction(BluetoothLeService.actionDisconnected);
        filter.addAction(BluetoothLeService.actionDataAvailable);
        context.registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE starts the service if needed; service becomes usable only after
        // onServiceConnected.
        context.bindService(new Intent(context, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Implemented by whatever activity is set; the packet handlers cast activity to this interface
     * without checking.
     */
    public interface DeviceCallback {
        void onLockCommand(boolean status);

        void onConnectionChanged(boolean status);

        void onSensorValue();

        void onRefresh();

        void onPacket(Packet object);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the mode and pushes it at once; while disconnected, only the flag changes until
     * applyMode runs again.
     */
    public void setLowPower(boolean lowPower) {
        this.lowPower = lowPower;
        applyMode();
    }

    public boolean isConnected() {
        return BluetoothLeService.isConnected();
    }

    public void disconnect() {
        // The service is null until the bind completes.
        if (service != null) {
            service.disconnect();
        }
    }

    /**
     * Unregistering or unbinding twice throws IllegalArgumentException, which is swallowed, so
     * release can be repeated. Clearing instance makes the next getInstance register and bind
     * anew.
     */
    public void release() {
        disconnect();
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
        try {
            context.unbindService(serviceConnection);
        } catch (Exception ex) {
        }
        handler.removeCallbacks(autoConnectRunnable);
        instance = null;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.actionConnected.equals(action)) {
                Log.v("1", "nnnnnnn ACTION_GATT_CONNECTED ");
                // A connection ends the retry loop, and then the stored sign-in password is sent
                // to the device straight away.
                reconnectCount = 0;
                handler.removeCallbacks(autoConnectRunnable);

                service.sendPassword(Prefs.getSignIn(context));
                ((DeviceCallback) activity).onConnectionChanged(isConnected());
            } else if (BluetoothLeService.actionDisconnected.equals(action)) {
                // Starts the reconnect loop; sensorValue returns to 0 so no stale reading remains.
                scheduleAutoConnect();
                sensorValue = 0;
                ((DeviceCallback) activity).onConnectionChanged(isConnected());
            } else if (BluetoothLeService.actionDataAvailable.equals(action)) {
                Packet object = (Packet) intent.getSerializableExtra(BluetoothLeService.extraData);
                if (object instanceof FlagCommand) {
                    FlagCommand command = (FlagCommand) object;
                    // An enabled flag leads to a status query. A disabled one opens a dialog that
                    // either resends a typed password or, through the other button, sends
                    // sendAltSetting(1) five times, 200 ms apart.
                    if (command.enabled) {
                        service.sendQuery();
                    } else {
                        passwordInput = new EditText(activity);
                        new AlertDialog.Builder(activity)
                                .setView(passwordInput)
                                .setTitle(R.string.password_error)
                                .setMessage(R.string.entry_password)
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        service.sendPassword(passwordInput.getText().toString());
                                    }
                                })
                                .setPositiveButton("回復初始值", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs off the UI thread because of the sleeps between
                                        // sends.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (int index = 0; index < 5; index++) {
                                                    service.sendAltSetting(1);
                                                    SystemClock.sleep(200);
                                                }
                                            }
                                        }).start();
                                    }
                                })
                                .show();
                    }
                } else if (object instanceof LockCommand) {
                    LockCommand command = (LockCommand) object;
                    ToastUtil.show(activity, command.state + "");
                    ((DeviceCallback) activity).onLockCommand(command.state);
                } else if (object instanceof TemperatureSetting) {
                    TemperatureSetting temp = (TemperatureSetting) object;
                    // Stores the reading before requesting power and notifying the activity, so
                    // onSensorValue can read it through getSensorValue.
                    sensorValue = temp.temperature;
                    service.sendPower();
                    ((DeviceCallback) activity).onSensorValue();
                } else if (object instanceof SettingsInfo) {
                    SettingsInfo settingsInfo = (SettingsInfo) object;
                    Log.v("1", "dddddddd ObjectReadSystemInfo ");
                    // Sends a fixed pin and mirrors childLock == 1 into locked. When activation is
                    // 0, calls queryMac on the NavigationActivity's sessionManager with the saved
                    // address stripped of colons.
                    service.sendPin("1000");
                    setLocked(settingsInfo.childLock == 1);
                    Log.v("1", "dddddddd ObjectReadSystemInfo activation " + settingsInfo.activation);
                    if (settingsInfo.activation == 0) {
                        NavigationActivity navigationActivity = (NavigationActivity) activity;
                        navigationActivity.sessionManager.queryMac(Prefs.getPreference(activity, "DEVICE_ADDRESS", "").replace(":", ""));
                    }

                } else if (object instanceof SyncCommand) {
                    service.sendTimeSync();
                } else if (object instanceof TextInfo) {
                    TextInfo command = (TextInfo) object;
                    // Only the exact text "lock" counts as locked; any other text unlocks.
                    boolean locked = command.text.equals("lock");
                    ToastUtil.show(activity, locked ? activity.getString(R.string.child_locked) : activity.getString(R.string.child_unlocked));
                    setLocked(locked);
                } else if (object instanceof NameInfo) {
                    NameInfo name = (NameInfo) object;
                    // One name value is ignored. The other clears the saved device and account,
                    // disconnects, and closes both HomeScreenActivity and the current screen after
                    // opening a new HomeScreenActivity.
                    if (name.deviceName.equals("激活")) {
                    } else if (name.deviceName.equals("解除")) {
                        Prefs.savePreference(activity, "DEVICE_ADDRESS", "");
                        Prefs.savePreference(activity, "DEVICE_NAME", "");
                        // The address is cleared before disconnecting, so the reconnect loop
                        // started by the disconnect broadcast finds no address and stops at once.
                        disconnect();
                        Prefs.savePreference(activity, "LOGIN_ACCOUNT", "");
                        HomeScreenActivity.activity.finish();
                        ((NavigationActivity) activity).openScreen(HomeScreenActivity.class);
                        activity.finish();
                    }
                } else {
                    ((DeviceCallback) activity).onPacket(object);

                    // Every other packet goes to onPacket first. A StatusResponse additionally
                    // stops the SegmentView cycle and is saved as a LogDataDao row, with its date
                    // formatted by Prefs.dateTimeFormat and its state stored as text.
                    if (object instanceof StatusResponse) {
                        Log.v("1", "nnnnnnn - ObjectLogRuntimeLast ");
                        SegmentView.stopCycle();
                        StatusResponse response = (StatusResponse) object;
                        LogEvent logEvent = response.status;
                        LogDataDao dao = new LogDataDao(
                                logEvent.mode,
                                logEvent.level, logEvent.type, logEvent.status, logEvent.puffCount,
                                logEvent.duration,
                                logEvent.totalTime,
                                logEvent.serial, Prefs.dateTimeFormat.format(logEvent.date),
                                logEvent.state + "");
                        logDao.saveRecord(dao);
                    }
                }
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder, or this cast throws ClassCastException.
            service = (BluetoothLeService) ((ServiceBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };


    public boolean isLocked() {
        return locked;
    }


    public float getSensorValue() {
        return sensorValue;
    }

    public void applyMode() {
        if (isConnected()) {
            // Sends mode 3 with 1 for low power and 2 otherwise; nothing is sent while
            // disconnected.
            service.sendMode(3, lowPower ? 1 : 2, 0);
        }
    }

    public boolean isLowPower() {
        return lowPower;
    }
}
