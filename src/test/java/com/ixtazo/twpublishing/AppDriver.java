package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as Android would under Robolectric: launches the manifest's LAUNCHER activity, lets
 * the main looper and the background work run, and follows each activity that the app starts.
 * Used by the start (AppStart) and by the tests.
 */
public class AppDriver {

    public static final String PHONE = "w411dp-h891dp-normal-port";
    public static final String TABLET = "sw800dp-w1280dp-h800dp-xlarge-land";

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    public Activity current;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the activity that the manifest names as MAIN / LAUNCHER. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app(), info.activityInfo.name);
        return start(main);
    }

    /** Launches the app for a user who chose the region National and follows it to the tablet home. */
    public SideMenuMainActivity launchHome() {
        TWPreferencesHelper.setDownloadToken(app(), "demo");
        TWPreferencesHelper.setRegioName(app(), "01_National");
        launch();
        for (int i = 0; i < 20 && !(current instanceof SideMenuMainActivity); i++) {
            settle(500);
            follow();
        }
        return (SideMenuMainActivity) current;
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (current != null && !current.isFinishing()) {
                controllers.get(controllers.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            current = controller.get();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for the given time (its clock and the real one), so background work can post back. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts the next activity that the app asked for, if any; returns it or null. */
    public Activity follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null && current != null) {
            next = shadowOf(current).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return start(next);
    }

    /** Lets the app run until it starts another activity (at most 20 s), and follows it; returns it or null. */
    public Activity next() {
        Activity next = follow();
        for (int i = 0; i < 100 && next == null; i++) {
            settle(200);
            next = follow();
        }
        return next;
    }

    /**
     * Goes back from the current activity once it has finished: it is destroyed, the activity
     * below it comes back and, if it had started it for a result, receives its result.
     */
    public Activity back() {
        ActivityController<? extends Activity> top = controllers.remove(controllers.size() - 1);
        Activity finished = top.get();
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
        current = below.get();
        below.restart();
        try {
            shadowOf(current).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started with startActivity: no result to hand over
        }
        below.resume();
        return current;
    }

    /**
     * Taps the action bar's home button (the side menu's toggle on the home screens) and draws
     * frames while a drawer slides open.
     */
    public void tapHomeButton() {
        shadowOf(current).clickMenuItem(android.R.id.home);
        Bitmap frame = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            current.getWindow().getDecorView().draw(new Canvas(frame));
            settle(30);
        }
    }

    /** The texts that show on the current screen, with its top dialog's. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current != null) {
            collect(current.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The texts that show in one view, e.g. a fragment's (a closed drawer is drawn only while it slides open). */
    public static List<String> textsOf(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** The text of the latest toast, the app's own (TWToast) or a plain one. */
    public static String latestToast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        TextView text = view != null ? (TextView) view.findViewById(R.id.text) : null;
        return text != null ? String.valueOf(text.getText()) : ShadowToast.getTextOfLatestToast();
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Taps the view that shows the given text (an image button: its description): a list row by its position, else its first clickable ancestor. */
    public boolean tap(String text) {
        View view = shown(text);
        if (view == null) {
            return false;
        }
        View child = view;
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                return list.performItemClick(child, position, list.getItemIdAtPosition(position));
            }
            child = (View) parent;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v.performClick();
            }
        }
        return view.performClick();
    }

    /** Long-presses the view that shows the given text: a touch held past the long-press timeout. */
    public boolean hold(String text) {
        View view = shown(text);
        if (view == null) {
            return false;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(1000);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return true;
    }

    /** The view showing the text in the showing dialog, else in the activity, else in the other windows, newest first (an action mode's popup). */
    private View shown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = find(current.getWindow().getDecorView(), text);
        }
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = windows.size() - 1; view == null && i >= 0; i--) {
            view = find(windows.get(i), text);
        }
        return view;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())
                || view instanceof ImageButton && text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes a PNG of the current screen. */
    public void screenshot(File file) throws Exception {
        View decor = current.getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
