/*
 * Wraps a JSON-over-HTTP backend for accounts, usage records and device activation, posting each
 * call through BaseApi and handling each reply in onResponse by the action it answers. Each public
 * call lists key/value pairs, and request checks connectivity and the session token before posting
 * them as one "api_data" JSON string. Replies update the token, stored preferences and the local
 * DescriptionDao store, call back into the current activity, and drive the Bluetooth service of
 * the hosting NavigationActivity. An activity must be supplied through setActivity or fetchToken
 * before calls that show dialogs, read preferences or deliver callbacks. uploadRecords and
 * uploadDevice leave records and device set for their replies to use.
 */
package com.jaltelin.tnbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.base.lib.net.BaseApi;
import com.common.android.utils.ToastUtil;
import com.jaltelin.tnbo.dao.DescriptionDao;
import com.jaltelin.tnbo.dao.LogDataDao;
import com.jalnefen.lib.e_cigarette.UsageRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared through getInstance until reset clears it; the token, activity and
 * pending records/device fields are per-instance state that onResponse reads.
 */
public class ApiClient extends BaseApi {
    private static ApiClient instance;
    private String token;
    private Activity activity;
    /**
     * Local store that each SBOMB reply item writes its cnumber and staste into through
     * saveByTagId.
     */
    private DescriptionDao recordDb;
    /**
     * Last UsageRecord passed to uploadDevice; the SBOMB reply reads and then overwrites its
     * puffCount and totalTime, so it must be set before that reply arrives.
     */
    private UsageRecord device;
    /**
     * Batch last passed to uploadRecords; an ADDRECORD reply with code 1 marks each of these as
     * uploaded, so a second upload before the first reply changes which batch gets marked.
     */
    List<LogDataDao> records;

    /**
     * Action name used both to fetch the token and to exempt that one request from the token check
     * in request.
     */
    private static String TOKEN_KEY = "token";

    private static String ADD_USER_ACTION = "adduser";

    private static String GET_USER_ACTION = "getuser";

    private static String LOGIN_ACTION = "login";

    private static String PUT_PASS_ACTION = "putpass";

    private static String ADD_RECORD_ACTION = "addrecord";

    private static String GET_RECORD_ACTION = "getrecord";

    private static String SBOMB_ACTION = "sbomb";

    private static String PUT_SBOMB_ACTION = "putsbomb";

    private static String MAC_ACTION = "mac";

    private static String PUT_MAC_ACTION = "putmac";

    private static String PUT_SBOMB_CUSAGE_ACTION = "putsbomb_cusage";

    /**
     * Lazily creates the shared client; synchronized so that concurrent first calls still create
     * only one. The context passed on later calls is ignored.
     */
    public synchronized static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public ApiClient(Context context) {
        super(context, R.raw.jaltelin, "https://203.0.113.10/ci/api/");
        recordDb = new DescriptionDao(context);
    }

    /**
     * Pairs the varargs as key, value, key, value into one JSONObject. The loop runs length/2
     * times, so an odd trailing value is dropped; for example, 5 values give 2 entries. Keys must
     * be Strings or the cast throws ClassCastException. A JSONException from put is swallowed,
     * leaving the entries added so far. Under org.json's put rules, a null value, such as a token
     * not yet fetched, leaves that key out.
     */
    private JSONObject buildParams(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length / 2; i++) {
                result.put((String) values[i * 2], values[i * 2 + 1]);
            }
        } catch (JSONException ex) {
        }
        return result;
    }

    /**
     * Sends an action only when mobile or Wi-Fi reports CONNECTED. Any action other than the token
     * fetch needs a token first; without one, it starts fetchToken, tells the user to try again
     * and drops the call, so the caller must retry after the token reply. When nothing is
     * connected but a radio reports DISCONNECTED, login and add-user show an alert and the MAC
     * query shows a dialog that closes the activity. Other actions, and states such as CONNECTING,
     * are dropped silently.
     */
    private void request(String action, Object... values) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without one of the two radios has no NetworkInfo for it.
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State mobileState = mobile != null ? mobile.getState() : NetworkInfo.State.UNKNOWN;
        NetworkInfo.State wifiState = wifi != null ? wifi.getState() : NetworkInfo.State.UNKNOWN;
        if (mobileState == NetworkInfo.State.CONNECTED ||
                wifiState == NetworkInfo.State.CONNECTED) {
            // 連上網
            if (!action.equals(TOKEN_KEY) &&
                    token == null) {
                // fetchToken rebinds activity to the current one, so the later token reply is
                // stored on this client.
                fetchToken(activity);
                ToastUtil.show(activity, "try again");
                return;
            }
            // Every parameter travels inside a single "api_data" pair holding the JSON text from
            // buildParams.
            post(action, new String[]{"api_data", buildParams(values).toString()});
        } else if (mobileState == NetworkInfo.State.DISCONNECTED ||
                wifiState == NetworkInfo.State.DISCONNECTED) {
            // 斷線
            if (action.equals(LOGIN_ACTION) || action.equals(ADD_USER_ACTION)) {
                showAlert("check the network");
            } else if (action.equals(MAC_ACTION)) {
                // The MAC query passes its action as the dialog type so that pressing OK also
                // finishes the activity.
                showDialog("check the network \nRe-enter APP", MAC_ACTION);
            }
        }
    }

    private void showAlert(String msg) {
        showDialog(msg, "");
    }

    /**
     * Shows a title-only alert on the current activity. OK finishes the activity only when type is
     * MAC_ACTION, so showAlert's empty type just dismisses the alert. activity must already be
     * set.
     */
    private void showDialog(String msg, final String type) {
        new AlertDialog.Builder(activity)
                .setTitle(msg)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (type.equals(MAC_ACTION)) activity.finish();
                            }
                        }).show();
    }

    /**
     * Clears only the static reference; this object and its token stay usable by whoever holds it,
     * and the next getInstance builds a fresh client with no token.
     */
    public void reset() {
        instance = null;
    }

    /**
     * These callbacks are found by checking whether the current activity implements them; there is
     * no separate registration.
     */
    protected interface LoginCallback {
        void onLogin(int code, String msg);
    }

    protected interface AddUserCallback {
        void onAddUser(int code, String msg);
    }

    protected interface ProfileCallback {
        void onImageName(String imageName);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Parses every reply as an object with "code" and "desc", then branches on the action it
     * answers, with "list" carrying an action-specific payload. Invalid JSON or a missing code or
     * desc lands in the outer catch, which notifies only login and add-user screens.
     */
    @Override
    public void onResponse(String action, String content) {
        JSONObject json = null;
        try {
            json = new JSONObject(content);
            int code = json.getInt("code");
            String msg = json.getString("desc");

            if (action.equals(TOKEN_KEY)) {
                // The token is taken from "list" whatever the code is.
                this.token = json.getString("list"); // token
            } else if (action.equals(ADD_USER_ACTION)) {

                if (activity instanceof AddUserCallback) {
                    AddUserCallback callback = (AddUserCallback) activity;
                    callback.onAddUser(code, msg);
                }
            } else if (action.equals(GET_USER_ACTION)) {
                String value = json.getString("list");
                // Here "list" is itself JSON text, so it is parsed a second time into the profile
                // object. Only img_name reaches a callback, but every field is read, so a missing
                // one still aborts with JSONException.
                JSONObject item = new JSONObject(value);

                String email = item.getString("email");
                String name = item.getString("name");
                String sex = item.getString("sex");
                String phone = item.getString("phone");
                String birthday = item.getString("birthday");
                String country = item.getString("country");
                String img_type = item.getString("img_type");
                String img_name = item.getString("img_name");

                if (activity instanceof ProfileCallback) {
                    ProfileCallback callback = (ProfileCallback) activity;
                    callback.onImageName(img_name);
                }

            } else if (action.equals(LOGIN_ACTION)) {
                // A successful login (code 1) stores the "list" value as LOGIN_SUID, the user id
                // that later calls send as suid or uid.
                if (activity instanceof LoginCallback && code == 1) {
                    String akey = json.getString("list");
                    Prefs.savePreference(activity, "LOGIN_SUID", akey);
                }
                // The callback runs for any code, so the activity receiving a login reply must
                // implement LoginCallback.
                LoginCallback callback = (LoginCallback) activity;
                callback.onLogin(code, msg);
            } else if (action.equals(PUT_PASS_ACTION)) {
            } else if (action.equals(ADD_RECORD_ACTION)) {
                Log.v("1", " list.size :@@ code " + code);
                // On success, each record of the last uploaded batch is saved again with upload =
                // 1, and then the device is told to reset through the navigation screen's
                // Bluetooth service. This needs activity to be a NavigationActivity and records to
                // be non-null.
                if (code == 1) {
                    LogDataDao logDao = new LogDataDao(activity);
                    for (LogDataDao tempRecord : records) {
                        tempRecord.upload = 1;
                        logDao.saveRecord(tempRecord);
                    }
                    NavigationActivity navigationActivity = (NavigationActivity) activity;
                    navigationActivity.bluetoothManager.service.sendReset();
                }
            } else if (action.equals(GET_RECORD_ACTION)) {
                // A reply without a "list" array, or an item missing a field, is logged as empty
                // instead of reaching the outer handler; the fields are only read and logged.
                try {
                    JSONArray list = json.getJSONArray("list");
                    Log.v("1", "response.length()-- :" + list.length());
                    for (int index = 0; index < list.length(); index++) {
                        JSONObject item = list.getJSONObject(index);
                        String cnumber = item.getString("cnumber");
                        String ctype = item.getString("ctype");
                        String staste = item.getString("staste");
                        String umode = item.getString("umode");
                        String firepower = item.getString("firepower");
                        String cusage = item.getString("cusage");
                        String cb_time = item.getString("cb_time");
                        String uc_total = item.getString("uc_total");
                        String cduate = item.getString("cduate");
                        String rnumber = item.getString("rnumber");
                        Log.v("1", "GETRECORD -- :" + item.toString());
                    }
                } catch (JSONException ex) {
                    Log.v("1", "list empty");
                }

            } else if (action.equals(SBOMB_ACTION)) {
                // For each settings item, merges the server limits with the last device reading,
                // sends activation commands to the device, uploads the merged usage and saves the
                // item locally.
                try {
                    JSONArray list = json.getJSONArray("list");
                    for (int index = 0; index < list.length(); index++) {
                        JSONObject item = list.getJSONObject(index);
                        String cnumber = item.getString("cnumber");
                        String staste = item.getString("staste");
                        String start = item.getString("start");
                        // These three values arrive as strings; non-numeric text throws
                        // NumberFormatException, which is not a JSONException, so it escapes both
                        // catches here.
                        int allowedUsage = Integer.parseInt(item.getString("allow_defile_cusage"));
                        int usage = Integer.parseInt(item.getString("cusage"));
                        long useSeconds = Long.parseLong(item.getString("use_seconds"));

                        Log.v("1", "staste " + staste);

                        // device.totalTime is scaled by ten, made non-negative and truncated
                        // before it is compared with use_seconds; for example, 12.5 becomes 125.
                        long totalTime = (long) Math.abs(device.totalTime * 10);
                        int puffCount = device.puffCount;

                        Log.v("1", "@@@ mouth " + puffCount + " totalTime " + totalTime);

                        // The larger time wins; for example, a device value of 125 against a
                        // server value of 100 keeps 125.
                        if (totalTime >= useSeconds) {
                            useSeconds = totalTime;
                        }
                        // Trace with allowedUsage 10, usage 10 and puffCount 4: mode 2 is sent
                        // with 4; 4 is not above 10, so puffCount becomes 5; 5 < 10, so usage
                        // becomes 11 and mode 1 is sent with 11. With usage 3 instead, nothing is
                        // sent, puffCount becomes 5, and since 5 ≥ 3 usage takes 5.
                        if (usage >= allowedUsage) {
                            NavigationActivity navigationActivity = (NavigationActivity) activity;
                            navigationActivity.bluetoothManager.service.sendActivationSmokeBomb(cnumber, 2, 120, puffCount, allowedUsage, useSeconds);
                        }
                        // When the device count already exceeds the allowance, mode 1 is sent with
                        // puffCount + 1 while puffCount itself stays unchanged.
                        if (puffCount > allowedUsage) {
                            NavigationActivity navigationActivity = (NavigationActivity) activity;
                            navigationActivity.bluetoothManager.service.sendActivationSmokeBomb(cnumber, 1, 120, puffCount + 1, allowedUsage, useSeconds);
                        } else {
                            puffCount = puffCount + 1;
                        }
                        if (puffCount < usage) {
                            usage = usage + 1;
                            NavigationActivity navigationActivity = (NavigationActivity) activity;
                            navigationActivity.bluetoothManager.service.sendActivationSmokeBomb(cnumber, 1, 120, usage, allowedUsage, useSeconds);
                        } else {
                            usage = puffCount;
                        }

                        List<UsageRecord> records = new ArrayList<>();
                        // The merged count and time overwrite the shared device object before
                        // upload, so a later SBOMB reply starts from these values; the reply to
                        // this upload is only logged.
                        device.puffCount = usage;
                        device.totalTime = useSeconds;
                        records.add(device);
                        uploadUsage(records);

                        DescriptionDao record = new DescriptionDao(cnumber, staste);
                        recordDb.saveByTagId(record);
                    }
                } catch (JSONException ex) {
                    Log.v("1", "list empty");
                }

            } else if (action.equals(PUT_SBOMB_ACTION)) {
            } else if (action.equals(MAC_ACTION)) {
                // Items are only logged. Once "list" parses as an array, an activation code prompt
                // is shown on the UI thread, and a non-empty entry goes to bindMac with the saved
                // device address stripped of colons.
                try {
                    JSONArray list = json.getJSONArray("list");
                    Log.v("1", "response.length()-- :" + list.length());
                    String start = "";
                    for (int index = 0; index < list.length(); index++) {
                        JSONObject item = list.getJSONObject(index);
                        String cnumber = item.getString("cnumber");
                        String mcode = item.getString("mcode");
                        String uid = item.getString("uid");
                        start = item.getString("start");
                        Log.v("1", "MAC -- :" + item.toString());
                    }
                    Log.v("1", "start -- :" + start + "--");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            final EditText input = new EditText(activity);
                            builder.setTitle("請輸入激活碼");
                            builder.setView(input);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // An empty code is ignored: the dialog still closes and
                                    // nothing is sent.
                                    if (TextUtils.isEmpty(input.getText().toString())) return;
                                    String address = Prefs.getPreference(activity, "DEVICE_ADDRESS", "").replace(":", "");
                                    bindMac(address, input.getText().toString(), "1");

                                }
                            });
                            builder.show();
                        }
                    });
                    Log.v("1", "ddddddddd 2 -- :");
                } catch (JSONException ex) {
                    Log.v("1", "list empty");
                }

            } else if (action.equals(PUT_MAC_ACTION)) {
                // On success, the device receives an activation command with fixed values. Any
                // other code shows the activation prompt again, so the user can retry until
                // binding succeeds or the dialog is dismissed.
                if (code == 1) {
                    NavigationActivity navigationActivity = (NavigationActivity) activity;
                    navigationActivity.bluetoothManager.service.sendActivation(1, "Alex", "0900000000", 1, 40, "2019-11-11 12:00:00");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);
                    builder.setTitle("請輸入激活碼");
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (TextUtils.isEmpty(input.getText().toString())) return;
                            String address = Prefs.getPreference(activity, "DEVICE_ADDRESS", "").replace(":", "");
                            bindMac(address, input.getText().toString(), "1");
                        }
                    });
                    builder.show();
                }

            } else if (action.equals(PUT_SBOMB_CUSAGE_ACTION)) {
                // The per-device results of a usage upload are only logged; a missing list is
                // logged as empty.
                try {
                    JSONArray list = json.getJSONArray("list");
                    Log.v("1", "response.length()-- :" + list.length());
                    for (int index = 0; index < list.length(); index++) {
                        JSONObject item = list.getJSONObject(index);
                        String cnumber = item.getString("cnumber");
                        String cusage = item.getString("cusage");
                        String use_seconds = item.getString("use_seconds");
                        String receive_cusage = item.getString("receive_cusage");
                        String receive_use_seconds = item.getString("receive_use_seconds");
                        Log.v("1", "PUTSBOMB_CUSAGE -- :" + item.toString());
                    }
                } catch (JSONException ex) {
                    Log.v("1", "list empty");
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            // A screen waiting on a login or sign-up reply still hears of a malformed one.
            if (action.equals(LOGIN_ACTION) && activity instanceof LoginCallback) {
                ((LoginCallback) activity).onLogin(0, "try again");
            } else if (action.equals(ADD_USER_ACTION) && activity instanceof AddUserCallback) {
                ((AddUserCallback) activity).onAddUser(0, "try again");
            }
        }
    }

    /* 變更登入密碼(putpass) */
    public void changePassword(String mPassword, String mNewPassword, String mConfirmNewPassword) {
        // Sends the current, new and confirmed passwords with the stored user id; the PUT_PASS
        // reply branch does nothing beyond the common parse.
        request(PUT_PASS_ACTION,
                "token", token,
                "suid", Prefs.getPreference(activity, "LOGIN_SUID", ""),
                "password", mPassword,
                "npassword", mNewPassword,
                "cnpassword", mConfirmNewPassword);
    }

    /* 新增會員(adduser) */
    public void addUser(String mName, String mSex, String mBirth, String mPhone, String mCountry, String mEmail, String mPassword, String img_name, String img_type) {
        // The sign-up result reaches the activity through AddUserCallback; while offline, an alert
        // is shown instead.
        request(ADD_USER_ACTION,
                "token", token,
                "name", mName,
                "sex", mSex,
                "birthday", mBirth,
                "phone", mPhone,
                "country", mCountry,
                "email", mEmail,
                "password", mPassword,
                "img_name", img_name,
                "img_type", img_type);
    }

    /* 新增使用紀錄(addrecord) */
    public void uploadRecords(List<LogDataDao> records) {
        // Kept so that the success reply can mark exactly this batch as uploaded.
        this.records = records;
        JSONArray array = new JSONArray();
        for (LogDataDao record : records) {
            // Builds one JSON object per record. staste comes from a per-device value in Prefs
            // keyed by the record's description, and rnumber is built from date, mouth and
            // description with +.
            array.put(buildParams(
                    "cnumber", record.description,
                    "ctype", record.bombFunction,
                    "staste", Prefs.loadRecordValue(activity, record.description),
                    "umode", record.mode,
                    "firepower", record.power,
                    "cusage", record.mouth,
                    "cb_time", record.singleTime,
                    "uc_total", record.totalTime,
                    "cduate", record.date,
                    "rnumber", record.date + record.mouth + record.description
            ));
        }
        request(ADD_RECORD_ACTION,
                "token", token,
                "suid", Prefs.getPreference(activity, "LOGIN_SUID", ""),
                "list", array);
    }

    /**
     * Binds the activity first so the reply and any offline dialog use it. This is the only action
     * request lets through without a token, and its reply sets token.
     */
    public void fetchToken(Activity activity) {
        setActivity(activity);
        request(TOKEN_KEY, "id", "user@app.example", "password", "YOUR_API_PASSWORD");
    }

    /* 登入驗證(login) */
    public void loginUser(String email, String password) {
        // While offline, an alert is shown; a reply with code 1 stores the user id before the
        // LoginCallback runs.
        request(LOGIN_ACTION,
                "token", token,
                "email", email,
                "password", password);
    }

    /* 會員資料(getuser) */
    public void getUser(String mEmail) {
        // Only img_name from the reply is delivered, through ProfileCallback.
        request(GET_USER_ACTION,
                "token", token,
                "email", mEmail);
    }

    /* 取得使用者資訊(mac) */
    public void queryMac(String cnumber) {
        // A reply whose list is an array leads to the activation prompt; while offline, a dialog
        // appears whose OK closes the activity.
        request(MAC_ACTION,
                "token", token,
                "cnumber", cnumber);
    }

    /* 電子煙跟使用者綁定(putmac) */
    public void bindMac(String CNumber, String mcode, String start) {
        // Also called from the activation prompts with the saved device address as cnumber and "1"
        // as start; uid is the stored login id.
        request(PUT_MAC_ACTION,
                "token", token,
                "cnumber", CNumber,
                "mcode", mcode,
                "uid", Prefs.getPreference(activity, "LOGIN_SUID", ""),
                "start", start);
    }

    /* 更新資料(時間與使用次數)(putsbomb_cusage) */
    public void uploadUsage(List<UsageRecord> records) {
        // Serialises each record's label, count and time as strings, with totalTime truncated to a
        // whole number first; for example, 125.9 becomes "125".
        JSONArray array = new JSONArray();
        for (UsageRecord record : records) {
            array.put(buildParams(
                    "cnumber", record.label,
                    "cusage", record.puffCount + "",
                    "use_seconds", (long) record.totalTime + ""
            ));
        }

        request(PUT_SBOMB_CUSAGE_ACTION,
                "token", token,
                "list", array);
    }

    /* 取得使用紀錄(getrecord) */
    public void getRecords(String mDateBegin, String mDateEnd) {
        // The date bounds are sent as given, and the matching records in the reply are only
        // logged.
        request(GET_RECORD_ACTION,
                "token", token,
                "suid", Prefs.getPreference(activity, "LOGIN_SUID", ""),
                "min_cduate", mDateBegin,
                "max_cduate", mDateEnd);
    }

    /* 單筆藍芽設定資料修改(putsbomb) */
    public void updateSbomb(String cnumber, String start) {
        // The reply to this action is parsed and otherwise ignored.
        request(PUT_SBOMB_ACTION,
                "token", token,
                "cnumber", cnumber,
                "start", start
        );
    }

    /* 單筆電子煙設定資料(sbomb) */
    public void uploadDevice(UsageRecord device) {
        // Stored before sending because the reply handler merges the server limits into this
        // object; passing another device before the reply arrives changes which object is merged.
        this.device = device;
        request(SBOMB_ACTION,
                "token", token,
                "cnumber", device.label);
    }
}
