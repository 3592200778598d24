/*
 * Builds a share dialog whose entries are plain-text SEND intents aimed at installed apps matched
 * by the type strings "facebook", "twitter", "gmail" and "email", plus two optional ones. When the
 * user picks an entry, it posts a tracking event and starts the chosen app. share composes the
 * texts and calls getShareIntent once per type, collecting the results into one list. That list
 * backs both the dialog adapter and the click handler. The handler reads the channel extra back
 * from the picked intent, fills EventPayload, sends it through sendSharingEventWithPayload,
 * notifies the callback and then launches the intent.
 */
package com.ixtazo.twpublishing.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.ShareIntentAdapter;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingManager {
    
    private static final String TAG = "SharingManager";
    /**
     * Extra key that getShareIntent sets to the matched type string, so the click handler can tell
     * which channel was picked.
     */
    private static final String SHARING_CHANNEL = "SharingChannel";
    
    /**
     * Serialized by Gson with its field names as JSON keys. channel stays unset until the user
     * picks an entry.
     */
    private class EventPayload {

        public String articleShareUrl;
        public String deviceType;
        public String subscriptionId;
        public String channel;

    }

    /**
     * Called after the tracking event is sent and before the chosen activity starts.
     */
    public interface SharingCallback {
        void onSharingDone(long contentPackageId, String socialNetworkName);
    }
    
    /**
     * articleFacebookShareUrl is the base of the general and "twitter" texts, and
     * articleTwitterShareUrl is the base of the email texts. removeHtmlEncoding only controls
     * whether those two strings pass through Html.fromHtml. A non-null inTextForEmail is always
     * HTML-decoded in the non-obv branches.
     */
    public void share(final Context context, final long contentPackageId, boolean removeHtmlEncoding, boolean sharingStyleObv, String articleFacebookShareUrl, String articleTwitterShareUrl, String inSubjectForEmail, String inTextForEmail,
                      final SharingCallback callback) {
        final List<Intent> targetedShareIntents = new ArrayList<Intent>();

        final String shareText;

        // In the obv style the general text is the URL alone. Otherwise a space, a newline and the
        // decoded email text are appended when present.
        if (sharingStyleObv) {
            shareText = removeHtmlEncoding ? Html.fromHtml(articleFacebookShareUrl).toString() : articleFacebookShareUrl;
        } else {
            shareText = (removeHtmlEncoding ? Html.fromHtml(articleFacebookShareUrl).toString() : articleFacebookShareUrl) + (inTextForEmail != null ? " \n" + Html.fromHtml(inTextForEmail).toString() : "");
        }

        // Removes soft hyphens (U+00AD) before the text reaches any target app.
        String textToShare = shareText.replace("\u00AD", "");

        String textForEmail;
        // In the obv style the raw, undecoded email text comes first and the URL follows with no
        // separator. Otherwise the URL comes first and the decoded text is appended after " \n".
        if (sharingStyleObv) {
            textForEmail = (inTextForEmail != null ? inTextForEmail : "") + (removeHtmlEncoding ? Html.fromHtml(articleTwitterShareUrl).toString() : articleTwitterShareUrl);
        } else {
            textForEmail = (removeHtmlEncoding ? Html.fromHtml(articleTwitterShareUrl).toString() : articleTwitterShareUrl) + (inTextForEmail != null ? " \n" + Html.fromHtml(inTextForEmail).toString() : "");
        }

        String subjectForEmail = inSubjectForEmail;

        textForEmail = textForEmail.replace("\u00AD", "");

        // maxReturn 0 means every matching activity is kept.
        final List<Intent> facebookIntent = getShareIntent("facebook", subjectForEmail, textToShare, 0, context);
        if (null != facebookIntent) {
            targetedShareIntents.addAll(facebookIntent);
        }

        // The "twitter" entry is offered only when there is some general text to share.
        if (textToShare != null && textToShare.length() > 0) {

            String inSubject = inSubjectForEmail;
            inSubject = null != inSubject ? Html.fromHtml(inSubject).toString() : "";
            // Long subjects are cut to 110 characters plus "...". For example, a 150-character
            // subject becomes 113 characters before the space and URL are added.
            if (inSubject.length() > 110) {
                inSubject = inSubject.substring(0, 110) + "...";
            }

            String twitterText = inSubject + " " +
                    (removeHtmlEncoding ? Html.fromHtml(articleFacebookShareUrl).toString() : articleFacebookShareUrl);
            // maxReturn 1 keeps only the first matching activity for this type.
            final List<Intent> twitterIntent = getShareIntent("twitter", subjectForEmail, twitterText, 1, context);
            if (null != twitterIntent) {
                targetedShareIntents.addAll(twitterIntent);
            }
        }

        final List<Intent> gmailIntent = getShareIntent("gmail", subjectForEmail, textForEmail, 0, context);
        if (null != gmailIntent) {
            targetedShareIntents.addAll(gmailIntent);
        }

        final List<Intent> emailIntent = getShareIntent("email", subjectForEmail, textForEmail, 0, context);
        if (null != emailIntent) {
            targetedShareIntents.addAll(emailIntent);
        }

        // These two targets appear only when the app manager's flags enable them.
        if (TWAppManager.enableGooglePlusSharing(context)) {
            final List<Intent> googlePlusIntent = getShareIntent("google.android.apps.plus", subjectForEmail, textForEmail, 0, context);
            if (null != googlePlusIntent) {
                targetedShareIntents.addAll(googlePlusIntent);
            }
        }

        if (TWAppManager.enableWhatsappSharing(context)) {
            final List<Intent> whatsappIntent = getShareIntent("com.whatsapp", subjectForEmail, textToShare, 0, context);
            if (null != whatsappIntent) {
                targetedShareIntents.addAll(whatsappIntent);
            }
        }

        final String deviceType;
        String articleShareUrl;

        if (TWUtils.isHoneycombTablet(context)) {
            deviceType = "Android tablet";
        } else {
            deviceType = "Android smartphone";
        }
        articleShareUrl = articleFacebookShareUrl;
        final EventPayload payload = new EventPayload();
        payload.articleShareUrl = articleShareUrl;
        payload.deviceType = deviceType;
        payload.subscriptionId = String.valueOf(TWLoginHelper.getSubscriptionID(context));

        // The adapter shows the same list the click handler indexes, so a dialog position maps
        // directly to its intent.
        final ShareIntentAdapter adapter = new ShareIntentAdapter(context, android.R.layout.select_dialog_item, android.R.id.text1, targetedShareIntents);

        new AlertDialog.Builder(context).setTitle(R.string.share)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        // This is the type string that getShareIntent matched, such as "gmail",
                        // not the package name.
                        final String socialNetworkName = targetedShareIntents.get(item).getStringExtra(SHARING_CHANNEL);
                        payload.channel = socialNetworkName;
                        sendSharingEventWithPayload(payload, context);
                        if (null != callback) {
                            callback.onSharingDone(contentPackageId, socialNetworkName);
                        }
                        context.startActivity(targetedShareIntents.get(item));
                    }
                }).show();


    }
    
    /**
     * Posts a "socialsharing" event with a random UUID id and the stored user id. The Gson output
     * is put in as a string, so it arrives as an escaped JSON string rather than a nested object.
     * The event time goes in the URL query instead of the body.
     */
    private void sendSharingEventWithPayload(EventPayload payload, Context context) {

        final Gson gson1 = new Gson();
        final String payloadString = gson1.toJson(payload);
        final Date now = new Date();

        // Uses the device's default time zone, and the string carries no offset.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final String toEventTime = format.format(now);

        final String eventid = UUID.randomUUID().toString();

        final int iUserId = TWPreferencesHelper.getIntvalue(context, "UD_USER_ID");

        try {
            final JSONObject jsonPostObject = new JSONObject();
            jsonPostObject.put("eventid", eventid);
            jsonPostObject.put("user", iUserId);
            jsonPostObject.put("eventtype", "socialsharing");
            jsonPostObject.put("payload", payloadString);

            Log.e(TAG, "sendSharingEventWithPayload!! jsonPostObject " + jsonPostObject);

            (new TWApiClient(context)).executeAsync(TWApiClient.getApiUrl(context) + "trackevent?eventtime=" + toEventTime, String.class, "application/json", null, null,
                    new HashMap<String, Object>() {{
                        // The body is sent as a UTF-8 StringEntity passed to the client under the
                        // "%entity" key.
                        StringEntity entity = new StringEntity(jsonPostObject.toString(), "UTF-8");
                        put("%entity", entity);
                    }},

                    null);

        } catch (final JSONException e) {
            // Failures are only printed. The caller still notifies the callback and starts the
            // activity.
            e.printStackTrace();
        } catch (TWApiException e) {
            e.printStackTrace();
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries every activity that accepts a text/plain SEND and keeps those whose lowercased
     * package or class name contains type. For each one it builds a new intent pinned to that
     * package and carrying subject, text and the channel type. It returns null when no activity
     * resolves or none matches, and otherwise a list capped at maxReturn unless that is 0.
     */
    private List<Intent> getShareIntent(String type, String subject, String text, int maxReturn, Context context) {
        boolean found = false;
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        List<Intent> targetedShareIntents = null;

        // gets the list of intents that can be loaded.
        final List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            targetedShareIntents = new ArrayList<Intent>();
            for (final ResolveInfo info : resInfo) {

                // This is a substring test, so one app can match several type strings and then
                // appear once for each.
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                    info.activityInfo.name.toLowerCase().contains(type)) {

                    final Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    if (subject != null) {
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    targetedShare.putExtra(Intent.EXTRA_TEXT, text);
                    targetedShare.putExtra(SharingManager.SHARING_CHANNEL, type);
                    targetedShare.setPackage(info.activityInfo.packageName);

                    if (!targetedShareIntents.contains(targetedShare) && (0 == maxReturn || targetedShareIntents.size() < maxReturn)) {
                        targetedShareIntents.add(targetedShare);
                    }
                    // found is set even when the maxReturn cap skipped this intent, so a capped
                    // result is still a non-empty list.
                    found = true;
                }

            }

            // Callers test for null rather than for an empty list.
            if (!found) {
                targetedShareIntents = null;
            }
        }

        return targetedShareIntents;
    }
}
