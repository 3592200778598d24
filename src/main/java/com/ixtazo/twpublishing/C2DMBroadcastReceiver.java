/*
 * Handles legacy C2DM push intents for the app, covering both incoming messages and registration
 * results. A received message is dropped if its utcExpiration has passed. A message that carries
 * Content-Available reports a status and starts NewsstandService. A non-empty Alert whose message
 * type is enabled becomes a notification that opens the main side-menu activity. Anything else
 * triggers a user-profile refresh. A successful registration stores the token and posts it to the
 * server's Register_DeviceToken endpoint. When that post succeeds, user profiles are refreshed
 * again.
 */
package com.ixtazo.twpublishing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWStatusReporter;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.service.NewsstandService;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainPhoneActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    private static final String logTag = "C2DMBroadcastReceiver";

    public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";
    /**
     * Per-process counter that hands out notification ids; it starts at 0 again whenever the
     * process restarts.
     */
    public static AtomicInteger NOTIFICATION_COUNTER = new AtomicInteger(0);
    /**
     * Set at the start of every onReceive and read later by the helper methods and their async
     * listener callbacks, so those calls must come after the assignment.
     */
    private Context mContext;

    /**
     * The Alert, MessageId, mt, Content-Available and utcExpiration extras are read here, and the
     * registration extras are handled in the second branch.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.i(logTag, "Received intent: " + intent.toString());

        String action = intent.getAction();

        mContext = context;

        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

            logPushExtras(intent);

            String Alert = intent.getStringExtra("Alert");
            String MessageID = intent.getStringExtra("MessageId");
            String messageType = intent.getStringExtra("mt");
            String bContentAvailable = intent.getStringExtra("Content-Available");

            // Any failure in the expiry check, such as a missing or unparsable date, is caught and
            // only printed, so the message is processed as if it had not expired.
            try {

                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyyy HH:mm:ss");

                String strUtcExp = intent.getStringExtra("utcExpiration");

                if (strUtcExp != null) {

                    Date dUtcExp = f.parse(strUtcExp);

                    Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

                    // The current instant is compared with the parsed expiry, and a message whose
                    // expiry is already in the past is dropped before any other handling.
                    if (c.getTime().after(dUtcExp)) {

                        return; // Message expired, return
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag defaults to true, so a missing or non-numeric mt, or any exception while
            // mapping it, leaves the alert enabled.
            boolean pushMessageTypeIsEnabled = true;

            try {

                int iMessageType = Integer.parseInt(messageType);
                TWPreferencesHelper.MessageTypes messageTypeEnum = TWPreferencesHelper.MessageTypes.getFromIndex(iMessageType);

                // Each of PUBLISHER, MARKETING and SERVICE is gated by its own user setting; any
                // other type keeps the default of true.
                switch (messageTypeEnum) {

                    case PUBLISHER:
                        pushMessageTypeIsEnabled = TWPreferencesHelper.getSettingsBooleanValue(mContext, "news_alert");
                        break;
                    case MARKETING:
                        pushMessageTypeIsEnabled = TWPreferencesHelper.getSettingsBooleanValue(mContext, "marketing_alert");
                        break;
                    case SERVICE:
                        pushMessageTypeIsEnabled = TWPreferencesHelper.getSettingsBooleanValue(mContext, "service_alert");
                        break;
                }


            } catch (Exception e) {
            }

            // Only the presence of Content-Available matters here, not its value, and this branch
            // is taken even when the message type is disabled.
            boolean bIsNewsStandMessage = bContentAvailable != null;

            if (bIsNewsStandMessage) {

                TWUtils.log(context, "Received Newsstand message", C2DMBroadcastReceiver.class, "onReceive", "MessageId:" + MessageID);

                // A missing or non-numeric MessageId skips the status report; the service is
                // still started.
                try {
                    TWStatusReporter.setMessageId(Integer.valueOf(MessageID));
                    TWStatusReporter.reportStatus(mContext, 100);
                } catch (NumberFormatException e) {
                    Log.d(logTag, "Invalid MessageId: " + MessageID);
                }

                Intent newsstandIntent = new Intent(context, NewsstandService.class);
                // From Android O onward a background receiver has to start the service as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(newsstandIntent);
                } else {
                    mContext.startService(newsstandIntent);
                }

            } else if (pushMessageTypeIsEnabled && Alert != null && !Alert.equals("")) {

                // Reached only for a non-Newsstand message of an enabled type that has non-empty
                // Alert text; the app name becomes the title and the alert becomes the body.
                CharSequence contentTitle = mContext.getResources().getString(R.string.app_name);
                CharSequence contentText = Alert;

                Intent notificationIntent;

                // Tablets open SideMenuMainActivity and all other devices open
                // SideMenuMainPhoneActivity.
                if (TWUtils.isHoneycombTablet(mContext)) {

                    notificationIntent = new Intent(context, SideMenuMainActivity.class);

                } else {

                    notificationIntent = new Intent(context, SideMenuMainPhoneActivity.class);
                }

                // The alert text travels to the opened activity under EXTRA_NOTIFICATION_TITLE.
                notificationIntent.putExtra(EXTRA_NOTIFICATION_TITLE, contentText);

                // NEW_TASK is required when starting an activity from a non-activity context, and
                // CLEAR_TOP reuses an existing instance of the activity.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The same id serves as the PendingIntent request code and as the notification id.
                // For example, a third alert gets id 3, so it does not replace alerts 1 and 2 and
                // its PendingIntent keeps its own extras.
                int notificationId = NOTIFICATION_COUNTER.incrementAndGet();

                // With FLAG_CANCEL_CURRENT, any earlier PendingIntent that has the same request
                // code is cancelled before the new one is made.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        mContext,
                        notificationId,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationManager nm = (NotificationManager)
                        mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                Resources res = mContext.getResources();
                // The channel is created on every alert; when a channel with this id already
                // exists, the call does not create a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("tw_notification_channel", res.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);

                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);

                    nm.createNotificationChannel(notificationChannel);
                }

                // This channel id must match the one created above, otherwise Android O and later
                // will not show the notification.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "tw_notification_channel");

                builder.setContentIntent(contentIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                        .setTicker(contentText)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_newspaper);
                } else {
                    builder.setSmallIcon(R.drawable.ic_launcher);
                }

                Notification n = builder.build();

                nm.notify(notificationId, n);

            } else {

                // Refresh the user info

                TWUserValidationHelper twUserValidationHelper = new TWUserValidationHelper(mContext);
                // Reached when there is no Newsstand flag and no alert is shown, for example when
                // the type is disabled or the alert is empty.
                twUserValidationHelper.updateUserProfiles();
            }

        } else if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {

            String registration = intent.getStringExtra("registration_id");

            // An error extra takes precedence over the other extras; each known error code is only
            // logged, and no retry is made.
            if (intent.getStringExtra("error") != null) {

                String error = intent.getStringExtra("error");

                Log.d("c2dm", "registration failed " + error);

                if (error.equals("SERVICE_NOT_AVAILABLE")) {

                    Log.d("c2dm", "SERVICE_NOT_AVAILABLE");

                } else if (error.equals("ACCOUNT_MISSING")) {

                    Log.d("c2dm", "ACCOUNT_MISSING");
                } else if (error.equals("AUTHENTICATION_FAILED")) {

                    Log.d("c2dm", "AUTHENTICATION_FAILED");
                } else if (error.equals("TOO_MANY_REGISTRATIONS")) {

                    Log.d("c2dm", "TOO_MANY_REGISTRATIONS");
                } else if (error.equals("INVALID_SENDER")) {

                    Log.d("c2dm", "INVALID_SENDER");

                } else if (error.equals("PHONE_REGISTRATION_ERROR")) {

                    Log.d("c2dm", "PHONE_REGISTRATION_ERROR");
                }

            } else if (intent.getStringExtra("unregistered") != null) {

                // unregistration done, new messages from the authorized sender will be rejected

                Log.d(logTag, "unregistered");

            } else if (registration != null) {

                Log.d(logTag, registration);

                // The token is stored locally first and then sent to the server.
                TWStatusReporter.setDeviceToken(context, registration);
                registerDeviceTokenPost(registration);
            }
        }
    }


    /**
     * The name of a constant is the value sent as the push type.
     */
    public enum PushType {
        C2DM,
        GCM
    }

    /**
     * Sends the token as path segments of a GET request. For example, user 42 with GCM gives
     * RegisterDeviceToken/42/<token>/<ANDROID_ID>/false/true/GCM when Newsstand is off.
     */
    private void registerDeviceToken(final String pRegistration) {

        String uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        PushType pushType = PushType.C2DM;

        if (TWAppManager.isGCMAvailable(mContext)) {

            pushType = PushType.GCM;
        }

        boolean allowNewsstand = TWUtils.isNewsstandEnabled(mContext);

        // The user id comes from the saved UD_USER_ID preference.
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");

        String registerDeviceToken = TWApiClient.getApiUrl(mContext) + "RegisterDeviceToken/" + userId + "/" + pRegistration + "/" + uuid + "/" + allowNewsstand + "/" + "true" + "/" + pushType;

        try {

            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> listener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {

                    TWUserValidationHelper twUserValidationHelper = new TWUserValidationHelper(mContext);
                    twUserValidationHelper.updateUserProfiles();
                }

                @Override
                public void onQueryFailure() {
                }
            };

            TWApiClient twApiClient = new TWApiClient(mContext);
            twApiClient.executeAsync(registerDeviceToken, JSONObject.class, listener);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Sends the same registration data as a JSON POST body instead. The push type is GCM when
     * TWAppManager reports GCM as available, otherwise it is C2DM.
     */
    private void registerDeviceTokenPost(final String pRegistration) {

        String uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        String pushType = "C2DM";
        if (TWAppManager.isGCMAvailable(mContext)) {
            pushType = "GCM";
        }


        boolean allowNewsstand = TWUtils.isNewsstandEnabled(mContext);
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");

        RegisterDeviceTokenRequest registerDeviceTokenRequest = new RegisterDeviceTokenRequest();

        registerDeviceTokenRequest.userId = userId;
        registerDeviceTokenRequest.deviceToken = pRegistration;
        registerDeviceTokenRequest.deviceReference = uuid;
        registerDeviceTokenRequest.allowNewsStandNotifications = allowNewsstand;
        // Text notifications are always registered as allowed; only the Newsstand flag depends on
        // the settings.
        registerDeviceTokenRequest.allowTextNotifications = true;
        registerDeviceTokenRequest.pushType = pushType;

        String registerDeviceToken = TWApiClient.getApiUrl(mContext) + "Newsstand/Newsstandservice.svc/Register_DeviceToken";


        try {

            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> listener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                @Override
                public void onQuerySuccess(JSONObject result) {

                    TWUserValidationHelper twUserValidationHelper = new TWUserValidationHelper(mContext);
                    twUserValidationHelper.updateUserProfiles();
                }

                @Override
                public void onQueryFailure() {
                    Log.d(logTag, "registerDeviceToken failure");
                }
            };

            Gson gson = new Gson();

            TWApiClient twApiClient = new TWApiClient(mContext);
            // Gson names the body fields after the SerializedName annotations, for example
            // {"UserId":42,"DeviceToken":"...","PushType":"GCM",...}.
            twApiClient.executeAsyncPost(registerDeviceToken, gson.toJson(registerDeviceTokenRequest), listener);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void logPushExtras(Intent intent) {

        Bundle extras = intent.getExtras();

        Set<String> keys = extras.keySet();

    }

    /**
     * Body of the registration POST; each field maps to the JSON key given in its annotation.
     */
    public class RegisterDeviceTokenRequest {

        @SerializedName("UserId")
        public int userId;

        @SerializedName("DeviceToken")
        public String deviceToken;

        @SerializedName("DeviceReference")
        public String deviceReference;

        @SerializedName("AllowNewsStandNotifications")
        public boolean allowNewsStandNotifications;

        @SerializedName("AllowTextNotifications")
        public boolean allowTextNotifications;

        @SerializedName("PushType")
        public String pushType;
    }
}
