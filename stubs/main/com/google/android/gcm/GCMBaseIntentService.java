// Stand-in for the GCM client library (com.google.android.gcm, not served): the base of the app's
// GCMIntentService. It hands a registration intent to onRegistered and a message intent to
// onMessage, on a worker thread like an IntentService.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        handleIntent(getApplicationContext(), intent);
    }

    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
        } else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        }
    }

    /**
     * Hands the intent to the app's service, named as the library names it by default (the app's
     * package + ".GCMIntentService"), on a worker thread with a looper, as an IntentService would.
     * No service is started: there is no GCM broadcast to start it here.
     */
    static void deliver(final Context context, final Intent intent) {
        final String className = context.getPackageName() + ".GCMIntentService";
        final HandlerThread worker = new HandlerThread("GCMIntentService");
        worker.start();
        new Handler(worker.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    GCMBaseIntentService service = (GCMBaseIntentService) Class.forName(className).newInstance();
                    service.handleIntent(context.getApplicationContext(), intent);
                } catch (Exception e) {
                    Log.e(TAG, "Could not deliver " + intent.getAction() + " to " + className, e);
                } finally {
                    worker.quitSafely();
                }
            }
        });
    }
}
