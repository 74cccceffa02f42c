/*
 * Stand-in for Google's sign-in and credential services (Play services, which these machines
 * lack; sign-in services are not rebuilt). Shadows of the client factories hand out clients backed
 * by one small store of saved passwords and Google accounts that a run or test fills. Their
 * screens (the One Tap sheet, the save sheet, the account picker) are the intents below: what the
 * person picks there is the result intent that pick... builds, and that the activity receives.
 */
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.CredentialSavingClient;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SaveAccountLinkingTokenRequest;
import com.google.android.gms.auth.api.identity.SaveAccountLinkingTokenResult;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SavePasswordResult;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SignInStandIn {
    public static final String ACTION_ONE_TAP = "stubs.signin.ONE_TAP";
    public static final String ACTION_SAVE_PASSWORD = "stubs.signin.SAVE_PASSWORD";
    public static final String ACTION_ACCOUNT_PICKER = "stubs.signin.ACCOUNT_PICKER";
    private static final String EXTRA_ID = "id", EXTRA_PASSWORD = "password", EXTRA_TOKEN = "token";

    /** Saved passwords, by user name. */
    public static final Map<String, String> passwords = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Google accounts on the device: e-mail to ID token. */
    public static final Map<String, String> googleAccounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Who is signed in; signOut ends it. */
    public static volatile String session = null;
    /** Set when the person has turned off saving passwords: save requests then fail. */
    public static volatile boolean savingOff = false;

    private static SignInPassword sPendingSave = null;

    public static void reset() {
        passwords.clear();
        googleAccounts.clear();
        session = null;
        savingOff = false;
        sPendingSave = null;
    }

    /** The One Tap sheet: the person picks a saved password. */
    public static Intent pickPassword(String user) {
        session = user;
        return new Intent().putExtra(EXTRA_ID, user).putExtra(EXTRA_PASSWORD, passwords.get(user));
    }

    /** The One Tap sheet or the account picker: the person picks a Google account. */
    public static Intent pickGoogleAccount(String email) {
        session = email;
        return new Intent().putExtra(EXTRA_ID, email).putExtra(EXTRA_TOKEN, googleAccounts.get(email));
    }

    /** The save sheet: the person confirms; the activity then gets RESULT_OK. */
    public static void confirmSave() {
        passwords.put(sPendingSave.getId(), sPendingSave.getPassword());
    }

    private static PendingIntent screen(Context context, String action) {
        return PendingIntent.getActivity(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private static ApiException cancelled(int code) {
        return new ApiException(new Status(code));
    }

    static class SignIn implements SignInClient {
        private final Context mContext;

        SignIn(Context context) {
            mContext = context;
        }

        /**
         * The request is ignored here, so any saved password or Google account opens the sheet;
         * real One Tap only offers credentials of the kinds the request asks for.
         */
        @Override
        public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
            // As One Tap: no saved credential, no sheet.
            if (passwords.isEmpty() && googleAccounts.isEmpty())
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Cannot find a matching credential.")));
            return Tasks.forResult(new BeginSignInResult(screen(mContext, ACTION_ONE_TAP)));
        }

        @Override
        public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
            if (data == null || !data.hasExtra(EXTRA_ID))
                throw cancelled(CommonStatusCodes.CANCELED);
            // Apart from the id, password and ID token, every field stays null, whereas the real
            // service fills in the name and picture for a Google account.
            return ReflectionHelpers.callConstructor(SignInCredential.class,
                    ClassParameter.from(String.class, data.getStringExtra(EXTRA_ID)), ClassParameter.from(String.class, null),
                    ClassParameter.from(String.class, null), ClassParameter.from(String.class, null), ClassParameter.from(Uri.class, null),
                    ClassParameter.from(String.class, data.getStringExtra(EXTRA_PASSWORD)),
                    ClassParameter.from(String.class, data.getStringExtra(EXTRA_TOKEN)), ClassParameter.from(String.class, null),
                    ClassParameter.from(PublicKeyCredential.class, null));
        }

        @Override
        public Task<Void> signOut() {
            session = null;
            return Tasks.forResult(null);
        }

        @Override
        public Task<PendingIntent> getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest request) {
            // These throw at once, whereas the real client returns a task or key.
            throw new UnsupportedOperationException("not called by the app");
        }

        @Override
        public Task<PendingIntent> getSignInIntent(GetSignInIntentRequest request) {
            throw new UnsupportedOperationException("not called by the app");
        }

        @Override
        public String getPhoneNumberFromIntent(Intent data) {
            throw new UnsupportedOperationException("not called by the app");
        }

        @Override
        public ApiKey getApiKey() {
            throw new UnsupportedOperationException("not called by the app");
        }
    }

    static class CredentialSaving implements CredentialSavingClient {
        private final Context mContext;

        CredentialSaving(Context context) {
            mContext = context;
        }

        @Override
        public Task<SavePasswordResult> savePassword(SavePasswordRequest request) {
            if (savingOff)
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Saving passwords is turned off.")));
            sPendingSave = request.getSignInPassword();
            return Tasks.forResult(new SavePasswordResult(screen(mContext, ACTION_SAVE_PASSWORD)));
        }

        @Override
        public Status getStatusFromIntent(Intent data) {
            throw new UnsupportedOperationException("not called by the app");
        }

        @Override
        public Task<SaveAccountLinkingTokenResult> saveAccountLinkingToken(SaveAccountLinkingTokenRequest request) {
            throw new UnsupportedOperationException("not called by the app");
        }

        @Override
        public ApiKey getApiKey() {
            throw new UnsupportedOperationException("not called by the app");
        }
    }

    @Implements(Identity.class)
    public static class ShadowIdentity {
        /**
         * Only the Activity overloads are shadowed, so the Context overloads still run the real
         * Play services code.
         */
        @Implementation
        protected static SignInClient getSignInClient(Activity activity) {
            return new SignIn(activity);
        }

        @Implementation
        protected static CredentialSavingClient getCredentialSavingClient(Activity activity) {
            return new CredentialSaving(activity);
        }
    }

    @Implements(GoogleSignIn.class)
    public static class ShadowGoogleSignIn {
        @Implementation
        protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
            if (data == null || !data.hasExtra(EXTRA_TOKEN))
                return Tasks.forException(cancelled(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
            String email = data.getStringExtra(EXTRA_ID);
            // No server is asked, unlike Google's service: the account is built from the picked
            // e-mail and ID token alone.
            return Tasks.forResult(GoogleSignInAccount.zaa(email, data.getStringExtra(EXTRA_TOKEN), email, null, null, null, null,
                    Long.MAX_VALUE / 1000, email, Collections.emptySet()));
        }
    }

    @Implements(GoogleSignInClient.class)
    public static class ShadowGoogleSignInClient {
        @Implementation
        protected Intent getSignInIntent() {
            // The client's sign-in options are dropped: every client gives the same bare picker
            // intent, while the real one builds an intent that carries them.
            return new Intent(ACTION_ACCOUNT_PICKER);
        }
    }
}
