package com.galvivik.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import com.galvivik.pro.stubs.MediaStoreProvider;
import com.galvivik.pro.stubs.ServiceServer;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.koin.core.context.GlobalContextKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app as it is joined: App from the manifest (Koin started in its onCreate),
 * the replacement server of stubs/ on the port the build's settings name, and the MediaStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startServices() throws IOException {
        // One server a JVM: Robolectric loads this class once per sandbox, so the mark is kept in the
        // system properties, which all sandboxes share.
        if (System.getProperties().get(ServiceServer.class.getName()) == null) {
            ServiceServer server = new ServiceServer(new URL(System.getProperty("sf.base.url")).getPort());
            server.start();
            System.getProperties().put(ServiceServer.class.getName(), server);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void stopKoin() {
        GlobalContextKt.stopKoin();
    }

    /** What the app's Koin modules provide for this type. */
    protected static <T> T inject(Class<T> type) {
        return GlobalContext.get().getKoin().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    /**
     * Runs the main looper while background work (Rx schedulers, HTTP) goes on, until the condition holds;
     * false after about the given real milliseconds.
     */
    protected static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The user allows the storage permission (in the system dialog, or beforehand). */
    protected static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the main looper for the given milliseconds of virtual time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
