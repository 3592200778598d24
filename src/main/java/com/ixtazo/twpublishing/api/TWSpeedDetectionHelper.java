/*
 * Downloads replica-light settings for the device class, using one profile-value list for tablets
 * and another for phones. Known Description keys are mapped onto ReplicaLight setters. The result
 * is saved through TWPreferencesHelper, and ReplicaLightController is then reinitialized. The
 * request is async, nothing is returned to the caller, and request or query failures are ignored.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.model.ReplicaLight;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWSpeedDetectionHelper {

    private final static String TAG = TWSpeedDetectionHelper.class.getSimpleName();

    /**
     * Each constant is a Description value expected in a response row and maps to exactly one
     * ReplicaLight setter.
     */
    private static final String USE_REPLICA_LIGHT = "AndroidUseReplicaLight";
    private static final String CONNECTION_KILOBITS_PER_SECOND = "AndroidConnectionKilobitsPerSecond";
    private static final String CONNECTION_TIME_INTERVALS = "AndroidConnectionTimeIntervalSeconds";
    private static final String LIGHT_ARTICLE_IMAGE_WIDTH = "AndroidReplicaLightArticleImageWidth";
    private static final String LIGHT_ARTICLE_IMAGE_HEIGHT = "AndroidReplicaLightArticleImageHeight";
    private static final String LIGHT_REPLICA_WIDTH = "AndroidReplicaLightWidth";
    private static final String LIGHT_REPLICA_HEIGHT = "AndroidReplicaLightHeight";

    private final Context mContext;

    public TWSpeedDetectionHelper( Context context ) {
        mContext = context;
    }

    public void getSpeedDetection(){

        try {
            TWApiClient client = new TWApiClient(mContext);
            // TWUtils.isHoneycombTablet picks the tablet or phone speed-detection list.
            String downloadPath = TWApiClient.getApiUrl(mContext) + ((TWUtils.isHoneycombTablet( mContext )) ? "Data/DataService.svc/GetProfileValues/AndroidTabletSpeedDetection" : "Data/DataService.svc/GetProfileValues/AndroidPhoneSpeedDetection");

            final RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
                @Override
                public void onQuerySuccess(JSONArray response) {

                    try {

                        // A new object per response: a setting with no matching row keeps whatever
                        // a fresh ReplicaLight holds, and the object is saved as a whole.
                        ReplicaLight replicaLight = new ReplicaLight();

                        for ( int i = 0; i < response.length(); i++ ) {
                            try {
                                JSONObject row = response.getJSONObject( i );
                                String description = row.getString( "Description" );
                                String value = row.getString( "Value" );

                                if ( description != null && value != null ) {
                                    // Descriptions not listed in the constants are ignored. If a
                                    // description repeats, the later row's value wins because its
                                    // setter runs last.
                                    if ( description.equals( USE_REPLICA_LIGHT ) ) {
                                        replicaLight.setAndroidUseReplicaLight( value );

                                    } else if ( description.equals( CONNECTION_KILOBITS_PER_SECOND ) ) {
                                        replicaLight.setAndroidConnectionKilobitsPerSecond( value );

                                    } else if ( description.equals( CONNECTION_TIME_INTERVALS ) ) {
                                        replicaLight.setAndroidConnectionTimeIntervalSeconds( value );

                                    } else if ( description.equals( LIGHT_ARTICLE_IMAGE_WIDTH ) ) {
                                        replicaLight.setAndroidReplicaLightArticleImageWidth( value );

                                    } else if ( description.equals( LIGHT_ARTICLE_IMAGE_HEIGHT ) ) {
                                        replicaLight.setAndroidReplicaLightArticleImageHeight( value );

                                    } else if ( description.equals( LIGHT_REPLICA_WIDTH ) ) {
                                        replicaLight.setAndroidReplicaLightWidth( value );

                                    } else if ( description.equals( LIGHT_REPLICA_HEIGHT ) ) {
                                        replicaLight.setAndroidReplicaLightHeight( value );
                                    }
                                }
                            } catch ( JSONException e ) {
                                // A malformed row is skipped and the remaining rows are still
                                // applied.
                                e.printStackTrace();
                            }
                        }

                        // Saving comes before reinitializing, and initialize is given only the
                        // context.
                        TWPreferencesHelper.setReplicaLight( mContext, replicaLight );
                        ReplicaLightController.getInstance().initialize(mContext);

                    }catch (Exception e){
                        // Catches errors from saving or from controller initialization, so a
                        // failure there never escapes the query callback.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQueryFailure() {
                }
            };
            client.executeAsync( downloadPath, JSONArray.class, queryListener );

        } catch (TWApiException exc) {
        }
    }
}
