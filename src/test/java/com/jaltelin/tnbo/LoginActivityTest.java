package com.jaltelin.tnbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in: both fields are required; the first tap only fetches the API token; success saves the
 * account and the server's user id, then opens the scan screen (no device yet) or home; a refusal
 * shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Unique per test because the server and its users outlive a test, so sign-ups do not collide.
     */
    private final String email = System.nanoTime() + "@example.com";
    private Context app;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutARequest() {
        // A password of spaces only counts as empty.
        tap(email, "   ");

        assertEquals("not empty", ShadowToast.getTextOfLatestToast());
        // A request would also have toasted "try again": there is no token yet.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theFirstTapFetchesTheTokenAndAWrongPasswordShowsTheServersMessage() throws Exception {
        tap(email, "wrong");
        // The first tap has no token yet: it only toasts and fetches one.
        assertEquals("try again", ShadowToast.getTextOfLatestToast());
        // Lets the token reply land before the sign-up.
        AppHost.awaitReply();
        signUp("secret");

        tap(email, "wrong");

        AppHost.idleUntil(() -> "email or password error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refusal saves no account.
        assertEquals("", Prefs.getPreference(app, "LOGIN_ACCOUNT", ""));
    }

    @Test
    public void successWithNoDeviceSavedOpensTheScanScreen() throws Exception {
        assertEquals(BluetoothScanActivity.class.getName(), logIn());
    }

    @Test
    public void successWithADeviceSavedOpensHome() throws Exception {
        Prefs.savePreference(app, "DEVICE_ADDRESS", AppHost.ADDRESS);

        assertEquals(HomeScreenActivity.class.getName(), logIn());
    }

    /** Signs up and logs in through the screen; returns the screen opened next. */
    private String logIn() throws Exception {
        tap(email, "secret");
        AppHost.awaitReply();
        signUp("secret");
        tap(email, "secret");

        AppHost.idleUntil(login::isFinishing);
        assertEquals(email, Prefs.getPreference(app, "LOGIN_ACCOUNT", ""));
        // The server's user id is saved on success.
        assertFalse(Prefs.getPreference(app, "LOGIN_SUID", "").isEmpty());
        return AppHost.nextScreen(login);
    }

    private void tap(String account, String password) {
        ((EditText) login.findViewById(R.id.accountEditText)).setText(account);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Signs the user up through the app's client, which must have its token already. */
    private void signUp(String password) {
        int toasts = ShadowToast.shownToastCount();
        login.sessionManager.addUser("Ann", "0", "1990-01-01", email, "TW", email, password, "", "jpeg");
        // An unchanged toast count shows the client already held its token.
        assertEquals("no \"try again\": the token is there", toasts, ShadowToast.shownToastCount());
    }
}
