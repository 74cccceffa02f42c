/*
 * Bridges the password and Google sign-in flows of Google Play services to native code. An
 * instance bound to an activity starts one flow: reading saved credentials through One Tap, saving
 * a password, or showing the Google sign-in screen. Each flow launches system UI under its own
 * request code. The static onActivityResult must then be called with that activity's results so it
 * can match the code, unpack the outcome and call one native callback. Every callback receives the
 * static listener pointer set by setListener, shared by all instances, and failures before any UI
 * appears are reported straight from the task listeners.
 */
package com.belsavex.SmartLock;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.belsavex.logger.Logger;

public class SmartLock {
    /**
     * Request codes tie each launched UI to its branch in onActivityResult; a result arriving with
     * any other code matches no case and triggers no callback.
     */
    private static final int RC_CREDENTIALS_READ = 22344;
    private static final int RC_CREDENTIALS_SAVE = 38723;
    private static final int GOOGLE_SIGN_IN = 22346;

    private Activity mActivity;
    /**
     * Static, so one pointer serves every instance and the static onActivityResult; it stays 0
     * until setListener runs, and that 0 is then what the native callbacks receive.
     */
    private static long mListenerPtr = 0;

    private SmartLock(Activity activity) {
        mActivity = activity;
    }

    public static SmartLock create(Activity activity) {
        return new SmartLock(activity);
    }

    /**
     * Each handled branch calls exactly one native callback on every path shown, success or
     * failure, so native code waiting on a read, save or sign-in gets an answer once the UI
     * returns.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.str("SmartLock::onActivityResult()");
        switch (requestCode) {
        case RC_CREDENTIALS_READ:
            if (resultCode == Activity.RESULT_OK) {
                try {
                    SignInCredential credential = Identity.getSignInClient(activity)
                            .getSignInCredentialFromIntent(data);
                    String email = credential.getId();
                    String password = credential.getPassword();
                    String idToken = credential.getGoogleIdToken();
                    // A credential carrying a non-empty Google ID token goes to the token callback
                    // with its id as the email; otherwise it is treated as a saved password, and
                    // success is true only when a password is present, e.g. an id with a null
                    // password reports false but still passes the id.
                    if (idToken != null && !idToken.isEmpty()) {
                        onGoogleTokenReadResult(mListenerPtr, email, idToken);
                    }
                    else {
                        onReadResult(mListenerPtr, password != null, email, password);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    onReadResult(mListenerPtr, false, null, null);
                }
            }
            else {
                // A cancelled or otherwise non-OK read reports failure with null fields.
                onReadResult(mListenerPtr, false, null, null);
            }
            break;
        case RC_CREDENTIALS_SAVE:
            // Only RESULT_OK counts as saved; a dismissed prompt reports false.
            boolean success = (resultCode == Activity.RESULT_OK);
            onSaveResult(mListenerPtr, success);
            break;
        case GOOGLE_SIGN_IN:
            // The resultCode is not checked here: a failed or cancelled sign-in surfaces as the
            // ApiException thrown by getResult below.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onGoogleTokenReadResult(mListenerPtr, account.getEmail(), account.getIdToken());
            } catch (ApiException e) {
                Logger.err("SmartLock: google sign failed code=" + e.getStatusCode());
                // A Google sign-in failure is reported through the password-read callback, not the
                // token one, so native code sees it as an unsuccessful read.
                onReadResult(mListenerPtr, false, null, null);
            }
            break;
        }
    }

    /**
     * The save prompt is shown from the success listener; its outcome is reported later through
     * onActivityResult with RC_CREDENTIALS_SAVE. A request that fails, or a prompt that cannot be
     * shown, reports not saved at once.
     */
    void saveCredentials(String userName, String password) {
        // The user name becomes the credential's id, which a later read returns as the email.
        SignInPassword signInPassword = new SignInPassword(userName, password);
        SavePasswordRequest savePasswordRequest = SavePasswordRequest.builder()
                .setSignInPassword(signInPassword)
                .build();

        Identity.getCredentialSavingClient(mActivity).savePassword(savePasswordRequest)
                .addOnSuccessListener(result -> {
                    // Start the pending intent returned for the save request; its result arrives in
                    // onActivityResult.
                    try {
                        mActivity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                RC_CREDENTIALS_SAVE,null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        onSaveResult(mListenerPtr, false);
                    }
                })
                .addOnFailureListener(e -> {
                    Logger.str("SmartLock: Couldn't save the password: " + e.getLocalizedMessage());
                    onSaveResult(mListenerPtr, false);
                });
    }

    /**
     * Requests the user's email and an ID token issued for serverClientID; the account comes back
     * through the GOOGLE_SIGN_IN branch of onActivityResult.
     */
    void startGoogleSignIn(String serverClientID) {
        Logger.str("startGoogleSignIn");

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(serverClientID).build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mActivity, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();

        mActivity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    void readCredentials() {
        // Only password credentials are requested, and auto-select lets a single saved credential
        // be returned without the user picking it.
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setAutoSelectEnabled(true)
                .build();

        // Both listeners are registered against mActivity, so the Tasks library drops them when
        // that activity stops.
        Identity.getSignInClient(mActivity)
                .beginSignIn(signInRequest)
                .addOnSuccessListener(mActivity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            mActivity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(),
                                    RC_CREDENTIALS_READ,
                                    null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Logger.str("[E] SmartLock: Couldn't start One Tap UI: " + e.getLocalizedMessage());
                            onReadResult(mListenerPtr, false, null, null);
                        }
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.str("SmartLock: Couldn't start One Tap UI: "
                                + e.getLocalizedMessage());
                        onReadResult(mListenerPtr, false, null, null);
                    }
                });
    }

    /**
     * Replaces the pointer for all instances, including flows already started whose results have
     * not yet arrived.
     */
    public void setListener(long listener) {
        mListenerPtr = listener;
    }

    /**
     * Signs out of the One Tap sign-in client only; the listener pointer and any
     * GoogleSignInClient session are left as they are.
     */
    void disable()
    {
        Identity.getSignInClient(mActivity).signOut();
    }

    static native void onTooManyRequests();
    static native void onReadResult(long listener, boolean success, String userName, String password);
    static native void onGoogleTokenReadResult(long listener, String email, String token);
    static native void onSaveResult(long listener, boolean success);
}
