// Stand-in for the OpenWeatherMap current-weather server, which can't be reached here: a small HTTP
// server on a loopback port answering GET /data/2.5/weather?lat=..&lon=..&units=imperial with the
// condition id and °F temperature of the nearest station in stations.csv, in the server's JSON shape.
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
    public static final String PATH = "/data/2.5/weather";
    private final List<String[]> stations = new ArrayList<>();
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public WeatherServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("stations.csv"), StandardCharsets.UTF_8))) {
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    stations.add(line.split(","));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address to point the app's "weatherUrl" option at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double lat = Double.NaN;
        double lon = Double.NaN;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            // left NaN: answered below as a wrong latitude or longitude
        }
        // The query's appid and units are ignored here, so no key is needed and the temperature is
        // always °F. OpenWeatherMap answers 401 without a valid key and gives Kelvin unless units
        // is set.
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            answer(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] station : stations) {
            double distance = distance(lat, lon, Double.parseDouble(station[1]), Double.parseDouble(station[2]));
            if (distance < best) {
                best = distance;
                nearest = station;
            }
        }
        // The app asks for units=imperial: the station's temperature in °F as it stands.
        answer(exchange, 200, "{\"weather\":[{\"id\":" + nearest[4] + "}],\"main\":{\"temp\":" + nearest[3] + "}}");
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
