/*
 * Object to single-line Base64 text via Java serialization, and back; serialize(null) gives an
 * empty string that deserialize maps back to null.
 */
package com.ixtazo.twpublishing.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a String that fits in the preferences, and back.
 */
public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(obj);
        } finally {
            // Closing flushes the stream's buffered block data into bytes; reading the array
            // before this could miss the object's tail.
            out.close();
        }
        // NO_WRAP avoids line breaks, and decoding must use the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null for a null or empty string.
     */
    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(str, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Rethrowing as IOException gives callers one failure type for bad text.
            throw new IOException("Not a serialized object: " + e.getMessage());
        }
        // The constructor reads the stream header, so non-serialized bytes fail here with an
        // IOException.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class: " + e.getMessage());
        } finally {
            in.close();
        }
    }
}
