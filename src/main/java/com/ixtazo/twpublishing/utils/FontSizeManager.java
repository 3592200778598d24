/*
 * Stores and looks up the reader's font size, using the tablet or the phone list of size values
 * from resources depending on TWUtils.isTablet. setAndBroadcastFont turns a position in that list
 * into a size, saves it under pref_fontsize and broadcasts UPDATE_FONT_SIZE. getSelectedFontIndex
 * goes the other way, mapping the size read through TWPreferencesHelper back to its position in
 * the same list.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.Intent;

import com.ixtazo.twpublishing.R;

public class FontSizeManager {

    private static String FONT_SIZE = "pref_fontsize";

    public static void setAndBroadcastFont(Context context, int fontIndex) {

        String[] fontValues = getSizeValues(context);
        // An index inside the list is parsed from the string at that position, e.g. index 2 of
        // "14","16","18" saves 18. An index past the end saves the size already stored for the
        // device type again. Integer.valueOf throws if the entry is not a number.
        TWPreferencesHelper.saveIntValue(context, (fontIndex < fontValues.length ? Integer.valueOf(fontValues[fontIndex]) : (TWUtils.isTablet(context)?TWPreferencesHelper.getFontSizeTablet(context):TWPreferencesHelper.getFontSize(context))), FONT_SIZE);

        // Sent only after the value is saved, so receivers that re-read the preference see the new
        // size.
        Intent broadcastIntent = new Intent("com.ixtazo.twpublishing.ui.preferences.TWPreferenceFontSizeFragment.UPDATE_FONT_SIZE");
        context.sendBroadcast(broadcastIntent);
    }

    public static int getSelectedFontSize(Context context) {
        int selectedFontSize;

        if (TWUtils.isTablet(context)) {
            //tablet
            selectedFontSize = TWPreferencesHelper.getFontSizeTablet(context);
        } else {
            //phone
            selectedFontSize = TWPreferencesHelper.getFontSize(context);
        }

        return selectedFontSize;
    }

    public static String[] getSizeValues(Context context){
        String[] fontValues;
        if (TWUtils.isTablet(context)) {
            //tablet sizes
            fontValues = context.getResources().getStringArray(R.array.pref_lettergrootte_tablet_values);
        } else {
            //phone sizes
            fontValues = context.getResources().getStringArray(R.array.pref_lettergrootte_values);
        }
        return fontValues;
    }

    public static int getSelectedFontIndex(Context context) {
        String[] fontValues = getSizeValues(context);
        int selectedFontSize = getSelectedFontSize(context);

        // Stays 0, the first entry, when the list is empty or the stored size matches no entry;
        // stored 16 in "14","16","18" gives 1.
        int selectedFontSizeIndex = 0;
        if (fontValues != null && fontValues.length > 0) {
            for (int i=0; i<fontValues.length; i++) {
                String fontSizeString = fontValues[i];
                // The match is on text, so an entry written as "016" would not match a stored 16.
                if (fontSizeString != null && fontSizeString.equalsIgnoreCase(String.valueOf(selectedFontSize))) {
                    selectedFontSizeIndex = i;
                    break;
                }
            }
        }

        return selectedFontSizeIndex;
    }
}
