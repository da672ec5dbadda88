// Stand-in for the verification backend, a server that cannot be had here: see the class comment.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the verification backend, which can't be had here: an HTTP server on this machine
 * that serves the library's API (network/VeriffAPI) from sessions held in memory. It records what
 * the library sends (events, status changes, document choice, push token, uploaded snapshots) and
 * answers from each session's settings, which a test or a developer sets.
 */
public class StandInBackend extends Dispatcher {

    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final Pattern PATH = Pattern.compile("/v1/(mobile|verifications)/([^/]+)(?:/([^/?]*))?/?");

    /**
     * One verification session: its settings are what the backend answers, the rest is what it
     * was sent.
     */
    public static class Session {
        public final String token;
        public final String id = UUID.randomUUID().toString();
        public String state = "selfid";
        public String lang = "en";
        public String tosUrl;
        public String documentType;
        public String[] supportedDocumentTypes = {"PASSPORT", "ID_CARD", "DRIVERS_LICENSE", "RESIDENCE_PERMIT_CARD"};
        public boolean publicHoliday;
        public int waitingTime = 90;
        public String roomId = "room-" + UUID.randomUUID();
        /** Opening and closing times, UTC "HH:mm:ss", per day name ("monday" ... "sunday"). */
        public final Map<String, String[]> workingHours = new LinkedHashMap<>();

        public String status = "created";
        public String fcmToken;
        public String browserIdToken = UUID.randomUUID().toString();
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /** Uploaded snapshots: context to the snapshot's bytes. */
        public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
        /** HTTP codes to answer instead, by endpoint name ("" for the session itself), used once each. */
        public final Map<String, List<Integer>> failures = new HashMap<>();

        Session(String token) {
            this.token = token;
        }

        public void failNext(String endpoint, int code) {
            synchronized (failures) {
                if (!failures.containsKey(endpoint)) {
                    failures.put(endpoint, new ArrayList<Integer>());
                }
                failures.get(endpoint).add(code);
            }
        }

        Integer takeFailure(String endpoint) {
            synchronized (failures) {
                List<Integer> codes = failures.get(endpoint);
                return codes == null || codes.isEmpty() ? null : codes.remove(0);
            }
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
    private final MockWebServer server = new MockWebServer();

    public StandInBackend() {
        server.setDispatcher(this);
    }

    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public Session createSession(String token) {
        Session session = new Session(token);
        session.tosUrl = getBaseUrl() + "terms";
        sessions.put(token, session);
        return session;
    }

    public Session getSession(String token) {
        return sessions.get(token);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().equals("/terms")) {
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><h1>Terms of Service</h1></body></html>");
        }
        Matcher matcher = PATH.matcher(request.getPath());
        if (!matcher.matches()) {
            return new MockResponse().setResponseCode(404);
        }
        Session session = sessions.get(matcher.group(2));
        if (session == null) {
            return new MockResponse().setResponseCode(401);
        }
        String endpoint = matcher.group(3) == null ? "" : matcher.group(3);
        Integer failure = session.takeFailure(endpoint);
        if (failure != null) {
            return new MockResponse().setResponseCode(failure);
        }
        String method = request.getMethod();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        if (endpoint.isEmpty() && method.equals("GET")) {
            reply.add("verification", verification(session));
        } else if (endpoint.isEmpty() && method.equals("PATCH")) {
            session.status = body(request).getAsJsonObject("verification").get("status").getAsString();
        } else if (endpoint.equals("fcm-token")) {
            session.fcmToken = body(request).get("token").getAsString();
            return new MockResponse();
        } else if (endpoint.equals("event")) {
            session.events.add(body(request).getAsJsonArray("events").get(0).getAsJsonObject().get("name").getAsString());
            return new MockResponse();
        } else if (endpoint.equals("document")) {
            session.documentType = body(request).getAsJsonObject("document").get("type").getAsString();
            reply.add("verification", verification(session));
        } else if (endpoint.equals("deviceid-token")) {
            reply.addProperty("token", session.browserIdToken);
        } else if (endpoint.equals("waiting-time")) {
            JsonObject videoCall = new JsonObject();
            videoCall.addProperty("waitingTime", session.waitingTime);
            reply.add("videoCall", videoCall);
        } else if (endpoint.equals("token")) {
            reply.add("videoCall", videoCall(session));
        } else if (endpoint.equals("working-hours")) {
            JsonObject days = new JsonObject();
            for (Map.Entry<String, String[]> day : session.workingHours.entrySet()) {
                JsonObject hours = new JsonObject();
                hours.addProperty("start", day.getValue()[0]);
                hours.addProperty("end", day.getValue()[1]);
                days.add(day.getKey(), hours);
            }
            reply.add("workingHours", days);
        } else if (endpoint.equals("upload") && method.equals("POST")) {
            Map<String, byte[]> parts = multipart(request);
            session.uploads.put(new String(parts.get("context"), BYTES), parts.get("snapshot"));
            return new MockResponse();
        } else {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }

    private JsonObject verification(Session session) {
        JsonObject verification = new JsonObject();
        verification.addProperty("id", session.id);
        verification.addProperty("state", session.state);
        verification.addProperty("lang", session.lang);
        verification.addProperty("tosUrl", session.tosUrl);
        verification.addProperty("documentType", session.documentType);
        verification.addProperty("isPublicHoliday", session.publicHoliday);
        verification.add("supportedDocumentTypes", gson.toJsonTree(session.supportedDocumentTypes));
        return verification;
    }

    private JsonObject videoCall(Session session) {
        JsonObject videoCall = new JsonObject();
        videoCall.addProperty("roomId", session.roomId);
        videoCall.addProperty("token", UUID.randomUUID().toString());
        videoCall.addProperty("identity", "client-" + session.id);
        List<Map<String, String>> ice = new ArrayList<>();
        for (String url : new String[]{"stun:127.0.0.1:3478", "turn:127.0.0.1:3478"}) {
            Map<String, String> server = new LinkedHashMap<>();
            server.put("url", url);
            server.put("username", session.id);
            server.put("credential", session.token);
            ice.add(server);
        }
        videoCall.add("iceServers", gson.toJsonTree(ice));
        return videoCall;
    }

    private JsonObject body(RecordedRequest request) {
        return gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
    }

    /**
     * Reads a multipart/form-data body into its parts, by the name in each part's
     * Content-Disposition.
     */
    private static Map<String, byte[]> multipart(RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(request.getBody().readByteArray(), BYTES);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(name.group(1), content.getBytes(BYTES));
        }
        return parts;
    }

    /**
     * Serves one session on this machine until stopped: arguments are the port and the session
     * token (8080 and "local-session" when left out).
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        StandInBackend backend = new StandInBackend();
        String baseUrl = backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String token = args.length > 1 ? args[1] : "local-session";
        backend.createSession(token);
        System.out.println("Stand-in backend at " + baseUrl + " serving session " + token);
        new CountDownLatch(1).await();
    }
}
