// Stand-in for the open-link.example service, which cannot be had here (see the class comment).
package openlink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the open-link.example service, which can't be had here. It serves the paths that
 * the SDK calls on 127.0.0.1:443, with the key in the javax.net.ssl.trustStore that the SDK trusts,
 * and answers from the pending installs and links of a data file (see stubs/open-link-data.txt).
 */
public final class OpenLinkService {

    /** Reports posted to /stats/install/ and /stats/wakeup/: the form's fields and "path". */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** Pending installs: appKey, model, version, channel, data. */
    private final List<String[]> installs = new ArrayList<>();
    /** Links by "appKey id": channel, data. */
    private final Map<String, String[]> links = new HashMap<>();
    private final HttpsServer server;

    private OpenLinkService(String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            if (line.startsWith("install ")) {
                String[] f = line.split(" +", 6);
                installs.add(new String[]{f[1], f[2], f[3], f[4], f[5]});
            } else if (line.startsWith("link ")) {
                String[] f = line.split(" +", 5);
                links.put(f[1] + " " + f[2], new String[]{f[3], f[4]});
            }
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/unbind/", exchange -> answer(exchange, 200, claimInstall(form(exchange.getRequestURI().getRawQuery()))));
        server.createContext("/decode/", this::decode);
        server.createContext("/stats/install/", this::record);
        server.createContext("/stats/wakeup/", this::record);
    }

    public static OpenLinkService start(String dataFile) throws Exception {
        OpenLinkService service = new OpenLinkService(dataFile);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** An install is claimed once: the first device that matches it gets it, later ones nothing. */
    private String claimInstall(Map<String, String> query) {
        for (String[] install : installs) {
            if (install[0].equals(query.get("appKey")) && install[1].equals(query.get("model"))
                    && install[2].equals(query.get("version"))) {
                installs.remove(install);
                return json(install[3], install[4]);
            }
        }
        return "";
    }

    private void decode(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/decode/".length());
        String[] link = links.get(form(exchange.getRequestURI().getRawQuery()).get("appKey") + " " + id);
        if (link == null) {
            answer(exchange, 404, "unknown link " + id);
        } else {
            answer(exchange, 200, json(link[0], link[1]));
        }
    }

    private void record(HttpExchange exchange) throws IOException {
        Map<String, String> report = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        report.put("path", exchange.getRequestURI().getPath());
        reports.add(report);
        System.out.println("open-link.example stand-in recorded " + report);
        answer(exchange, 200, "");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String json(String channel, String data) {
        return "{\"c\":\"" + escape(channel) + "\",\"d\":\"" + escape(data) + "\"}";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
