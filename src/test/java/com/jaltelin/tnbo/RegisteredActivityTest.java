/*
 * Tests the sign-up screen by filling its seven fields, supplying a photo through onActivityResult
 * and tapping register. Validation failures are checked by both toast text and toast count, since
 * a request sent without a token would add a "try again" toast. A successful sign-up takes two
 * taps, because the first only fetches the API token; it then closes the screen. A second screen
 * using the same phone number is then refused by the server.
 */
package com.jaltelin.tnbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Sign up: every field and a photo are required and the passwords must match; success toasts and
 * closes the screen; a phone number already registered is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredActivityTest {
    /**
     * Unique per test instance through System.nanoTime, so sign-ups to the shared API server don't
     * collide. Accounts put "a" or "b" in front of it.
     */
    private final String phone = String.valueOf(System.nanoTime());
    private RegisteredActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        screen = open();
    }

    @Test
    public void aMissingPhotoOrFieldIsRefused() {
        // All fields are filled but no photo is picked yet, so this first refusal is for the
        // missing photo.
        fill(screen, "a" + phone, "secret", "secret");
        register(screen);
        assertEquals("not empty", ShadowToast.getTextOfLatestToast());

        pickPhoto(screen);
        ((EditText) screen.findViewById(R.id.countryEditText)).setText("");
        register(screen);
        assertEquals("not empty", ShadowToast.getTextOfLatestToast());
        // A request would also have toasted "try again": there is no token yet.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void differentPasswordsAreRefused() {
        // The confirmation differs only in the case of one letter, which still counts as
        // different.
        fill(screen, "a" + phone, "secret", "secreT");
        pickPhoto(screen);
        register(screen);

        assertEquals("password different", ShadowToast.getTextOfLatestToast());
        // A single toast shows the mismatch is caught before any request is made.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void signingUpToastsAndCloses() throws Exception {
        signUp(screen, "a" + phone);
    }

    @Test
    public void aRepeatedPhoneIsRefused() throws Exception {
        // The first sign-up registers the phone, and the second screen reuses it under another
        // account.
        signUp(screen, "a" + phone);
        RegisteredActivity again = open();
        fill(again, "b" + phone, "secret", "secret"); // another account, the same phone
        pickPhoto(again);

        register(again);

        String refused = again.getString(R.string.this_account_had_been_registered);
        AppHost.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the screen open.
        assertFalse(again.isFinishing());
    }

    /** Signs up through the screen: the first tap only fetches the token, the second one sends. */
    private void signUp(RegisteredActivity s, String account) throws Exception {
        fill(s, account, "secret", "secret");
        pickPhoto(s);
        register(s);
        // There is no token yet, so the first tap toasts "try again" and starts fetching one.
        assertEquals("try again", ShadowToast.getTextOfLatestToast());
        // Runs the token reply once it has been posted to the main looper.
        AppHost.awaitReply();

        register(s);

        // Success finishes the screen; idleUntil polls the looper for up to five seconds.
        AppHost.idleUntil(s::isFinishing);
        assertEquals(s.getString(R.string.registration_succeed), ShadowToast.getTextOfLatestToast());
    }

    private static RegisteredActivity open() {
        return Robolectric.buildActivity(RegisteredActivity.class).setup().get();
    }

    private void fill(RegisteredActivity s, String account, String password, String confirm) {
        int[] ids = {R.id.nameEditText, R.id.birthdayEditText, R.id.phoneEditText, R.id.countryEditText,
                R.id.accountEditText, R.id.passwordEditText, R.id.confirmPasswordEditText};
        // Values line up with ids by index, and the account becomes an email address.
        String[] values = {"Ann", "1990-01-01", phone, "TW", account + "@example.com", password, confirm};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) s.findViewById(ids[i])).setText(values[i]);
        }
    }

    /** The picked (cropped) picture comes back as result 2 with its content Uri. */
    private static void pickPhoto(RegisteredActivity s) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 ARGB bitmap compressed to PNG gives real image bytes for the screen to
        // decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // The shadow content resolver serves those bytes when the screen opens the Uri.
        shadowOf(s.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Calling onActivityResult directly skips the picker and crop screens entirely.
        s.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void register(RegisteredActivity s) {
        s.findViewById(R.id.registered).performClick();
    }
}
