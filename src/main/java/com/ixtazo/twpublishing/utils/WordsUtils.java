/*
 * Counts words by splitting trimmed text on whitespace runs; blank text gives zero.
 */
package com.ixtazo.twpublishing.utils;

public class WordsUtils {

    public static int getNumberOfWords(String text) {
        String trimmed = text.trim();
        if(trimmed.isEmpty()){
            return 0;
        }
        String[] strings = trimmed.split("\\s+");
        return strings.length;
    }



}
