package com.belsavex.SmartLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belsavex.medmbp.diary.HealthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import stubs.NativeCore;
import stubs.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
    private HealthActivity mActivity;
    private SmartLock mLock;

    @Before
    public void setUp() {
        NativeCore.reset();
        SignInStandIn.reset();
        mActivity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        mLock = SmartLock.create(mActivity);
        // The listener id set here comes back as the first argument of every expected callback,
        // such as onReadResult(11, ...).
        mLock.setListener(11);
    }

    /** The screen the app opened answers the activity with resultCode and data. */
    private void answer(String action, int requestCode, int resultCode, Intent data) {
        // Runs the work queued on the main looper first, so a screen the lock starts from posted
        // work has been recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest started-for-result request that has not been read yet. If none was
        // started, request is null, and the next line fails with a NullPointerException rather
        // than an assertion error.
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // Delivers the result to the activity's onActivityResult under the request code that was
        // used to start this intent, which is how the answer reaches SmartLock.
        shadowOf(mActivity).receiveResult(request.intent, resultCode, data);
    }

    @Test
    public void readingGivesTheSavedPasswordOrTheGoogleToken() {
        SignInStandIn.passwords.put("ann", "secret");
        SignInStandIn.googleAccounts.put("bob@example.com", "token-b");
        // Both reads use request code 22344. The picked item decides which callback follows: a
        // saved password gives onReadResult and a Google account gives onGoogleTokenReadResult.
        mLock.readCredentials();
        answer(SignInStandIn.ACTION_ONE_TAP, 22344, Activity.RESULT_OK, SignInStandIn.pickPassword("ann"));
        mLock.readCredentials();
        answer(SignInStandIn.ACTION_ONE_TAP, 22344, Activity.RESULT_OK, SignInStandIn.pickGoogleAccount("bob@example.com"));

        assertEquals("onReadResult(11, true, ann, secret)", NativeCore.calls().get(0));
        assertEquals("onGoogleTokenReadResult(11, bob@example.com, token-b)", NativeCore.calls().get(1));
    }

    @Test
    public void readingFailsWithNothingSavedOrTheSheetCancelled() {
        // With nothing saved, no screen is answered and the looper is only idled. The failure
        // callback is still expected, and it is the same one a cancelled sheet gives later.
        mLock.readCredentials();
        shadowOf(Looper.getMainLooper()).idle();
        SignInStandIn.passwords.put("ann", "secret");
        mLock.readCredentials();
        answer(SignInStandIn.ACTION_ONE_TAP, 22344, Activity.RESULT_CANCELED, null);

        // Two identical failures: one from the empty store and one from the sheet cancelled after
        // "ann" was added.
        assertEquals(Collections.nCopies(2, "onReadResult(11, false, null, null)"), NativeCore.calls());
    }

    @Test
    public void savingKeepsThePasswordOnlyWhenConfirmedAndReportsARefusal() {
        mLock.saveCredentials("ann", "secret");
        // A cancelled save screen (request 38723) must leave the store without "ann" and report
        // onSaveResult(11, false).
        answer(SignInStandIn.ACTION_SAVE_PASSWORD, 38723, Activity.RESULT_CANCELED, null);
        assertNull(SignInStandIn.passwords.get("ann"));

        mLock.saveCredentials("ann", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        SignInStandIn.confirmSave();
        answer(SignInStandIn.ACTION_SAVE_PASSWORD, 38723, Activity.RESULT_OK, null);

        // With saving turned off, no screen is answered at all, and a refusal is still expected as
        // the third callback.
        SignInStandIn.savingOff = true;
        mLock.saveCredentials("bob", "other");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("secret", SignInStandIn.passwords.get("ann"));
        assertEquals("[onSaveResult(11, false), onSaveResult(11, true), onSaveResult(11, false)]", NativeCore.calls().toString());
    }

    @Test
    public void googleSignInGivesTheTokenAndSignOutEndsTheSession() {
        SignInStandIn.googleAccounts.put("bob@example.com", "token-b");
        // Google sign-in uses its own request code, 22346, and the account-picker action instead
        // of the one-tap action.
        mLock.startGoogleSignIn("server-client-id");
        answer(SignInStandIn.ACTION_ACCOUNT_PICKER, 22346, Activity.RESULT_OK, SignInStandIn.pickGoogleAccount("bob@example.com"));
        mLock.startGoogleSignIn("server-client-id");
        // A cancelled picker is expected to report the same plain read failure as reading, not a
        // Google-specific callback.
        answer(SignInStandIn.ACTION_ACCOUNT_PICKER, 22346, Activity.RESULT_CANCELED, null);

        assertEquals("[onGoogleTokenReadResult(11, bob@example.com, token-b), onReadResult(11, false, null, null)]",
                NativeCore.calls().toString());
        // The successful sign-in leaves a session for the picked account, and disable() is
        // expected to clear it.
        assertEquals("bob@example.com", SignInStandIn.session);
        mLock.disable();
        assertNull(SignInStandIn.session);
    }
}
