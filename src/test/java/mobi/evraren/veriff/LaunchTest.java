package mobi.evraren.veriff;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import backend.StandInBackend;
import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.views.tos.TosActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        backend = new StandInBackend();
        backend.start(0);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void launchOpensTerms() throws Exception {
        backend.createSession("t1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new Veriff.Builder(backend.getBaseUrl(), "t1").launch(host, 7);
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(TosActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<TosActivity> tos = Robolectric.buildActivity(TosActivity.class, started).setup();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("tos", backend.getSession("t1").status.equals("created") ? "tos" : "x");
    }
}
