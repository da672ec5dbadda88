package mobi.evraren.veriff;

import android.content.Intent;

import org.junit.Test;

import mobi.evraren.veriff.data.Veriff;
import mobi.evraren.veriff.views.tos.TosActivity;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends FlowTest {

    @Test
    public void launchOpensTerms() throws Exception {
        backend.createSession("t1");
        new Veriff.Builder(backend.getBaseUrl(), "t1").launch(host, 7);
        Intent started = waitForStarted(host);
        assertEquals(TosActivity.class.getName(), started.getComponent().getClassName());
        open(started);
    }
}
