// Stand-in for the external scheduler's one-time trigger service (not available), which
// action/SchedulerClient posts to at scheduler.oneTimeTrigger.url. JDK only.
package stubs.scheduler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Accepts a form POST on any path with "action-url", "scheduled-time" (MM/dd/yyyy'T'HH:mm:ss,
 * local time) and further values. At the scheduled time (at once if it has passed) it POSTs the
 * further values, form-encoded, to action-url, passing on the execution id header.
 * Start: {@code java -cp target/classes stubs.scheduler.SchedulerStub 8099}, then set
 * scheduler.oneTimeTrigger.url to http://localhost:8099/.
 */
public final class SchedulerStub {

    static final String PARAM_ACTION_URL = "action-url";
    static final String PARAM_SCHEDULED_TIME = "scheduled-time";
    /** The header SchedulerClient sends: the name of Constants.CONTEXT_EXECUTION_ID. */
    static final String HEADER_EXECUTION_ID = "action.context.executionId";

    private final HttpServer server;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private SchedulerStub(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        SchedulerStub stub = start(Integer.parseInt(args[0]));
        System.out.println("scheduler stub listening on port " + stub.getPort());
    }

    /**
     * Starts listening on port (0 picks a free port).
     */
    public static SchedulerStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SchedulerStub stub = new SchedulerStub(server);
        server.createContext("/", stub::schedule);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops listening and drops the triggers not yet sent.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void schedule(HttpExchange exchange) throws IOException {
        List<Map.Entry<String, String>> values = parseForm(exchange.getRequestBody());
        String actionURL = null;
        String scheduledTime = null;
        for (Map.Entry<String, String> entry : new ArrayList<>(values)) {
            if (entry.getKey().equals(PARAM_ACTION_URL)) {
                actionURL = entry.getValue();
                values.remove(entry);
            } else if (entry.getKey().equals(PARAM_SCHEDULED_TIME)) {
                scheduledTime = entry.getValue();
                values.remove(entry);
            }
        }
        Date time;
        try {
            time = new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss").parse(String.valueOf(scheduledTime));
        } catch (ParseException e) {
            respond(exchange, 400, "scheduled-time missing or not MM/dd/yyyy'T'HH:mm:ss");
            return;
        }
        if (actionURL == null) {
            respond(exchange, 400, "action-url missing");
            return;
        }
        String executionId = exchange.getRequestHeaders().getFirst(HEADER_EXECUTION_ID);
        String url = actionURL;
        long delay = Math.max(0, time.getTime() - System.currentTimeMillis());
        executor.schedule(() -> trigger(url, executionId, values), delay, TimeUnit.MILLISECONDS);
        System.out.println("scheduled " + url + " in " + delay + " ms");
        respond(exchange, 200, "scheduled");
    }

    private static void trigger(String actionURL, String executionId, List<Map.Entry<String, String>> values) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : values) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(actionURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (executionId != null) {
                connection.setRequestProperty(HEADER_EXECUTION_ID, executionId);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("triggered " + actionURL + ", status=" + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            System.out.println("trigger failed, url=" + actionURL + ", error=" + e);
        }
    }

    private static List<Map.Entry<String, String>> parseForm(InputStream body) throws IOException {
        List<Map.Entry<String, String>> values = new ArrayList<>();
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.add(new SimpleEntry<>(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)));
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
