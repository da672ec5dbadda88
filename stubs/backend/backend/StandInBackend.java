// Stand-in for the verification backend, a server that cannot be had here: see the class comment.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the verification backend, which can't be had here: a plain HTTP server on
 * 127.0.0.1 that serves the paths of the library's API (network/VeriffAPI) from sessions held in
 * memory. Each session is set up when the backend starts; what the library sends (events, status
 * changes, document choice, push token, uploaded photos) changes its state, and every reply is
 * made from that state. One line is printed per request and per state change.
 */
public class StandInBackend implements HttpHandler {

    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final Pattern PATH = Pattern.compile("/v1/(mobile|verifications)/([^/]+)(?:/([^/?]*))?/?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final List<String> DOCUMENT_TYPES = Arrays.asList("PASSPORT", "ID_CARD", "DRIVERS_LICENSE", "RESIDENCE_PERMIT_CARD");

    /**
     * One verification session: its settings, then what the library sent.
     */
    public static class Session {
        public final String token;
        public final String id = UUID.randomUUID().toString();
        public final List<String> supportedDocumentTypes;
        /** Whether a video interview follows the submitted photos. */
        public final boolean interview;
        public final int waitingTime;
        public final String roomId = "room-" + id;
        public final String tosUrl;

        public volatile String documentType;
        public volatile String status = "created";
        public volatile String fcmToken;
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /** Uploaded photos: context to the photo's bytes. */
        public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

        Session(String token, List<String> supportedDocumentTypes, String documentType, boolean interview, int waitingTime, String tosUrl) {
            this.token = token;
            this.supportedDocumentTypes = supportedDocumentTypes;
            this.documentType = documentType;
            this.interview = interview;
            this.waitingTime = waitingTime;
            this.tosUrl = tosUrl;
        }

        /** Photos until submitted; then the interview, or done when none follows. */
        public String state() {
            if (!"submitted".equals(status)) {
                return "selfid";
            }
            return interview ? "video_call" : "done";
        }

        /**
         * The photo contexts a submission needs: portrait with the document, portrait, the
         * document's front and, for all but a passport, its back. None without a document.
         */
        List<String> expectedPhotos() {
            if (documentType == null) {
                return null;
            }
            List<String> photos = new ArrayList<>(Arrays.asList("document-and-face-pre", "face-pre", "document-front-pre"));
            if (!documentType.equals("PASSPORT")) {
                photos.add("document-back-pre");
            }
            return photos;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
    /** Opening and closing times, UTC "HH:mm:ss", per day name ("monday" ... "sunday"); other days are closed. */
    public final Map<String, String[]> workingHours = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    private HttpServer server;
    private ExecutorService executor;

    public StandInBackend() {
        for (String day : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday"}) {
            workingHours.put(day, new String[]{"08:00:00", "18:00:00"});
        }
    }

    /** Listens on 127.0.0.1 at the port (0 for any free one); returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A session for all document types, chosen in the app, with no interview and 90 s waiting. */
    public Session createSession(String token) {
        return createSession(token, DOCUMENT_TYPES, null, false, 90);
    }

    /**
     * A session with its settings: the document types offered, a fixed document type (or null for
     * the app's choice), whether an interview follows, and the waiting time in seconds.
     */
    public Session createSession(String token, List<String> supportedDocumentTypes, String documentType, boolean interview, int waitingTime) {
        Session session = new Session(token, supportedDocumentTypes, documentType, interview, waitingTime, getBaseUrl() + "terms");
        sessions.put(token, session);
        System.out.println("session " + token + ": " + supportedDocumentTypes + ", document " + documentType
                + (interview ? ", interview" : "") + ", waiting " + waitingTime + " s");
        return session;
    }

    private static void changed(Session session, String change) {
        System.out.println("  session " + session.token + ": " + change);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int code = 200;
        String reply = null;
        try {
            if (path.equals("/terms")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                reply = "<html><body><h1>Terms of Service</h1><p>Photos of you and your document are checked to verify who you are.</p></body></html>";
                return;
            }
            Matcher matcher = PATH.matcher(path);
            if (!matcher.matches()) {
                code = 404;
                return;
            }
            Session session = sessions.get(matcher.group(2));
            if (session == null) {
                code = 401;
                return;
            }
            JsonObject answer = answer(session, method, matcher.group(3) == null ? "" : matcher.group(3), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (answer == null) {
                code = 404;
            } else {
                code = answer.get("status").getAsString().equals("success") ? 200 : 400;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                reply = answer.toString();
            }
        } finally {
            System.out.println(method + " " + path + " -> " + code);
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /** The reply to a session's endpoint ("" for the session itself), or null for none there. */
    private JsonObject answer(Session session, String method, String endpoint, String contentType, byte[] body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        if (endpoint.isEmpty() && method.equals("GET")) {
            reply.add("verification", verification(session));
        } else if (endpoint.isEmpty() && method.equals("PATCH")) {
            String status = json(body).getAsJsonObject("verification").get("status").getAsString();
            if (status.equals("submitted") && (session.expectedPhotos() == null || !session.uploads.keySet().containsAll(session.expectedPhotos()))) {
                changed(session, "submission refused: photos " + session.uploads.keySet() + " of " + session.expectedPhotos());
                reply.addProperty("status", "failure");
                return reply;
            }
            // A submission stays: a later start (the terms accepted again) doesn't undo it.
            if (!session.status.equals("submitted")) {
                session.status = status;
            }
            changed(session, "status " + session.status + ", state " + session.state());
        } else if (endpoint.equals("fcm-token") && method.equals("POST")) {
            session.fcmToken = json(body).get("token").getAsString();
            changed(session, "push token " + session.fcmToken);
        } else if (endpoint.equals("event") && method.equals("POST")) {
            String event = json(body).getAsJsonArray("events").get(0).getAsJsonObject().get("name").getAsString();
            session.events.add(event);
            changed(session, "event " + event);
        } else if (endpoint.equals("document") && method.equals("PATCH")) {
            session.documentType = json(body).getAsJsonObject("document").get("type").getAsString();
            changed(session, "document " + session.documentType);
            reply.add("verification", verification(session));
        } else if (endpoint.equals("upload") && method.equals("POST")) {
            Map<String, byte[]> parts = multipart(contentType, body);
            String context = new String(parts.get("context"), BYTES);
            session.uploads.put(context, parts.get("snapshot"));
            changed(session, "photo " + context + " (" + parts.get("snapshot").length + " bytes)");
        } else if (endpoint.equals("deviceid-token") && method.equals("GET")) {
            reply.addProperty("token", UUID.randomUUID().toString());
        } else if (endpoint.equals("waiting-time") && method.equals("GET")) {
            JsonObject videoCall = new JsonObject();
            videoCall.addProperty("waitingTime", session.waitingTime);
            reply.add("videoCall", videoCall);
        } else if (endpoint.equals("token") && method.equals("GET")) {
            reply.add("videoCall", videoCall(session));
        } else if (endpoint.equals("working-hours") && method.equals("GET")) {
            JsonObject days = new JsonObject();
            synchronized (workingHours) {
                for (Map.Entry<String, String[]> day : workingHours.entrySet()) {
                    JsonObject hours = new JsonObject();
                    hours.addProperty("start", day.getValue()[0]);
                    hours.addProperty("end", day.getValue()[1]);
                    days.add(day.getKey(), hours);
                }
            }
            reply.add("workingHours", days);
        } else {
            return null;
        }
        return reply;
    }

    private JsonObject verification(Session session) {
        JsonObject verification = new JsonObject();
        verification.addProperty("id", session.id);
        verification.addProperty("state", session.state());
        verification.addProperty("lang", "en");
        verification.addProperty("tosUrl", session.tosUrl);
        verification.addProperty("documentType", session.documentType);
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

    private JsonObject json(byte[] body) {
        return gson.fromJson(new String(body, Charset.forName("UTF-8")), JsonObject.class);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads a multipart/form-data body into its parts, by the name in each part's
     * Content-Disposition.
     */
    private static Map<String, byte[]> multipart(String contentType, byte[] bytes) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(bytes, BYTES);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(name.group(1), content.getBytes(BYTES));
        }
        return parts;
    }

    /**
     * Serves until stopped. Arguments: the port (0 for any free one), then each session's token
     * followed by its settings, any of: types=PASSPORT,ID_CARD,... document=TYPE interview=true
     * waiting=SECONDS.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: StandInBackend PORT TOKEN [types=A,B] [document=TYPE] [interview=true] [waiting=SECONDS] [TOKEN ...]");
            return;
        }
        StandInBackend backend = new StandInBackend();
        System.out.println("Stand-in backend at " + backend.start(Integer.parseInt(args[0])));
        for (int i = 1; i < args.length; i++) {
            Map<String, String> settings = new HashMap<>();
            String token = args[i];
            while (i + 1 < args.length && args[i + 1].contains("=")) {
                String[] setting = args[++i].split("=", 2);
                settings.put(setting[0], setting[1]);
            }
            backend.createSession(token,
                    settings.containsKey("types") ? Arrays.asList(settings.get("types").split(",")) : DOCUMENT_TYPES,
                    settings.get("document"), Boolean.parseBoolean(settings.get("interview")),
                    settings.containsKey("waiting") ? Integer.parseInt(settings.get("waiting")) : 90);
        }
    }
}
