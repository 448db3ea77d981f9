/*
 * Runs ApiClient calls against the server that AppHost provides, using a Screen as the client's
 * activity. A Client subclass records each reply's JSON text under its action name. reply waits
 * for one action's reply and removes it, so a repeated call of the same action is awaited afresh.
 * Each test signs up a fresh email. The dialog helpers wait for a newer AlertDialog, check its
 * title, optionally type text and press OK. These helpers cover the activation-code loop and the
 * offline alerts.
 */
package com.jaltelin.tnbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.jaltelin.tnbo.dao.LogDataDao;
import com.jalnefen.lib.e_cigarette.UsageRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The API client's other calls against the server, with a screen as activity; offline alerts. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * The cartridge serial used both in log records and in the cartridge calls.
     */
    private static final String MINT = "0102030405060708";

    /** A home screen that also takes the login and profile replies. */
    public static class Screen extends HomeScreenActivity implements ApiClient.LoginCallback, ApiClient.ProfileCallback {
        String imageName;
        /**
         * Login results are read from the recorded reply's code, so this callback does nothing.
         */
        @Override public void onLogin(int code, String msg) { }
        @Override public void onImageName(String name) { imageName = name; }
    }

    /** The app's client, noting the replies: some calls change only the server. */
    static class Client extends ApiClient {
        final Map<String, String> replies = new HashMap<>();
        Client(Context context) { super(context); }
        @Override
        public void onResponse(String action, String content) {
            replies.put(action, content);
            // Calls through so the client still handles the reply; the map only records it.
            super.onResponse(action, content);
        }
    }

    /**
     * nanoTime makes each test's email new, so addUser does not meet an account left from another
     * test.
     */
    private final String email = System.nanoTime() + "@example.com";
    private Context app;
    private Screen screen;
    private Client client;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        Prefs.savePreference(app, "LOGIN_ACCOUNT", email);
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        client = new Client(screen);
        client.setActivity(screen);
        client.getUser(email); // with no token, only fetches one
        // Waits for the token reply, so every test starts with a token in hand.
        reply("token");
    }

    @Test
    public void getUserBringsTheProfilePictureName() throws Exception {
        signUp("secret");

        client.getUser(email);

        // The picture name arrives through onImageName some time later, so the test waits for it.
        // "me.jpg" is the name signUp sent.
        AppHost.idleUntil(() -> screen.imageName != null);
        assertEquals("me.jpg", screen.imageName);
    }

    @Test
    public void aChangedPasswordIsTheOneThatLogsIn() throws Exception {
        signUp("old");
        assertEquals(1, logIn("old")); // saves LOGIN_SUID for putpass

        client.changePassword("old", "new", "new");

        // Once the password is changed, the old one gets code 0.
        assertEquals(0, logIn("old"));
        assertEquals(1, logIn("new"));
    }

    @Test
    public void uploadedRecordsAreMarkedSentAndComeBackFromGetRecords() throws Exception {
        signUp("secret");
        logIn("secret");
        LogDataDao dao = new LogDataDao(app);
        // Upload flag "0" marks the record as not yet sent. The fifth argument, 5, is what later
        // comes back as cusage.
        dao.saveRecord(new LogDataDao(1, 2, 1, 30, 5, 2.5f, 12.5f, MINT, "2024-05-01 10:00:00", "0"));

        client.uploadRecords(dao.findByUpload("0"));
        // Waits until no unsent rows remain; the record is then found under flag "1".
        AppHost.idleUntil(() -> dao.findByUpload("0").isEmpty());
        assertEquals(1, dao.findByUpload("1").size());

        client.getRecords("2024-05-01", "2024-05-02");
        JSONObject row = reply("getrecord").getJSONArray("list").getJSONObject(0);
        assertEquals(MINT, row.getString("cnumber"));
        assertEquals("5", row.getString("cusage"));
    }

    @Test
    public void updateSbombAndUploadDeviceSyncTheCartridge() throws Exception {
        UsageRecord device = new UsageRecord();
        device.label = MINT;
        device.puffCount = 20;
        device.totalTime = 10f;

        client.updateSbomb(MINT, "0");
        client.uploadDevice(device);

        // The cartridge's start value reads back as the "0" just set.
        assertEquals("0", reply("sbomb").getJSONArray("list").getJSONObject(0).getString("start"));
        JSONObject sent = reply("putsbomb_cusage").getJSONArray("list").getJSONObject(0);
        assertEquals("Mint", Prefs.loadRecordValue(app, MINT));
        // >= the device's count + 1 and its total time x 10 seconds; the server keeps them.
        assertTrue(sent.getInt("receive_cusage") >= 21 && sent.getInt("receive_use_seconds") >= 100);
        assertEquals(sent.getString("receive_cusage"), sent.getString("cusage"));
        client.updateSbomb(MINT, "1"); // back as in the data file
    }

    @Test
    public void queryMacAsksForTheCodeAgainUntilTheRightOneBinds() throws Exception {
        Prefs.savePreference(app, "DEVICE_ADDRESS", "11:22:33:44:55:66");

        client.queryMac("112233445566");
        AlertDialog ask = nextDialog(null, "請輸入激活碼");
        // A wrong code returns code 0 and brings up another dialog with the same title.
        enter(ask, "000000");
        AlertDialog again = nextDialog(ask, "請輸入激活碼");
        assertEquals(0, reply("putmac").getInt("code"));

        enter(again, "105577");
        // Code 1: the activation goes to the BLE service (no device: dropped); no new code dialog.
        assertEquals(1, reply("putmac").getInt("code"));
        // The latest dialog is still the second one.
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDeviceWithoutAMobileRadioLogsInOverWifi() throws Exception {
        // Removing the mobile network info leaves only wifi for the login to use.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        signUp("secret");

        assertEquals(1, logIn("secret"));
    }

    @Test
    public void offlineLoginAlertsAndOfflineQueryMacClosesTheScreen() throws Exception {
        // With wifi off, a failed login only alerts, but the queryMac alert finishes the screen
        // once OK is pressed.
        AppHost.setWifi(false);

        client.loginUser(email, "secret");
        enter(nextDialog(null, "check the network"), null);
        assertFalse(screen.isFinishing());

        client.queryMac("112233445566");
        enter(nextDialog(null, "check the network \nRe-enter APP"), null);
        assertTrue(screen.isFinishing());
    }

    private void signUp(String password) {
        // The email serves as both the account and the contact address, and "me.jpg" is the
        // picture name that getUser returns later.
        client.addUser("Ann", "0", "1990-01-01", email, "TW", email, password, "me.jpg", "jpeg");
    }

    private int logIn(String password) throws Exception {
        client.loginUser(email, password);
        return reply("login").getInt("code");
    }

    private JSONObject reply(String action) throws Exception {
        AppHost.idleUntil(() -> client.replies.containsKey(action));
        // Removing the entry makes the next wait for the same action need a new reply.
        return new JSONObject(client.replies.remove(action));
    }

    /** The dialog shown after previous, with the title checked. */
    private static AlertDialog nextDialog(AlertDialog previous, String title) throws Exception {
        // With previous null, any dialog at all ends the wait.
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Types text (if any) into the dialog, presses OK. */
    private static void enter(AlertDialog dialog, String text) {
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the OK click's handling before the test asserts on its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
