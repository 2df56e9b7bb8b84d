// Stand-in for the firmware host: /firmwareDetails/{dev|prod}/firmwares.json on 127.0.0.1 and the
// firmware files it links (links point back at this host), each file made here from its version.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FirmwareHost {

    /** The versions one list (dev or prod) names; tests change them. */
    public static final class Channel {
        public volatile String g2 = "01.00.0030";
        public volatile String g3 = "02.00.0012";
        public volatile String uvc = "04.00.0005";
        public volatile String g3Remote = "01.02";
        public volatile String uvcRemote = "01.02";
    }

    private static final String MAGIC = "MFFW ";
    private static final int IMAGE_SIZE = 4096;
    private static final Pattern FILE = Pattern.compile("/files/(AppMK|Gen3Fan|BleRemote|UVC_MF_Remote)_([0-9.]+)\\.bin");

    private final Map<String, Channel> channels = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    public FirmwareHost() throws IOException {
        channels.put("dev", new Channel());
        channels.put("prod", new Channel());
        executor = Executors.newCachedThreadPool(FanServer::daemon);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** What the firmware.host.url setting is set to: "http://127.0.0.1:PORT". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** "dev" or "prod". */
    public Channel channel(String name) {
        return channels.get(name);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A firmware file of this version: a header line naming it, then filler bytes. */
    public static byte[] image(String version) {
        byte[] head = (MAGIC + version + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[IMAGE_SIZE];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        System.arraycopy(head, 0, image, 0, head.length);
        return image;
    }

    /** The version an image names, or null for bytes that are no such image. */
    public static String versionOf(byte[] image) {
        String s = new String(image, 0, Math.min(image.length, 64), StandardCharsets.US_ASCII);
        int end = s.indexOf('\n');
        if (!s.startsWith(MAGIC) || end < 0) {
            return null;
        }
        return s.substring(MAGIC.length(), end);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m = FILE.matcher(path);
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/firmwareDetails/dev/firmwares.json") || path.equals("/firmwareDetails/prod/firmwares.json")) {
                Channel c = channels.get(path.split("/")[2]);
                send(ex, 200, "application/json", list(c).toString().getBytes(StandardCharsets.UTF_8));
            } else if (m.matches()) {
                send(ex, 200, "application/octet-stream", image(m.group(2)));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject list(Channel c) {
        JSONObject gen3fan = new JSONObject();
        FanServer.put(gen3fan, "version", c.g3);
        FanServer.put(gen3fan, "link", link("Gen3Fan", c.g3));
        FanServer.put(gen3fan, "remotes", new JSONArray(Arrays.asList(remote("02.01", c.g3Remote, link("BleRemote", c.g3Remote)))));
        JSONObject uvcfan = new JSONObject();
        FanServer.put(uvcfan, "version", c.uvc);
        FanServer.put(uvcfan, "remotes", new JSONArray(Arrays.asList(remote("05.01", c.uvcRemote, link("UVC_MF_Remote", c.uvcRemote)))));
        JSONObject o = new JSONObject();
        FanServer.put(o, "version", c.g2);
        FanServer.put(o, "link", link("AppMK", c.g2));
        FanServer.put(o, "gen3fan", gen3fan);
        FanServer.put(o, "uvcfan", uvcfan);
        return o;
    }

    private static JSONObject remote(String hardwareVersion, String firmwareVersion, String url) {
        JSONObject r = new JSONObject();
        FanServer.put(r, "hardwareVersion", hardwareVersion);
        FanServer.put(r, "firmwareVersion", firmwareVersion);
        FanServer.put(r, "url", url);
        return r;
    }

    private String link(String name, String version) {
        return getBaseUrl() + "/files/" + name + "_" + version + ".bin";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
