package mobi.evraren.veriff;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.StandInBackend;
import mobi.evraren.veriff.data.AuthenticationFlowStep;
import mobi.evraren.veriff.data.api.request.payload.DocumentRequestPayload;
import mobi.evraren.veriff.data.api.request.payload.StatusPayload;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.network.VeriffAPI;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host part of the tests: a stand-in backend per test, a host activity that launches the
 * flow, and a way to let the main looper run until the network answers. The flow's base URL is a
 * server in front of the backend that gives the replies the backend never gives, each once for
 * its path, and hands every other request on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlowTest {

    protected StandInBackend backend;
    protected final MockWebServer front = new MockWebServer();
    protected String baseUrl;
    protected Activity host;
    /**
     * Queued replies by request path, used first in, first out. The front server's dispatcher
     * reads them on its own threads, so every access holds this lock.
     */
    private final Map<String, List<MockResponse>> replies = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        // Retrofit delivers callbacks on the main looper only on Dalvik, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        backend = new StandInBackend();
        backend.start(0);
        final OkHttpClient client = new OkHttpClient();
        front.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (replies) {
                    // The path includes any query string and must match exactly, trailing slash
                    // included, e.g. "/v1/mobile/t1/".
                    List<MockResponse> queued = replies.get(request.getPath());
                    if (queued != null && !queued.isEmpty()) {
                        // Each queued reply is used once. The next request to the path reaches the
                        // backend again.
                        return queued.remove(0);
                    }
                }
                String type = request.getHeader("Content-Type");
                // OkHttp refuses a body on GET, so only other methods carry the recorded body,
                // with its content type if it had one.
                RequestBody body = request.getMethod().equals("GET") ? null
                        : RequestBody.create(type == null ? null : MediaType.parse(type), request.getBody().readByteArray());
                // The leading slash is dropped, so "/v1/mobile/t1/" is appended to the backend's
                // base URL as "v1/mobile/t1/".
                Request forward = new Request.Builder().url(backend.getBaseUrl() + request.getPath().substring(1))
                        .method(request.getMethod(), body).build();
                try (Response response = client.newCall(forward).execute()) {
                    // Only the status code and body are passed back; the backend's headers are
                    // not.
                    return new MockResponse().setResponseCode(response.code()).setBody(response.body().string());
                } catch (IOException e) {
                    // A backend that cannot be reached shows to the flow as a dropped connection,
                    // not as an HTTP status.
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
                }
            }
        });
        // Keeps only warnings from the front server's logger.
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        front.start();
        // The flow talks to the front server, so replies queued with replyNext reach it.
        baseUrl = front.url("/").toString();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopBackend() throws Exception {
        // The front server stops first, so no request is forwarded to a stopped backend.
        front.shutdown();
        backend.stop();
        // The library keeps its state in process-wide singletons; a new test is a new process.
        clearStatic(Singleton.class, "instance");
        clearStatic(VeriffAPI.class, "instance");
    }

    /**
     * Sets a private static field to null by name. A renamed field fails here with
     * NoSuchFieldException.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The next request to the path gets this reply instead of the backend's. */
    protected void replyNext(String path, MockResponse reply) {
        synchronized (replies) {
            if (!replies.containsKey(path)) {
                replies.put(path, new ArrayList<MockResponse>());
            }
            replies.get(path).add(reply);
        }
    }

    protected void failNext(String path, int code) {
        replyNext(path, new MockResponse().setResponseCode(code));
    }

    /** Leaves the session as a finished capture does: the document chosen, each photo uploaded, submitted. */
    protected void submit(String token, String documentType) throws IOException {
        // Talks to the backend directly, past the front server, so queued replies are neither used
        // nor consumed here.
        VeriffAPI.APIService api = VeriffAPI.createApiServiceClient(backend.getBaseUrl());
        api.documentSelect(token, new DocumentRequestPayload(documentType)).execute();
        // A copy, since the list from Arrays.asList cannot grow and the back side may be added.
        List<AuthenticationFlowStep> steps = new ArrayList<>(Arrays.asList(AuthenticationFlowStep.TAKE_PORTRAIT_WITH_DOCUMENT,
                AuthenticationFlowStep.TAKE_PORTRAIT, AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_FRONT_SIDE));
        // Only a passport has no back side to upload.
        if (!documentType.equals("PASSPORT")) {
            steps.add(AuthenticationFlowStep.TAKE_PHOTO_OF_DOCUMENT_BACK_SIDE);
        }
        VeriffAPI.APIUploadService upload = VeriffAPI.createAPIUploadServiceClient(backend.getBaseUrl());
        for (AuthenticationFlowStep step : steps) {
            // One upload per step, labelled with that step's photo context.
            upload.uploadFile(token,
                    RequestBody.create(MediaType.parse("text/plain"), step.getPhotoContext()),
                    RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).execute();
        }
        // Marked submitted only after every upload.
        api.changeStatus(token, new StatusPayload("submitted")).execute();
    }

    /** The object after a Java serialization round trip, as an intent extra or a stored copy makes it. */
    @SuppressWarnings("unchecked")
    protected static <T> T copied(T object) throws Exception {
        // Fails with NotSerializableException if anything reachable from the object cannot be
        // serialized.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(object);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A condition that already holds returns at once, without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // The pause lets network threads make progress. Idling then runs whatever they posted
            // to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call takes the intent off the recorded list, so a later wait sees only
                // activities started after this one.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0]);
        return started[0];
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        // The intent must name its component. setup() takes the activity through create, start and
        // resume.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
