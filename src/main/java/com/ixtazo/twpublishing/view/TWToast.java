/*
 * Builds a long-duration toast from a custom layout placed near the top of the screen, with text
 * from a string resource id or from a string that may name a string resource. Both constructors
 * resolve the text into currentTextMessage before init, and show checks that field to either
 * display or cancel the toast.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.twpublishing.R;

public class TWToast extends Toast {

    private static final String TAG = "TWToast";

    String currentTextMessage = "";

    public TWToast(Context context, int resTextMessage){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.toast_layout, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        currentTextMessage = context.getString(resTextMessage);
        text.setText(currentTextMessage);

        setView(layout);
        init();
    }

    public TWToast(Context context, String textMessage) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.toast_layout, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        // getIdentifier returns 0 when no string resource has that name, so a matching name is
        // replaced by the resource text and any other string is shown as given.
        int resID = context.getResources().getIdentifier(textMessage, "string", context.getPackageName());
        if(resID != 0) {
            currentTextMessage = context.getResources().getString(resID);
        }else {
            currentTextMessage = textMessage;
        }
        text.setText(currentTextMessage);

        setView(layout);
        init();
    }

    private void init() {
        setGravity(Gravity.TOP, 0, 100);
        setDuration(Toast.LENGTH_LONG);
    }

    @Override
    public void show() {
        // Null or empty text is logged and cancelled instead of showing a blank toast.
        if(currentTextMessage != null && !currentTextMessage.equalsIgnoreCase("")) {
            super.show();
        }else {
            Log.w(TAG, "Toast textMessage is empty or null, we do not show it!");
            cancel();
        }
    }
}
