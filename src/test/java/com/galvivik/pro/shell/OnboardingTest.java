/*
 * Robolectric tests of the first-run onboarding pager, the how-to pager, and the storage
 * permission screen that follows onboarding. Helpers find the shown page as the resumed fragment
 * and tap a page's next button until the activity finishes, recording each page class. The
 * permission flow is driven by answering Robolectric's recorded request by hand: a denial must
 * bring up the explanation dialog, whose allow button asks again, and a grant must start the main
 * screen. Rotation is simulated with ActivityController.recreate before and during these flows.
 */
package com.galvivik.pro.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.howTo.HowToActivity;
import com.galvivik.pro.arch.howTo.HowToFirstFragment;
import com.galvivik.pro.arch.howTo.HowToSecondFragment;
import com.galvivik.pro.arch.howTo.HowToThirdFragment;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.onboarding.OnboardingActivity;
import com.galvivik.pro.arch.onboarding.OnboardingFirstFragment;
import com.galvivik.pro.arch.onboarding.OnboardingFourthFragment;
import com.galvivik.pro.arch.onboarding.OnboardingPermissionActivity;
import com.galvivik.pro.arch.onboarding.OnboardingSecondFBFragment;
import com.galvivik.pro.arch.onboarding.OnboardingSecondFragment;
import com.galvivik.pro.arch.onboarding.OnboardingThirdFragment;
import com.galvivik.pro.arch.onboarding.PermissionDialogFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class OnboardingTest extends ShellTest {

    /** The page the pager shows (the one page it lets resume). */
    private static Fragment page(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first resumed fragment; when none is resumed it throws, so a test fails
            // at the lookup rather than on a null.
            if (f.isResumed()) return f;
        }
        throw new AssertionError("no page shown");
    }

    /** Taps "next" through the pages, returning the pages seen in order. */
    private static List<Class<?>> tapThrough(FragmentActivity activity, int viewId) {
        List<Class<?>> seen = new ArrayList<>();
        // The loop ends only when a tap finishes the activity, normally on the last page. Each
        // pass records the page class, clicks the button and idles 500 ms so the pager can move.
        while (!activity.isFinishing()) {
            Fragment shown = page(activity);
            seen.add(shown.getClass());
            shown.requireView().findViewById(viewId).performClick();
            idle(500);
        }
        return seen;
    }

    /** The user answers the system's storage permission request. */
    private static void answer(OnboardingPermissionActivity activity, boolean allow) {
        // Reads the request the activity made. The asserts fail when no request was made or it was
        // for another permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the storage permission is requested", request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // On allow, the permission is granted in the shadow before the result is delivered, so any
        // later check by the activity sees it as granted.
        if (allow) allowStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle(100);
    }

    @Test
    public void onboardingPagesThenPermissionThenMainScreen() throws Exception {
        OnboardingActivity onboarding = open(OnboardingActivity.class, launch());
        // Five pages in this exact order, with OnboardingThirdFragment shown last and after the
        // fourth.
        assertEquals(List.of(OnboardingFirstFragment.class, OnboardingSecondFragment.class,
                OnboardingSecondFBFragment.class, OnboardingFourthFragment.class, OnboardingThirdFragment.class),
                tapThrough(onboarding, R.id.new_next));

        // The pager finishing must start the permission screen within 1000 ms.
        Intent next = nextStarted(1000);
        assertEquals(OnboardingPermissionActivity.class.getName(), next.getComponent().getClassName());
        OnboardingPermissionActivity permission = open(OnboardingPermissionActivity.class, next);
        permission.findViewById(R.id.access_permission).performClick();
        answer(permission, false);
        // Denied once: the explanation dialog asks again.
        PermissionDialogFragment dialog = (PermissionDialogFragment) permission.getSupportFragmentManager()
                .findFragmentByTag(PermissionDialogFragment.class.getCanonicalName());
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.allow).performClick();
        answer(permission, true);

        // The grant must start the main screen and finish the permission screen.
        assertEquals(MainActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
        assertTrue(permission.isFinishing());
    }

    @Test
    public void howToDownloadModeReturnsToMainScreen() throws Exception {
        allowStorage();
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idle(500);
        // The how-to button on the main screen is expected to start OnboardingActivity; its close
        // button leads back to the main screen.
        main.findViewById(R.id.how_to_download).performClick();
        Intent howTo = nextStarted(1000);
        assertEquals(OnboardingActivity.class.getName(), howTo.getComponent().getClassName());
        OnboardingActivity tutorial = open(OnboardingActivity.class, howTo);
        page(tutorial).requireView().findViewById(R.id.close).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void pagesAndPermissionDialogKeepWorkingAfterRotation() {
        // setup then recreate simulates a rotation before any tap. One tap on next must still move
        // the pager to item 1.
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().recreate().get();
        page(howTo).requireView().findViewById(R.id.next).performClick();
        idle(500);
        assertEquals(1, ((ViewPager2) howTo.findViewById(R.id.viewPager)).getCurrentItem());

        // The same rotation check for the onboarding pager, using its new_next button.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().recreate().get();
        page(onboarding).requireView().findViewById(R.id.new_next).performClick();
        idle(500);
        assertEquals(1, ((ViewPager2) onboarding.findViewById(R.id.viewPager)).getCurrentItem());

        ActivityController<OnboardingPermissionActivity> controller =
                Robolectric.buildActivity(OnboardingPermissionActivity.class).setup();
        controller.get().findViewById(R.id.access_permission).performClick();
        answer(controller.get(), false);
        // As the system answers after a first denial, so that allow asks again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Recreating after the denial must bring the explanation dialog back under the same tag,
        // and its allow button must still request again.
        OnboardingPermissionActivity permission = controller.recreate().get();
        idle(100);
        ((PermissionDialogFragment) permission.getSupportFragmentManager()
                .findFragmentByTag(PermissionDialogFragment.class.getCanonicalName()))
                .requireView().findViewById(R.id.allow).performClick();
        answer(permission, true);
        // A grant after recreation must still finish the permission screen.
        assertTrue(permission.isFinishing());
    }

    @Test
    public void howToShowsItsThreePages() {
        HowToActivity howTo = open(HowToActivity.class, new Intent(RuntimeEnvironment.getApplication(), HowToActivity.class));
        // Three pages in order, the last tap finishing the activity.
        assertEquals(List.of(HowToFirstFragment.class, HowToSecondFragment.class, HowToThirdFragment.class),
                tapThrough(howTo, R.id.next));
    }
}
