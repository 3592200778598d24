package com.ixtazo.twpublishing.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

/**
 * 
 * Diverses UI-Helferlein
 * 
 */
public class UiHelper {
    private static final String TAG = "UiHelper";

    /**
     * Aktuell angezeigter Service-Hinweis
     */
    private static AlertDialog mServiceAlertDialog;

    /**
     * Zeigt den gespeicherten Service-Hinweis einmalig an und entfernt ihn danach aus den Preferences.
     * 
     * @param context
     */
    public static void showServiceAlert(Context context) {
        Log.d(TAG, "showServiceAlert()");
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs
        // over each other.
        if (mServiceAlertDialog == null || !mServiceAlertDialog.isShowing()) {
            String html = TWPreferencesHelper.getStringValue(context, "opensession_service_alert");
            // A null value means no notice is stored, and then nothing is shown.
            if (html != null) {
                TextView message = new TextView(context);
                // The padding is 20 dp converted to pixels. At density 2.0 each side gets 40 px.
                float scale = context.getResources().getDisplayMetrics().density;
                message.setPadding((int) (20 * scale), (int) (20 * scale), (int) (20 * scale),
                        (int) (20 * scale));

                message.setText(Html.fromHtml(html));
                // Without this, links in the HTML text do not react to taps.
                message.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                alertDialogBuilder.setView(message);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mServiceAlertDialog != null) {
                            mServiceAlertDialog.dismiss();
                        }

                    }
                });
                mServiceAlertDialog = alertDialogBuilder.create();
                mServiceAlertDialog.show();

                // The notice is removed right after it is shown, so it appears only once, however
                // the dialog is closed.
                TWPreferencesHelper.removePreference(context, "opensession_service_alert");
            }
        }
    }

    /**
     * Methode fr das Vergroeern der Bereiche, die man anklicken kann. Dazu muss
     * der ParentContainer gegeben werden, der vergroesert werden soll und der
     * Bereich, der direkt nach rechts mit getouchtem Bereich gefuellt werden
     * darf.
     * 
     * @param parentView
     * @param smallView
     * @param additionalTouchArea
     *            in Pixel
     */
    public static void extendTouchAreaToRight(final View parentView, final View smallView,
            final int additionalTouchArea) {
        // Post in message queue, so the hit rect is read after layout.
        parentView.post(new Runnable() {

            @Override
            public void run() {
                // getHitRect gives the rect in the coordinates of smallView's parent, so
                // parentView must be that direct parent for the area to line up. A view keeps only
                // one touch delegate, so a later call on the same parent replaces this one.
                // Example: a hit rect with right 50 and additionalTouchArea 30 gives right 80.
                Rect touchArrowArea = new Rect();
                smallView.getHitRect(touchArrowArea);
                touchArrowArea.right += additionalTouchArea;
                parentView.setTouchDelegate(new TouchDelegate(touchArrowArea, smallView));
            }
        });
    }

    /**
     * Vergroessert den Bereich um das Element herum um 'additionaTouchArea' in
     * Pixel.
     * 
     * @param parentView
     *            outmost view
     * @param smallView
     *            view, which will be larger rect
     * @param additionalTouchArea
     *            added once on each side
     */
    public static void extendTouchAreaAround(final View parentView, final View smallView,
            final int additionalTouchArea) {
        // Post in message queue, so the hit rect is read after layout.
        parentView.post(new Runnable() {

            @Override
            public void run() {
                // The same coordinate and single-delegate rules apply as in
                // extendTouchAreaToRight. Example: hit rect (10, 10, 50, 50) with 30 grows to
                // (-20, -20, 80, 80). Only touches that also land inside parentView reach the
                // delegate.
                Rect touchArrowArea = new Rect();
                smallView.getHitRect(touchArrowArea);
                touchArrowArea.right += additionalTouchArea;
                touchArrowArea.left -= additionalTouchArea;
                touchArrowArea.bottom += additionalTouchArea;
                touchArrowArea.top -= additionalTouchArea;
                parentView.setTouchDelegate(new TouchDelegate(touchArrowArea, smallView));
            }
        });
    }

}
