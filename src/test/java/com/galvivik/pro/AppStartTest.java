package com.galvivik.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.arch.onboarding.OnboardingActivity;
import com.galvivik.pro.arch.splash.SplashScreenActivity;
import com.galvivik.pro.auth.Authentication;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {

    private Intent launch() throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        assertNotNull("the splash opens the next screen", next[0]);
        return next[0];
    }

    @Test
    public void firstRunOpensOnboardingWhenRemoteConfigSaysSo() throws Exception {
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void splashOpensMainScreenWithItsBrowser() throws Exception {
        inject(Authentication.class).onboardingShown();
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle(500);
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(current instanceof NewBrowserFragment);
        assertTrue(current.isVisible());
    }
}
