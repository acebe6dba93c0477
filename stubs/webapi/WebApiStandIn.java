/*
 * Runs a loopback HTTP server that answers YouTube searches and Vimeo video lists from a catalogue
 * list its caller keeps. route() installs a JVM-wide https handler that sends the two API hosts to
 * the most recently routed instance, and the flag exists because the factory can be set only once
 * per JVM.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the two web APIs the app searches, which can't be reached here: the YouTube Data
 * API v3 search (q, relatedToVideoId, maxResults, pageToken) and Vimeo's GET /videos (query, page,
 * per_page). A small HTTP server on this machine searches the catalogue its caller gives and
 * answers in the JSON shapes the app parses. route() sends the app's https requests for those two
 * hosts to it; requests for any other https host fail, as they would on this closed network.
 */
public class WebApiStandIn {
    private static final String YOUTUBE_HOST = "www.googleapis.com";
    private static final String VIMEO_HOST = "api.vimeo.com";
    private static boolean sFactorySet;
    private static volatile WebApiStandIn sRouted;

    private final List<Entry> mCatalogue;
    private final HttpServer mServer;

    /** A video of the catalogue; an image of null gives a Vimeo entry without picture sizes. */
    public static class Entry {
        final boolean vimeo;
        final String id;
        final String title;
        final String description;
        final String image;

        public Entry(boolean vimeo, String id, String title, String description, String image) {
            this.vimeo = vimeo;
            this.id = id;
            this.title = title;
            this.description = description;
            this.image = image;
        }

        /**
         * Plain substring matching of every query word against title plus description, with no
         * ranking, unlike the real search services.
         */
        boolean matches(String query) {
            String text = (title + " " + description).toLowerCase(Locale.ROOT);
            for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }
    }

    public WebApiStandIn(List<Entry> catalogue) throws IOException {
        mCatalogue = catalogue;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> parameters = parameters(exchange);
                try {
                    reply(exchange, exchange.getHttpContext().getPath().equals("/videos")
                            ? vimeoVideos(parameters) : youtubeSearch(parameters));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        };
        mServer.createContext("/youtube/v3/search", handler);
        mServer.createContext("/videos", handler);
        mServer.start();
    }

    /** From now on the app's requests to the two API hosts reach this server. */
    public void route() {
        sRouted = this;
        synchronized (WebApiStandIn.class) {
            if (!sFactorySet) {
                URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                    @Override
                    public URLStreamHandler createURLStreamHandler(String protocol) {
                        return "https".equals(protocol) ? new Router() : null;
                    }
                });
                sFactorySet = true;
            }
        }
    }

    private static class Router extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            WebApiStandIn target = sRouted;
            if (!(YOUTUBE_HOST.equals(url.getHost()) || VIMEO_HOST.equals(url.getHost()))) {
                throw new UnknownHostException(url.getHost());
            }
            InetSocketAddress address = target.mServer.getAddress();
            return new URL("http", address.getHostString(), address.getPort(), url.getFile()).openConnection();
        }
    }

    private JSONObject youtubeSearch(Map<String, String> parameters) throws JSONException {
        String query = parameters.get("q");
        String relatedTo = parameters.get("relatedToVideoId");
        int max = parameters.containsKey("maxResults") ? Integer.parseInt(parameters.get("maxResults")) : 5;
        // A page token is the index of the page's first match.
        String token = parameters.get("pageToken");
        int start = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        int found = 0;
        JSONArray items = new JSONArray();
        for (Entry entry : mCatalogue) {
            if (entry.vimeo) {
                continue;
            }
            // With relatedToVideoId, every YouTube entry except the given one counts as related,
            // whatever its content, whereas the real API chooses related videos itself.
            if ((relatedTo != null ? !relatedTo.equals(entry.id) : entry.matches(query))
                    && found++ >= start && items.length() < max) {
                items.put(new JSONObject()
                        .put("id", new JSONObject().put("videoId", entry.id))
                        .put("snippet", new JSONObject()
                                .put("title", entry.title)
                                .put("description", entry.description)
                                .put("thumbnails", new JSONObject().put("high", new JSONObject().put("url", entry.image)))));
            }
        }
        JSONObject result = new JSONObject().put("items", items);
        return found > start + max ? result.put("nextPageToken", String.valueOf(start + max)) : result;
    }

    private JSONObject vimeoVideos(Map<String, String> parameters) throws JSONException {
        // A missing page or per_page makes parseInt throw here. The answer holds only data,
        // without Vimeo's total and paging fields.
        int page = Integer.parseInt(parameters.get("page"));
        int perPage = Integer.parseInt(parameters.get("per_page"));
        List<Entry> found = new ArrayList<>();
        for (Entry entry : mCatalogue) {
            if (entry.vimeo && entry.matches(parameters.get("query"))) {
                found.add(entry);
            }
        }
        JSONArray data = new JSONArray();
        for (Entry entry : found.subList(Math.min(found.size(), (page - 1) * perPage), Math.min(found.size(), page * perPage))) {
            JSONArray sizes = new JSONArray();
            if (entry.image != null) {
                sizes.put(new JSONObject().put("link", entry.image));
            }
            data.put(new JSONObject()
                    .put("uri", "/videos/" + entry.id)
                    .put("name", entry.title)
                    .put("description", entry.description)
                    .put("pictures", new JSONObject().put("sizes", sizes)));
        }
        return new JSONObject().put("data", data);
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
