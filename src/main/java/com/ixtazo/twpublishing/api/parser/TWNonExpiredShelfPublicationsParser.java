/*
 * Fetches the non-expired shelf publications for a download token, maps the JSON array with Gson
 * and sorts it newest first by publicationDate. Mapping and sorting errors are logged and rethrown
 * as TWApiException. A null response gives null, as do JSON errors during the download.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class TWNonExpiredShelfPublicationsParser {

    private static final String TAG = "TWNonExpiredShelfPublicationsParser";

    private final Context mContext;

    public TWNonExpiredShelfPublicationsParser(Context c) {
        mContext = c;
    }

    public List<TWNonExpiredShelfPublicationObject> downloadPublicationList(String downloadToken) throws TWApiException {

        try {
            // The token is inserted raw into a lowercase service path, and "format=json" asks for
            // a JSON reply.
            String baseURL = TWApiClient.getApiUrl(mContext) + "data/dataservice.svc/GetNonExpiredShelfPublications/" + downloadToken + "?format=json";
            TWApiClient client = new TWApiClient(mContext);
            String response = client.execute(baseURL, String.class);
            return publicationListFinished(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<TWNonExpiredShelfPublicationObject> publicationListFinished(String response) throws TWApiException, JSONException {
        if(response != null) {

            Gson gson = new Gson();
            try{
                TWNonExpiredShelfPublicationObject[] nonExpiredShelfPublicationArr = gson.fromJson(response, TWNonExpiredShelfPublicationObject[].class);

                // Arrays.asList gives a fixed-size list backed by the array. Sorting it in place
                // works, but callers cannot add or remove elements.
                List<TWNonExpiredShelfPublicationObject> nonExpiredShelfPublications = Arrays.asList(nonExpiredShelfPublicationArr);

                // A new formatter is made on each call and shared only by the comparisons of this
                // one sort. Dates are read without an offset, in the device's default time zone.
                final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                // Newest publication first
                Collections.sort(nonExpiredShelfPublications, new Comparator<TWNonExpiredShelfPublicationObject>() {

                    @Override
                    public int compare(TWNonExpiredShelfPublicationObject lhs, TWNonExpiredShelfPublicationObject rhs) {

                        // When both dates parse, the newer one sorts first. If either fails, the
                        // raw strings are compared case-insensitively in descending order. A null
                        // date string counts as equal.
                        Date lhsDate = null;
                        Date rhsDate = null;
                        // A null date string makes parse throw, and the exception is caught here.
                        // If lhs parses but rhs fails, lhsDate is set but rhsDate stays null, so
                        // the pair falls through to string comparison.
                        try {
                            lhsDate = formatter.parse(lhs.publicationDate);
                            rhsDate = formatter.parse(rhs.publicationDate);
                        } catch (Exception e) {
                            //Invalid date
                            e.printStackTrace();
                        }

                        // Returning -1 when lhs is later puts the later publication earlier in the
                        // list.
                        if (lhsDate != null && rhsDate != null) {
                            if (lhsDate.after(rhsDate)) {
                                return -1;
                            } else if (rhsDate.after(lhsDate)) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } else if (lhs.publicationDate != null && rhs.publicationDate != null) {
                            // The string fallback compares in reverse order: for "x1" against
                            // "x2", "x2".compareToIgnoreCase("x1") is positive, so "x2" sorts
                            // first.
                            return rhs.publicationDate.compareToIgnoreCase(lhs.publicationDate);
                        } else {
                            return 0;
                        }
                    }
                });




                return nonExpiredShelfPublications;
            } catch (Exception e) {
                // Gson failures end up here, and so does a null array from Gson, because
                // Arrays.asList then throws. Each is logged and rethrown with its message.
                Log.e(TAG, "NonExpiredShelfPublication parsing error: " + e.getMessage());
                throw new TWApiException(e.getMessage());
            }

        }

        return null;
    }
}
