package tech.galdelin.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class SdkUserIdTest {

    private final Backend backend = new Backend(TestSdk.KEY);

    public SdkUserIdTest() throws Exception {}

    @After
    public void stop() {
        backend.close();
    }

    @Test
    public void userIdBecomesKnownAndIsKeptInTheSdkFolder() throws Exception {
        TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), false);
        BlockingQueue<String> known = new ArrayBlockingQueue<>(1);
        // The real Block Store answers at once here, without Google Play services: a new id.
        Sdk.whenUserIdKnown(known::add);
        String id = known.poll(10, TimeUnit.SECONDS);

        assertNotNull(id);
        assertEquals(id, Sdk.userId());
        assertEquals(id, ConfigStore.readAll(new FileInputStream(new File(Sdk.filesDir(), Sdk.USER_ID_FILE))));
        assertFalse(Sdk.setUserIdRestore(false));
    }
}
