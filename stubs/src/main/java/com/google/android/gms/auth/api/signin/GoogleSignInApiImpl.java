// Stand-in for Google Play services' sign-in: GoogleSignInApiImpl. There is no Google account picker
// here: the sign-in Intent is handed to whatever answers it, and the account comes back in the
// extras of the Intent given to onActivityResult (EXTRA_EMAIL, EXTRA_DISPLAY_NAME, EXTRA_PHOTO_URL;
// without an account, EXTRA_STATUS_CODE tells why, cancelled by default).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApiImpl implements GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final int SIGN_IN_CANCELLED = 12501;

    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
        // Carries only an action; Play services' intent opens its account picker.
        return new Intent(ACTION_SIGN_IN);
    }

    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String email = data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return new GoogleSignInResult(null, new Status(data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED)));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME),
                photoUrl == null ? null : Uri.parse(photoUrl));
        return new GoogleSignInResult(account, new Status(Status.SUCCESS));
    }

    @Override
    public PendingResult<Status> signOut(GoogleApiClient client) {
        // Ignores the client and succeeds at once; Play services signs the account out.
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
