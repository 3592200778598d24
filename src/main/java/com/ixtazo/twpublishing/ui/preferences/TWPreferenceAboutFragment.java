/*
 * Builds the "about" settings screen. It fills the device ID and app version titles from the
 * system, adds a platform version entry next to the version, and points the disclaimer, FAQ and
 * contact entries at TWWebviewActivity pages whose URLs come from RedirectorManager.
 * OnAproposPreferenceAnalyticsClickListener logs clicks to Firebase and, when enabled, to
 * TWAnalyticsManager. Clicking the version entry calls sendEmail, which first has collectLogcat
 * dump logcat into a file on a background thread. Only after that dump finishes does the callback
 * build a feedback email chooser carrying device details, with the app log and the logcat file
 * attached when they exist.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment showing the "about" settings of the application
 */
public class TWPreferenceAboutFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_about);

        // Set the DeviceID textview
        final Preference deviceIDPreference = findPreference("pref_device_id");
        if (deviceIDPreference != null) {
            // The same ANDROID_ID value is also written into the feedback email body, so the user
            // can match what this screen shows.
            String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceIDPreference.setTitle(android_id);
            deviceIDPreference.setOnPreferenceClickListener(new OnAproposPreferenceAnalyticsClickListener("DeviceID"));
        }

        // Disclaimer
        Preference disclaimerPreference = findPreference("pref_disclaimer");
        if (disclaimerPreference != null) {
            Intent mIntent = new Intent(getActivity(), TWWebviewActivity.class);
            String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.DISCLAIMER, null, getActivity());
            mIntent.putExtra("url", url);
            // The URL is resolved once, at creation time. It is passed under the "url" extra, and
            // the Preference launches this intent itself on click.
            disclaimerPreference.setIntent(mIntent);
            // The analytics listener returns false, so after logging, the Preference goes on to
            // start the intent set above.
            disclaimerPreference.setOnPreferenceClickListener(new OnAproposPreferenceAnalyticsClickListener("Conditions"));
        }

        final Preference about_version = findPreference("pref_about_version");
        if (about_version != null) {
            // Starts the logcat and email flow first, then lets the parent class log the
            // analytics. Returning true stops default handling, because this entry has no intent.
            about_version.setOnPreferenceClickListener(new OnAproposPreferenceAnalyticsClickListener("Version") {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendEmail();
                    super.onPreferenceClick(preference);
                    return true;
                }
            });
            try {
                Context context = getActivity();
                // Your own package name always resolves, but NameNotFoundException is checked and
                // must be caught. On failure, the title keeps its XML text.
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                about_version.setTitle(version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Add platform version

            Preference preferencePlatformVersion = new Preference(getActivity());
            preferencePlatformVersion.setSummary(R.string.pref_about_platform_version);
            preferencePlatformVersion.setTitle("platform/4.3.2");
            // Copies the version entry's order so the added entry sorts next to it instead of
            // getting an order of its own.
            preferencePlatformVersion.setOrder(about_version.getOrder());
            // Added to the root screen, and only when the version entry exists.
            getPreferenceScreen().addPreference(preferencePlatformVersion);
        }

        Preference about_faq = findPreference("pref_about_faq");
        if (about_faq != null) {

            final Preference.OnPreferenceClickListener faqClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The FAQ URL is resolved on each click. A null or empty URL makes the click
                    // do nothing, but it still reports the click as handled.
                    Intent mIntent = new Intent(getActivity(), TWWebviewActivity.class);
                    String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.FAQ, null, getActivity());
                    if (url != null && url.length() > 0) {
                        mIntent.putExtra(TWWebviewActivity.WEB_URL, url);
                        startActivity(mIntent);
                    }
                    return true;
                }
            };
            about_faq.setOnPreferenceClickListener(faqClickListener);
        }

        Preference about_publisher = findPreference("pref_about_publisher");
        if (about_publisher != null) {

            final Preference.OnPreferenceClickListener publisherPhoneClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent mIntent = new Intent(getActivity(), TWWebviewActivity.class);
                    // Same pattern as the FAQ entry, using the CONTACT_CLIENT redirector type.
                    String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CONTACT_CLIENT, null, getActivity());
                    if (url != null && url.length() > 0) {
                        mIntent.putExtra(TWWebviewActivity.WEB_URL, url);
                        startActivity(mIntent);
                    }
                    return true;
                }
            };
            about_publisher.setOnPreferenceClickListener(publisherPhoneClickListener);

        }

        Preference about_minolix = findPreference("pref_about_minolix");
        if (about_minolix != null) {

            final Preference.OnPreferenceClickListener minolixPhoneClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent mIntent = new Intent(getActivity(), TWWebviewActivity.class);
                    // Same pattern again, using the CONTACT_MINOLIX redirector type.
                    String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CONTACT_MINOLIX, null, getActivity());
                    if (url != null && url.length() > 0) {
                        mIntent.putExtra(TWWebviewActivity.WEB_URL, url);
                        startActivity(mIntent);
                    }
                    return true;
                }
            };
            about_minolix.setOnPreferenceClickListener(minolixPhoneClickListener);

        }

        // Add click listener for Publisher details
        PreferenceScreen aproposPublisher = (PreferenceScreen) findPreference(getString(R.string.pref_about_publisher));
        // A Preference keeps only one click listener. If this resource names the same key as
        // pref_about_publisher, this analytics listener replaces the webview listener set above.
        if (aproposPublisher != null) {
            aproposPublisher.setOnPreferenceClickListener(new OnAproposPreferenceAnalyticsClickListener("Publisher"));
        }

        // Add click listener for Developer details
        PreferenceScreen aproposDeveloper = (PreferenceScreen) findPreference(getString(R.string.pref_about_minolix));
        // The same replacement applies here if this resource names the pref_about_minolix key.
        if (aproposDeveloper != null) {
            aproposDeveloper.setOnPreferenceClickListener(new OnAproposPreferenceAnalyticsClickListener("Developer"));
        }

    }

    /**
     * Analytics listener for prefrences in About
     */
    class OnAproposPreferenceAnalyticsClickListener implements Preference.OnPreferenceClickListener {

        /**
         * Suffix of the analytics event name. For example, "Version" becomes
         * "Parametres_Apropos_Version".
         */
        String mName;

        public OnAproposPreferenceAnalyticsClickListener(String name) {
            this.mName = name;
        }

        /**
         * Called when a Preference has been clicked.
         *
         * @param preference The Preference that was clicked.
         * @return True if the click was handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Firebase gets the entry's current title, not mName. For the device ID and version
            // entries, that title is the value set in onCreate.
            FirebaseManager.getInstance().logScreenSettings("A propos", preference.getTitle().toString());
            if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                HashMap<String, Object> analyticsMap = new HashMap<String, Object>();
                analyticsMap.put("tag", "menu");
                analyticsMap.put("name", "Parametres_Apropos_" + mName);
                analyticsMap.put("type", "action");
                TWAnalyticsManager.getInstance(getActivity()).sendClick(analyticsMap);
            }
            // Returning false lets the Preference continue its default handling, such as launching
            // an intent attached with setIntent.
            return false;
        }
    }

    /**
     * Start an email programm and create a message with logs attached
     */
    protected void sendEmail() {
        // Collect logcat and send email when done collecting it

        collectLogcat(new LogcatCollectorListener() {

            // This runs on the collector thread, not the main thread. The fragment may have been
            // detached while logcat was running, so a null context ends the flow.
            @SuppressWarnings("deprecation")
            @Override
            public void onCollectDone() {

                final Context context = getActivity();
                if (context == null) {
                    return;
                }
                try {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{"support@publisher.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "Feedback " + context.getResources().getString(R.string.app_name));

                    TWUtils.log(context, "Clicked on sending email", TWPreferenceAboutFragment.class, "MessageId:");

                    // Add device version
                    String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    int currentApiVersion = android.os.Build.VERSION.SDK_INT;
                    String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    String message = "Application version: " + version + "\n" +
                            "Android version: " + currentApiVersion + "\n" +
                            "Brand: " + Build.BRAND + "\n" +
                            "Manufacturer " + Build.MANUFACTURER + "\n" +
                            "Model:" + Build.MODEL + "\n" +
                            "Product: " + Build.PRODUCT + "\n" +
                            "DeviceID: " + android_id;

                    ArrayList<Uri> uris = new ArrayList<Uri>();

                    emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // This second setType replaces the earlier one, so text/plain is the type the
                    // chooser sees.
                    emailIntent.setType("text/plain");

                    Uri u = null;
                    // add minolix log
                    File minolixLogFile = TWUtils.logFile(context);
                    if (minolixLogFile.exists()) {
                        u = Uri.fromFile(minolixLogFile);
                        uris.add(u);
                    }

                    // add logcat
                    File logcatFile = new File(FileLocationHelper.minolixBaseDirectory(context), "logcat.txt");
                    if (logcatFile.exists()) {
                        u = Uri.fromFile(logcatFile);
                        uris.add(u);
                    }

                    // disable the file URI exposure check
                    if (Build.VERSION.SDK_INT >= 24) {
                        try {
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Add data to the email
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    // The context is the activity, so the chooser starts without adding
                    // FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_feedback)));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Execute logcat collect operation in background
     *
     * @param listener Callback when operation is done
     */
    private void collectLogcat(final LogcatCollectorListener listener) {
        // A plain thread not tied to the fragment's lifecycle. Each click on the version entry
        // starts a new one.
        new Thread() {

            @Override
            public void run() {
                File f = getLogCatFile();

                Process process = null;
                try {
                    // "-d" dumps the current log buffer and exits, "-v threadtime" adds thread and
                    // time columns, and "-f" writes the output to the given file.
                    process = Runtime.getRuntime().exec("logcat -d -v threadtime -f "
                            + f.getAbsolutePath());

                    // Blocks this worker until logcat exits, so the file is complete before the
                    // callback reads it.
                    process.waitFor();
                } catch (final IOException e) {

                    e.printStackTrace();
                } catch (InterruptedException e) {

                    e.printStackTrace();
                } finally {
                    // In finally, so the process is released even after an I/O error or an
                    // interrupt.
                    if (process != null) {
                        process.destroy();
                    }
                }

                // Called even when exec or waitFor failed, so the email still opens with whatever
                // log files exist.
                listener.onCollectDone();
            }
        }.start();
    }

    /**
     * Get the logcat output file in the minolix directory
     *
     * @return The log file
     */
    protected File getLogCatFile() {
        File minolixDir = FileLocationHelper.minolixBaseDirectory(getActivity());
        File logfile = new File(minolixDir, "logcat.txt");
        return logfile;
    }

    /**
     * Callback interface for logcat collector
     */
    interface LogcatCollectorListener {
        /**
         * Called once per collection, on the collecting thread.
         */
        void onCollectDone();
    }

}
