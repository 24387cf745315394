// Stand-in for the vendor's server (a remote service, not part of this project), at the addresses
// that the Gino SDK's Defs names: https://server-api.vendor.example/api/v1 on port 443, which the
// hosts file that the build sets (jdk.net.hosts.file) points at this machine, with the certificate
// that the JVM is set to trust (ag.xfarm.example.Broker.certificate()). It serves each
// unit's configuration JSON (GET /api/v1/units/<serial>/configuration; 404 for a unit it does not
// know) from what the test or the example puts into it, and takes uploads (POST /api/v1/data)
// with the Basic credentials that Defs gives (401 otherwise), refusing one for an object that is
// none of its units or a property that is not in that unit's configuration (404). It keeps what
// it was asked and what it took. Built with the tests and the example only.
package com.example.vendorserver;

import ag.xfarm.example.Broker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VendorServer {
    private static final String UNITS = "/api/v1/units/", CONFIGURATION = "/configuration", DATA = "/api/v1/data";
    private static final String CREDENTIALS = "Basic " + Base64.getEncoder()
            .encodeToString("YOUR_USERNAME:YOUR_PASSWORD".getBytes(StandardCharsets.UTF_8));
    private static VendorServer running;

    /** One configuration request: the unit asked for, and its Authorization header (null if none). */
    public record ConfigurationRequest(String serial, String authorization) {
    }

    private final Map<String, String> configurations = new ConcurrentHashMap<>();
    public final List<ConfigurationRequest> configurationRequests = new CopyOnWriteArrayList<>();
    /** The uploads taken, as their JSON bodies. */
    public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    private VendorServer() {
    }

    /** The server of this JVM, started on the first call. */
    public static synchronized VendorServer start() throws IOException, InterruptedException, GeneralSecurityException {
        if (running == null) {
            VendorServer vendor = new VendorServer();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls(Broker.certificate())));
            server.createContext(UNITS, vendor::configuration);
            server.createContext(DATA, vendor::upload);
            server.start();
            running = vendor;
        }
        return running;
    }

    /** TLS with the certificate in that folder and its key (key.pem, PKCS #8). */
    private static SSLContext tls(Path folder) throws IOException, GeneralSecurityException {
        String key = Files.readString(folder.resolve("key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        Certificate certificate;
        try (InputStream in = Files.newInputStream(folder.resolve("cert.pem"))) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))),
                "changeit".toCharArray(), new Certificate[]{certificate});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    public void putConfiguration(String serial, String json) {
        configurations.put(serial, json);
    }

    public void removeUnit(String serial) {
        configurations.remove(serial);
    }

    private void configuration(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String serial = path.endsWith(CONFIGURATION) ? path.substring(UNITS.length(), path.length() - CONFIGURATION.length()) : "";
        configurationRequests.add(new ConfigurationRequest(serial, exchange.getRequestHeaders().getFirst("Authorization")));
        String json = "GET".equals(exchange.getRequestMethod()) ? configurations.get(serial) : null;
        answer(exchange, json == null ? 404 : 200, json == null ? "" : json);
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "");
            return;
        }
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String json = configurations.get(body.getString("objectId"));
            JSONArray properties = json == null ? new JSONArray() : new JSONObject(json).getJSONArray("objectProperties");
            for (int i = 0; i < properties.length(); i++) {
                if (properties.getJSONObject(i).getString("propertyName").equals(body.getString("property"))) {
                    uploads.add(body);
                    answer(exchange, 200, "");
                    return;
                }
            }
            answer(exchange, 404, "");
        } catch (JSONException e) {
            answer(exchange, 400, "");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
