/*
 * An HTTP server and a WebSocket server on the next port share the credentials, the phrase queue
 * and the token set. Phrases are handed out in order across all sessions and requests, so which
 * one hears which phrase depends on which ends a stretch first.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.sound.sampled.AudioSystem;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the cloud speech services (server: plain stand-in), on loopback only: Volcengine streaming
 * (WebSocket) and flash (HTTP), and Aliyun NLS (CreateToken over HTTP, the gateway over WebSocket), each speaking its
 * protocol as the mod's recognizers build and parse it. No speech model is to be had, so each stretch of voiced audio
 * (20 ms frames over an RMS threshold, ended by 300 ms of quiet or the end of the audio) is heard as the next phrase
 * it was started with; with none left it hears empty text.
 *
 * <p>Start: {@code java standin.SpeechService --port 8700 --say 僵尸 --say 骷髅和苦力怕@0.9 --api-key KEY
 * --aliyun-app-key APP --aliyun-key-id ID --aliyun-key-secret SECRET}. HTTP is on the port, WebSocket on the next.
 */
public final class SpeechService {
    private static final Gson GSON = new Gson();
    /**
     * At 16 kHz 16-bit mono, 640 bytes are 320 samples or 20 ms, and 15 quiet frames make 300 ms.
     */
    private static final int FRAME_BYTES = 640, QUIET_FRAMES = 15;
    private static final double RMS_THRESHOLD = 500;

    private final Deque<String> phrases;
    private final Map<String, String> credentials;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** All the audio bytes the streaming services have received. */
    public final AtomicLong audioBytes = new AtomicLong();
    private final HttpServer http;
    private final Sockets sockets;

    /** credentials: api-key, aliyun-app-key, aliyun-key-id, aliyun-key-secret. */
    public SpeechService(int port, List<String> phrases, Map<String, String> credentials) throws IOException {
        this.phrases = new ArrayDeque<>(phrases);
        this.credentials = credentials;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/api/v3/auc/bigmodel/recognize/flash", this::flash);
        http.createContext("/", this::createToken);
        sockets = new Sockets(new InetSocketAddress(loopback, port + 1));
        sockets.setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        int port = 8700;
        List<String> phrases = new ArrayList<>();
        Map<String, String> credentials = new ConcurrentHashMap<>();
        // Arguments are read in pairs; any other --name value goes into credentials under name,
        // and a trailing lone argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--say" -> phrases.add(args[i + 1]);
                default -> credentials.put(args[i].substring(2), args[i + 1]);
            }
        }
        new SpeechService(port, phrases, credentials).start();
        System.out.printf("[speech] listening; start the launcher with%n  -Dvoicesummon.volcengine.stream.url=ws://127.0.0.1:%2$d/api/v3/sauc/bigmodel"
            + " -Dvoicesummon.volcengine.flash.url=http://127.0.0.1:%1$d/api/v3/auc/bigmodel/recognize/flash"
            + " -Dvoicesummon.aliyun.token.url=http://127.0.0.1:%1$d/ -Dvoicesummon.aliyun.gateway.url=ws://127.0.0.1:%2$d/ws/v1%n", port, port + 1);
    }

    public void start() throws InterruptedException {
        http.start();
        sockets.start();
        synchronized (sockets) {
            while (!sockets.started) sockets.wait();
        }
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    private static void log(String line) { System.out.println("[speech] " + line); }

    /** The next phrase as {text, confidence}; empty text when none is left. */
    private synchronized String[] nextPhrase() {
        String phrase = phrases.poll();
        if (phrase == null) return new String[] {"", "0.95"};
        int at = phrase.lastIndexOf('@');
        return at < 0 ? new String[] {phrase, "0.95"} : new String[] {phrase.substring(0, at), phrase.substring(at + 1)};
    }

    /** Finds the stretches of voiced audio in a stream of 16 kHz 16-bit mono PCM; each one heard is the next phrase. */
    private final class Listener {
        private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
        private boolean voiced;
        private int quiet;

        List<String[]> hear(byte[] pcm) {
            List<String[]> heard = new ArrayList<>();
            partial.writeBytes(pcm);
            byte[] all = partial.toByteArray();
            int off = 0;
            for (; off + FRAME_BYTES <= all.length; off += FRAME_BYTES) {
                double sum = 0;
                for (int i = off; i < off + FRAME_BYTES; i += 2) {
                    // Little-endian: low byte unsigned, high byte shifted with its sign, so bytes
                    // 0x18, 0xFC give -1000.
                    double sample = (short) ((all[i] & 0xFF) | (all[i + 1] << 8));
                    sum += sample * sample;
                }
                // RMS over the frame's 320 samples; a frame of all ±1000 has RMS 1000 and counts
                // as voiced.
                if (Math.sqrt(sum / (FRAME_BYTES / 2)) > RMS_THRESHOLD) {
                    voiced = true;
                    quiet = 0;
                } else if (voiced && ++quiet >= QUIET_FRAMES) {
                    voiced = false;
                    heard.add(nextPhrase());
                }
            }
            partial.reset();
            // A tail shorter than a frame is kept for the next call, so chunk boundaries do not
            // change what is heard.
            partial.write(all, off, all.length - off);
            return heard;
        }

        /** The end of the audio ends a stretch still going. */
        List<String[]> end() {
            List<String[]> heard = new ArrayList<>();
            if (voiced) heard.add(nextPhrase());
            voiced = false;
            return heard;
        }
    }

    private static JsonObject result(String text, List<String[]> heard) {
        JsonObject result = new JsonObject();
        result.addProperty("text", text);
        JsonObject utterance = new JsonObject();
        utterance.addProperty("text", text);
        utterance.add("words", GSON.toJsonTree(heard.stream().map(p -> Map.of("text", p[0], "confidence", Float.parseFloat(p[1]))).toList()));
        result.add("utterances", GSON.toJsonTree(List.of(utterance)));
        JsonObject body = new JsonObject();
        body.add("result", result);
        return body;
    }

    private static void respond(HttpExchange exchange, int status, Map<String, String> headers, String body) throws IOException {
        headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Volcengine flash: one WAV a request; the text of every stretch in it. */
    private void flash(HttpExchange exchange) throws IOException {
        String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
        if (apiKey == null || !apiKey.equals(credentials.get("api-key"))) {
            log("flash: refused a wrong X-Api-Key");
            respond(exchange, 401, Map.of("X-Api-Status-Code", "45000001", "X-Api-Message", "invalid X-Api-Key"), "{}");
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] wav = Base64.getDecoder().decode(request.getAsJsonObject("audio").get("data").getAsString());
        byte[] pcm;
        try {
            pcm = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav)).readAllBytes();
        } catch (Exception e) {
            respond(exchange, 400, Map.of("X-Api-Status-Code", "45000151", "X-Api-Message", "invalid audio"), "{}");
            return;
        }
        Listener listener = new Listener();
        // The whole file is heard at once, each stretch taking the next phrase, and their texts
        // are joined without spaces.
        List<String[]> heard = new ArrayList<>(listener.hear(pcm));
        heard.addAll(listener.end());
        String text = String.join("", heard.stream().map(p -> p[0]).toList());
        log("flash: " + pcm.length + " bytes of audio, heard \"" + text + "\"");
        respond(exchange, 200, Map.of("X-Api-Status-Code", "20000000", "X-Api-Message", "OK", "X-Tt-Logid", UUID.randomUUID().toString()),
            GSON.toJson(result(text, heard)));
    }

    /** Aliyun CreateToken: the query must carry the HMAC-SHA1 signature of the other parameters under the secret. */
    private void createToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String signature = params.remove("Signature");
        StringBuilder canonical = new StringBuilder();
        params.forEach((k, v) -> canonical.append(canonical.length() > 0 ? "&" : "").append(percentEncode(k)).append('=').append(percentEncode(v)));
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((credentials.getOrDefault("aliyun-key-secret", "") + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(("POST&%2F&" + percentEncode(canonical.toString())).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"CreateToken".equals(params.get("Action"))
            || !params.getOrDefault("AccessKeyId", "").equals(credentials.get("aliyun-key-id")) || !expected.equals(signature)) {
            log("CreateToken: refused, signature does not match");
            respond(exchange, 400, Map.of("Content-Type", "application/json"),
                "{\"Code\":\"SignatureDoesNotMatch\",\"Message\":\"Specified signature is not matched with our calculation.\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens stay valid until the service stops; the ExpireTime sent back, 86400 s later, is
        // never enforced, unlike the real service, whose tokens expire.
        tokens.add(token);
        log("CreateToken: issued a token");
        respond(exchange, 200, Map.of("Content-Type", "application/json"),
            "{\"Token\":{\"Id\":\"" + token + "\",\"ExpireTime\":" + (System.currentTimeMillis() / 1000 + 86400) + "}}");
    }

    private static String percentEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A WebSocket session: which service, what it has heard. */
    private final class Session {
        final boolean aliyun;
        final Listener listener = new Listener();
        final StringBuilder text = new StringBuilder();
        int sequence;
        String taskId = "";

        Session(boolean aliyun) { this.aliyun = aliyun; }
    }

    private final class Sockets extends WebSocketServer {
        volatile boolean started;

        Sockets(InetSocketAddress address) { super(address); }

        /** Volcengine needs the right X-Api-Key; the Aliyun gateway a token this service issued. */
        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            String path = request.getResourceDescriptor();
            boolean allowed = path.startsWith("/ws/v1")
                ? path.contains("token=") && tokens.contains(path.substring(path.indexOf("token=") + 6))
                : request.getFieldValue("X-Api-Key").equals(credentials.get("api-key"));
            if (!allowed) {
                log("refused a connection to " + path.replaceAll("token=.*", "token=…"));
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "not authorized");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            boolean aliyun = handshake.getResourceDescriptor().startsWith("/ws/v1");
            conn.setAttachment(new Session(aliyun));
            log((aliyun ? "Aliyun" : "Volcengine streaming") + ": session opened");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            log("session closed");
        }

        /** Aliyun's events are JSON text frames. */
        @Override
        public void onMessage(WebSocket conn, String message) {
            Session session = conn.getAttachment();
            JsonObject header = JsonParser.parseString(message).getAsJsonObject().getAsJsonObject("header");
            switch (header.get("name").getAsString()) {
                case "StartTranscription" -> {
                    session.taskId = header.get("task_id").getAsString();
                    if (!header.get("appkey").getAsString().equals(credentials.get("aliyun-app-key"))) {
                        aliyunEvent(conn, session, "TaskFailed", 40000003, null);
                        conn.close();
                        return;
                    }
                    aliyunEvent(conn, session, "TranscriptionStarted", 20000000, null);
                }
                case "StopTranscription" -> {
                    heard(conn, session, session.listener.end());
                    aliyunEvent(conn, session, "TranscriptionCompleted", 20000000, null);
                    conn.close();
                }
                default -> log("Aliyun: ignored " + header.get("name"));
            }
        }

        /** Aliyun's audio is raw PCM; Volcengine's frames carry a 4-byte header and a 4-byte size. */
        @Override
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            Session session = conn.getAttachment();
            byte[] frame = new byte[bytes.remaining()];
            bytes.get(frame);
            if (session.aliyun) {
                audioBytes.addAndGet(frame.length);
                heard(conn, session, session.listener.hear(frame));
                return;
            }
            int type = (frame[1] >> 4) & 0x0F, flags = frame[1] & 0x0F;
            // Bytes 4 to 7 hold the payload size big-endian and the payload starts at byte 8; in
            // the low nibble of byte 1, bit 0b0010 marks the last audio packet.
            int size = ByteBuffer.wrap(frame, 4, 4).getInt();
            byte[] payload = new byte[size];
            System.arraycopy(frame, 8, payload, 0, size);
            if (type == 0b0001) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) {
                    // The request is only checked to be gzip JSON holding a request object; its
                    // settings are not used.
                    JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("request");
                } catch (Exception e) {
                    conn.close(CloseFrame.POLICY_VALIDATION, "bad full client request");
                    return;
                }
                log("Volcengine streaming: full client request");
            } else if (type == 0b0010) {
                audioBytes.addAndGet(size);
                heard(conn, session, session.listener.hear(payload));
                if ((flags & 0b0010) != 0) {
                    heard(conn, session, session.listener.end());
                    log("Volcengine streaming: last packet, ending the session");
                    conn.close();
                }
            }
        }

        private void heard(WebSocket conn, Session session, List<String[]> heard) {
            for (String[] phrase : heard) {
                log("heard \"" + phrase[0] + "\" (confidence " + phrase[1] + ") after " + audioBytes.get() + " bytes of audio");
                // A phrase heard after the connection closed is still logged and taken from the
                // queue, but not sent.
                if (!conn.isOpen()) continue;
                if (session.aliyun) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("index", ++session.sequence);
                    payload.addProperty("result", phrase[0]);
                    payload.addProperty("confidence", Float.parseFloat(phrase[1]));
                    aliyunEvent(conn, session, "SentenceEnd", 20000000, payload);
                    continue;
                }
                session.text.append(phrase[0]);
                // Each response carries all text heard so far in the session, but an empty phrase
                // sends empty text.
                String text = phrase[0].isEmpty() ? "" : session.text.toString();
                byte[] json = gzip(GSON.toJson(result(text, List.<String[]>of(phrase))).getBytes(StandardCharsets.UTF_8));
                ByteBuffer response = ByteBuffer.allocate(12 + json.length);
                response.put(new byte[] {0x11, (byte) 0x91, 0x11, 0x00}).putInt(++session.sequence).putInt(json.length).put(json);
                conn.send(response.flip());
            }
        }

        private void aliyunEvent(WebSocket conn, Session session, String name, int status, JsonObject payload) {
            JsonObject header = new JsonObject();
            header.addProperty("namespace", "SpeechTranscriber");
            header.addProperty("name", name);
            header.addProperty("status", status);
            header.addProperty("message_id", UUID.randomUUID().toString().replace("-", ""));
            header.addProperty("task_id", session.taskId);
            JsonObject event = new JsonObject();
            event.add("header", header);
            if (payload != null) event.add("payload", payload);
            conn.send(GSON.toJson(event));
        }

        @Override
        public void onError(WebSocket conn, Exception ex) { log("error: " + ex); }

        @Override
        public void onStart() {
            synchronized (this) {
                started = true;
                notifyAll();
            }
        }
    }
}
