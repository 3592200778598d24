/*
 * Keeps the one locally stored Splash advertise in step with the server's JSON.
 * createSplashAdvertiseWithJson finds the stored row. If the incoming id matches, it updates that
 * row in place; otherwise it deletes the row and inserts a freshly parsed one.
 * parseAdvertiseWithJSONObject does the validation and field mapping for every path, and the
 * private helpers reach the Advertise DAO through the application's daoSession.
 * removeSplashAdvertise clears both the cached splash image file and the Splash row.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.AdvertiseDao;
import com.ixtazo.twpublishing.helper.FileLocationHelper;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiseParser {

    private static final String TAG = "AdvertiseParser";

    /**
     * metodo che crea o aggiorna l'advertise di tipo Splash
     *
     * @param advertiseJsonObj
     * @param context
     * @return advertise
     */

    public static Advertise createSplashAdvertiseWithJson(JSONObject advertiseJsonObj, Context context) throws TWApiException {

        // Null when no Splash row exists yet, which sends control to the plain insert branch at
        // the bottom.
        Advertise advertise = getCurrentAdvertise(context);
        try {
            if (advertise != null) {

                // The JSON id is read with getInt and compared with the stored id; a missing id
                // key throws JSONException, which is rethrown as TWApiException.
                if (advertiseJsonObj.getInt("id") != advertise.getAdvertiseID()) {

                    // la pubblicita' attuale è diversa
                    // cancello quella vecchia
                    removeAdvertise(advertise, context);

                    // creo quella nuova
                    advertise = new Advertise();

                    // The old row is already deleted here, so if the new JSON fails validation the
                    // method returns null and no Splash record remains stored.
                    boolean advertiseOK = AdvertiseParser.parseAdvertiseWithJSONObject(advertise, advertiseJsonObj, context);
                    if (advertiseOK) {
                        insertAdvertise(advertise, context);

                        return advertise;
                    }

                } else {

                    // l'advertise è rimasto quella attuale, faccio solo l'update
                    boolean advertiseOK = AdvertiseParser.parseAdvertiseWithJSONObject(advertise, advertiseJsonObj, context);
                    // On a validation failure no update is written and the method returns null.
                    if (advertiseOK) {

                        updateAdvertise(advertise, context);

                        return advertise;
                    }
                }
            } else {

                // creo quella nuova
                advertise = new Advertise();

                boolean advertiseOK = AdvertiseParser.parseAdvertiseWithJSONObject(advertise, advertiseJsonObj, context);
                if (advertiseOK) {
                    insertAdvertise(advertise, context);

                    return advertise;
                }

            }
        } catch (JSONException e) {
            throw new TWApiException(e.getMessage());
        }

        return null;
    }

    public static boolean parseAdvertiseWithJSONObject(Advertise advertise, JSONObject advertiseJson, Context context) {
        try {
            // The required keys depend on orientation. A portrait-start app needs only id and
            // src_portrait; otherwise id, src and src_portrait must all be present, because the
            // ternary binds looser than &&.
            if (advertiseJson.has("id") && (TWAppManager.isAppStartPortrait(context) ? advertiseJson.has("src_portrait") : advertiseJson.has("src") && advertiseJson.has("src_portrait"))) {

                advertise.setAdvertiseID(advertiseJson.getLong("id"));
                // A missing duration falls back to 3; the other optional fields become null rather
                // than empty strings.
                advertise.setDuration(advertiseJson.has("duration") ? advertiseJson.getInt("duration") : 3);
                advertise.setUrlPortrait(advertiseJson.has("src_portrait") ? advertiseJson.getString("src_portrait") : null);
                advertise.setUrlLandscape(advertiseJson.has("src") ? advertiseJson.getString("src") : null);
                advertise.setBackgroundColor(advertiseJson.has("backgroundColor") ? advertiseJson.getString("backgroundColor") : null);
                // The type is always forced to Splash, which is the value getCurrentAdvertise and
                // removeSplashAdvertise query on.
                advertise.setType("Splash");
                advertise.setTrackingUrl(advertiseJson.has("trackingUrl") ? advertiseJson.getString("trackingUrl") : null);
                advertise.setTrackerUrl(advertiseJson.has("tracker") ? advertiseJson.getString("tracker") : null);
                return true;
            }
        } catch (JSONException e) {
            // A JSONException, for example a present id that is not numeric, is logged and
            // reported as false like any invalid payload.
            e.printStackTrace();
        }
        Log.d(TAG, "NO VALID ADVERTISE");
        return false;
    }

    /**
     * Returns a new, unsaved Advertise that carries only bodyXhtml. If that key is absent, the
     * JSONException is swallowed and null is returned, so TWApiException is never thrown here.
     */
    public static Advertise parseAdvertiseForBodyXhtml(JSONObject resultObj, Context context) throws TWApiException {
        Advertise advertise = null;
        try {
            advertise = new Advertise();
            advertise.setBodyXhtml(resultObj.getString("bodyXhtml"));

        } catch (JSONException e) {
            e.printStackTrace();
            advertise = null;
        }

        return advertise;
    }

    private static Advertise getCurrentAdvertise(Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        // With limit(1), if several Splash rows exist, only the first one returned is treated as
        // current.
        List<Advertise> listaAdvertise = advertiseDao.queryBuilder().where(AdvertiseDao.Properties.Type.eq("Splash")).limit(1).list();

        if (listaAdvertise != null && listaAdvertise.size() > 0) {
            return listaAdvertise.get(0);
        } else
            return null;
    }

    private static void removeAdvertise(Advertise advertise, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        advertiseDao.delete(advertise);

    }

    private static void insertAdvertise(Advertise advertise, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        advertiseDao.insert(advertise);
    }

    private static void updateAdvertise(Advertise advertise, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        advertiseDao.update(advertise);

    }

    public static void removeSplashAdvertise(Context context) {

        Log.d(TAG, "removeSplashAdvertise!!");

        // The image file is removed independently of the database row, so it goes even when no
        // Splash record exists.
        File f = FileLocationHelper.splashAdvertiseImage(context);
        if (f.exists()) {
            f.delete();
        }

        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        // unique() is used here instead of limit(1), so this lookup assumes at most one Splash row
        // is stored.
        Advertise splashadvertise = advertiseDao.queryBuilder().where(AdvertiseDao.Properties.Type.eq("Splash")).unique();
        if (splashadvertise != null) {
            advertiseDao.delete(splashadvertise);
        }
    }

    public AdvertiseParser() {
    }
}
