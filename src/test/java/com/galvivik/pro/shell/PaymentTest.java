/*
 * Robolectric tests of payment gating. One test posts a payment failure into the browser's view
 * model and checks that the failure dialog shows and that retry removes it while the app stays
 * unpaid. The other builds the resolution list through Koin in a bare activity, clicks each row,
 * and records which rows go to selection and which to the payment dialog. The test expects 360p to
 * be selectable and 720p and 1080p to be gated.
 */
package com.galvivik.pro.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.browser.BrowserViewModel;
import com.galvivik.pro.arch.main.MainActivity;
import com.galvivik.pro.arch.newApp.NewBrowserFragment;
import com.galvivik.pro.arch.selectResolution.adapter.ResolutionAdapter;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.model.DownloadObject;
import com.galvivik.pro.model.VideoAndAudioCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.Test;
import org.koin.core.context.GlobalContext;
import org.koin.core.parameter.DefinitionParametersKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PaymentTest extends ShellTest {

    @Test
    public void failedPaymentShowsItsDialogAndRetryClosesIt() {
        inject(Authentication.class).onboardingShown();
        allowStorage();
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idle(500);
        NewBrowserFragment browser = (NewBrowserFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // A provider keyed on the browser fragment, so this is the view model instance stored for
        // that fragment.
        BrowserViewModel viewModel = new ViewModelProvider(browser).get(BrowserViewModel.class);

        // postValue is delivered on the main looper, hence the idle before the dialog is looked
        // up.
        viewModel.getPaymentFailed().postValue(Unit.INSTANCE);
        idle(500);
        // The dialog is expected in the browser's child fragment manager under the tag
        // "paymentFailed".
        DialogFragment failed = (DialogFragment) browser.getChildFragmentManager().findFragmentByTag("paymentFailed");
        assertNotNull(failed);
        assertTrue(failed.getDialog().isShowing());

        // Retry must remove the dialog without turning on the paid version.
        failed.getView().findViewById(R.id.retry).performClick();
        idle(500);
        assertFalse(failed.isAdded());
        assertFalse(inject(Authentication.class).isPayedVersion());
    }

    @Test
    public void qualitiesFrom720pStayLockedWhileUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Java calls Koin's Kotlin API here: the class is turned into a KClass, the qualifier is
        // null, and the activity is passed as the definition parameter.
        ResolutionAdapter adapter = GlobalContext.get().getKoin().get(JvmClassMappingKt.getKotlinClass(ResolutionAdapter.class),
                null, () -> DefinitionParametersKt.parametersOf((Context) activity));
        List<String> selected = new ArrayList<>();
        List<String> payment = new ArrayList<>();
        // The listener records each clicked row's sub-name, split by whether the adapter selected
        // it or asked for payment.
        adapter.setListener(new ResolutionAdapter.ResolutionAdapterListener() {
            @Override public void resolutionSelected(DownloadObject obj) { selected.add(obj.getSubName()); }
            @Override public void showPaymentDialog(DownloadObject obj) { payment.add(obj.getSubName()); }
        });
        // The three video formats are out of order, with no audio formats. As the expected lists
        // show, getSubName yields the number without the trailing "p".
        adapter.setItems(new VideoAndAudioCollection(Arrays.asList(format("360p"), format("1080p"), format("720p")),
                Collections.emptyList()));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The list is attached and given one idle, so layout creates view holders for all three
        // positions.
        activity.setContentView(list);
        idle(100);

        // Clicks positions 0 to 2 in turn. The payment list keeps that order: 1080 before 720.
        for (int i = 0; i < 3; i++) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        assertEquals(Collections.singletonList("360"), selected);
        assertEquals(Arrays.asList("1080", "720"), payment);
    }

    private static DownloadObject format(String subName) {
        // Every field except the sub-name is fixed, so the format's quality alone decides whether
        // a row is selectable or gated.
        return new DownloadObject("facebook.com", "title", "0:10", null, subName, 1L, false,
                "http://www.facebook.com/v.mp4", "MP4", null);
    }
}
