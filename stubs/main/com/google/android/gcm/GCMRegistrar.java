// Stand-in for the GCM client library (com.google.android.gcm, not served): accepts the calls and
// logs them. register hands a registration id back to the app's GCMIntentService (onRegistered),
// as the library does once the GCM service answers (its answer reaches the app's main thread after
// a round trip, here a fixed delay); the id is made up here and stays the same for the device, the
// app and the senders.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final long ANSWER_DELAY_MS = 3000;

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        Log.d(TAG, "checkDevice");
    }

    public static void checkManifest(Context context) {
        Log.d(TAG, "checkManifest");
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(final Context context, String... senderIds) {
        Log.d(TAG, "register " + Arrays.toString(senderIds));
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + "/" + androidId + "/" + Arrays.toString(senderIds);
        String registrationId = "APA91b" + UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");

        final Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                GCMBaseIntentService.deliver(context, intent);
            }
        }, ANSWER_DELAY_MS);
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
