/*
 * Checks the first-run flag, the default sort and what marks the paid version in AuthManager,
 * built with the application context under Robolectric.
 */
package com.galvivik.pro.auth;

import android.app.Application;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvivik.pro.model.SortType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs with the plain Application class, so no custom application setup happens before
 * the manager is built.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthManagerTest {
    // As di/AppModule.kt builds it: with the application context.
    private final AuthManager auth = new AuthManager(RuntimeEnvironment.getApplication());

    @Test
    public void isFirstRunIsTrueOnlyOnce() {
        assertTrue(auth.isFirstRun());
        assertFalse(auth.isFirstRun());
        // A second manager on the same context also reports false, so the first-run state is not
        // held per instance.
        assertFalse(new AuthManager(RuntimeEnvironment.getApplication()).isFirstRun());
    }

    @Test
    public void sortDefaultsToDate() {
        assertEquals(SortType.DATE, auth.getSort());
    }

    @Test
    public void paidVersionIsSetOnlyBySetEmail() {
        auth.onboardingShown();
        auth.setSort(SortType.SIZE);
        auth.setId("id");
        auth.setUrl("https://host");
        auth.changeShowHowTo(true);
        // Setting the onboarding, sort, id, url and how-to values leaves the version unpaid; only
        // the email turns it on.
        assertFalse(auth.isPayedVersion());
        auth.setEmail("user@example.com");
        assertTrue(auth.isPayedVersion());
    }
}
