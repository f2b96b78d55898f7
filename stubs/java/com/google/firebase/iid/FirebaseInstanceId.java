// Stand-in for Firebase's FirebaseInstanceId: the push token, made once per install and kept in the app's SharedPreferences until deleted.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String TOKEN = "token";

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = preferences.getString(TOKEN, null);
            // The token is made locally and returned at once, whereas Firebase may return null
            // here until it has fetched one from its servers.
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                preferences.edit().putString(TOKEN, token).commit();
            }
            return token;
        }
    }

    public void deleteInstanceId() throws IOException {
        synchronized (FirebaseInstanceId.class) {
            if (!preferences.edit().remove(TOKEN).commit())
                throw new IOException("Could not delete the instance ID");
        }
    }
}
