package com.ixtazo.twpublishing.analytics;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Facade that forwards to an analytics implementation loaded by reflection. Every call does
 * nothing when no implementation was loaded.
 */
public class TWAnalyticsManager {

    /**
     * Tag log
     */
    private static final String TAG = "TWAnalyticsManager";

    /**
     * Value for the user experience.
     */
    public static final String ANALYTICS_USER_EXPERIENCE = "UserExperience";

    /**
     * Event types
     */
    public static final String ANALYTICS_EVENT_TYPE_CLICK = "click";
    public static final String ANALYTICS_EVENT_TYPE_PAGEVIEW = "pageView";


    /**
     * Values used when sending Click info related to Downloads
     */
    public static final String ANALYTICS_CLICK_TYPE_DOWNLOAD = "download";

    /**
     * Values used when sending Click info related to Navigation in the app
     */
    public static final String ANALYTICS_CLICK_TYPE_NAVIGATION = "navigation";


    /**
     * Values used when sending Click info related to an action
     */
    public static final String ANALYTICS_CLICK_TYPE_ACTION = "action";


    /**
     * Values used when sending Click info related to exiting a page
     */
    public static final String ANALYTICS_CLICK_TYPE_EXIT = "exitpage";


    /**
     * Possible value for site hierarchy level-1 - home page
     */
    public static final String ANALYTICS_PAGE_TYPE_HOME = "home";

    /**
     * Possible value for site pageview type - PDF page
     */
    public static final String ANALYTICS_PAGE_TYPE_PDF = "PDF";

    /**
     * Possible value for site pageview type - PAR18H page
     */
    public static final String ANALYTICS_PAGE_TYPE_PAR18H = "PAR18H";

    /**
     * Possible value for site pageview type - lightbox page
     */
    public static final String ANALYTICS_PAGE_TYPE_LIGHTBOX = "lightbox";

    /**
     * The separator to be used for the main category and click name
     */
    public static final String ANALYTICS_KEY_MAINCATEGORY_CLICKNAME_SEPARATOR = "maincategory_clickname_separator";

    /**
     * Parameter Key used for specifying page
     */
    public static final String ANALYTICS_KEY_PAGE = "pageId";

    /**
     * Parameter Key used for specifying page number
     */
    public static final String ANALYTICS_KEY_PAGE_NUMBER = "pageNumber";

    /**
     * Parameter Key used for specifying article Date
     */
    public static final String ANALYTICS_KEY_DATE = "date";

    /**
     * Parameter Key used for specifying article Edition
     */
    public static final String ANALYTICS_KEY_EDITION = "edition";

    /**
     * Parameter Key used for specifying click tag
     */
    public static final String ANALYTICS_KEY_TAG = "tag";

    /**
     * Parameter key used for specifying pageView type / download type / click Type
     */
    public static final String ANALYTICS_KEY_TYPE = "type";

    /**
     * Parameter key used for specifying click name
     */
    public static final String ANALYTICS_KEY_NAME = "name";

    /**
     * Parameter key used for specifying the component
     */
    public static final String ANALYTICS_KEY_COMPONENT = "component";

    /**
     * Parameter key used for specifying the publication name/title
     */
    public static final String ANALYTICS_PUBLICATION_NAME = "publicationName";

    private TWBaseAnalytics analyticsObject;

    private static TWAnalyticsManager sInstance;

    private Context mContext;

    /**
     * Only the first call's context is used, and later contexts are ignored. A null context on
     * that first call yields an instance with no context and no analytics.
     */
    public static TWAnalyticsManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new TWAnalyticsManager(context);
        }
        return sInstance;
    }

    private TWAnalyticsManager(Context context) {
        // With a null context, mContext stays null and startAnalytics is not called.
        if (context != null) {
            mContext = context;
            startAnalytics(context);
        }
    }

    public boolean hasAnalytics() {
        // Both the hasXiti flag and a loaded implementation are required.
        if ((TWAppManager.hasXiti(mContext) && analyticsObject != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Can be called again. A failed load leaves analyticsObject as it was, which is null on the
     * first run.
     */
    public void startAnalytics(Context context) {
        if (TWAppManager.hasXiti(context)) {
            Class<?> cs = null;

            try {
                // Loaded by name so the build compiles without a direct reference to this class.
                // The class needs a public constructor taking a Context.
                cs = Class.forName("com.ixtazo.twpublishing.analytics.XitiAnalyticsUtilsAppSpecific");
                Constructor<?> ct = cs.getConstructor(Context.class);
                analyticsObject = (XitiAnalyticsUtils) ct.newInstance(context);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "analytics class not found!");
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        } else {
            Log.d(TAG, "no analytics defined!");
        }
    }

    /**
     * isNextgen defaults to false.
     */
    public void sendClick(HashMap<String, Object> information) {
        sendClick(information, false);
    }

    public void sendClick(HashMap<String, Object> information, boolean isNextgen) {
        if (analyticsObject != null) {
            // User state is pushed before each send so a login or subscription change applies to
            // the very next event.
            setupUser();
            analyticsObject.sendClick(information, isNextgen);
        }
    }

    public void sendPageView(HashMap<String, Object> information) {
        sendPageView(information, false);
    }

    public void sendPageView(HashMap<String, Object> information, boolean isNextgen) {
        if (analyticsObject != null) {
            setupUser();
            analyticsObject.sendPageView(information, isNextgen);
        }
    }


    public void setupUser() {
        boolean userLoggedIn = TWLoginHelper.isLoggedIn(mContext);
        String subscriptionId = TWLoginHelper.getSubscriptionReference(mContext);
        String subscriptionType = TWLoginHelper.getSubscriptionType(mContext);

        if (analyticsObject != null) {
            analyticsObject.defineUser(userLoggedIn, subscriptionId, subscriptionType);
        }
    }

    /**
     * Returns null when no implementation is loaded. Callers must handle that.
     */
    public String mapReplicaSectionToLevel(String section) {
        if (analyticsObject != null) {
            return analyticsObject.mapReplicaSectionToLevel(section);
        } else {
            return null;
        }
    }

    public String mapReplicaSectionToClickName(String section) {
        if (analyticsObject != null) {
            return analyticsObject.mapReplicaSectionToClickName(section);
        } else {
            return null;
        }
    }

}
