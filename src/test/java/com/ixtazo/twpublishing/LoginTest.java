package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Log in and out, MediaID, forgot password and the pay wall, from the app's start against the
 * backend stand-in's users (reader@example.com / reader1, a digital subscriber).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.PHONE)
public class LoginTest {

    private final AppDriver driver = new AppDriver();

    @Test
    public void loginHelperChecksThePasswordWithTheBackend() {
        Context app = AppDriver.app();
        driver.launch();
        waitFor(driver, () -> TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID") != 0);

        assertEquals("Wrong e-mail address or password.", login("reader@example.com", "wrong"));
        assertFalse(TWLoginHelper.isLoggedIn(app));

        assertEquals("ok", login("reader@example.com", "reader1"));
        assertTrue(TWLoginHelper.isLoggedIn(app));
        assertEquals(501, TWLoginHelper.getSubscriptionID(app));
        assertEquals(TWLoginHelper.SUBSCRIPTIONTYPE_DIGITAL, TWLoginHelper.getSubscriptionType(app));
        assertEquals("Ann", TWLoginHelper.getUserFirstName(app));

        // A refused login (E21) logs out the user who was logged in.
        assertEquals("Wrong e-mail address or password.", login("reader@example.com", "reader2"));
        assertFalse(TWLoginHelper.isLoggedIn(app));
        assertEquals(0, TWLoginHelper.getSubscriptionID(app));
    }

    /** "ok", or the message that the app shows for the failure. */
    private String login(String email, String password) {
        final List<String> outcome = new ArrayList<>();
        TWLoginHelper helper = new TWLoginHelper(AppDriver.app());
        helper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                outcome.add("ok");
            }

            @Override
            public void onApiException(TWApiException exception) {
                outcome.add(String.valueOf(TWUtils.getErrorMessageForException(exception, AppDriver.app())));
            }
        });
        helper.authenticate(email, password, TWLoginHelper.getPrimaryAuthenticationProvider(AppDriver.app()), true);
        waitFor(driver, () -> !outcome.isEmpty());
        return outcome.get(0);
    }

    /** Lets the app run until the condition holds (at most 20 s). */
    static void waitFor(AppDriver driver, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            driver.settle(200);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
