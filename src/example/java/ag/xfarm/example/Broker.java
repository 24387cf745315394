package ag.xfarm.example;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A real MQTT broker for the telemetry SDK, which always connects over TLS: Debian's mosquitto
 * with a TLS listener on localhost, on the port of the system property broker.port (18883 if
 * unset), and a self-signed certificate made at start (certificate()), which this JVM is set to
 * trust. For the Gino SDK's units (MqttDiscoverer's tcp://mqtt-broker.example:1883, which the
 * build's hosts file points at this machine) it also has a plain listener on 127.0.0.1:1883. It
 * stops with the JVM.
 */
public final class Broker {
    public static final String HOST = "localhost";
    public static final int PORT = Integer.getInteger("broker.port", 18883);
    public static final int UNITS_PORT = 1883;
    private static Process process;
    private static Path certificate;

    private Broker() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (process != null) {
            return;
        }
        Path dir = certificate();
        Files.writeString(dir.resolve("mosquitto.conf"), "user root\nlistener " + UNITS_PORT + " 127.0.0.1\nlistener " + PORT + " " + HOST
                + "\ncertfile " + dir.resolve("cert.pem") + "\nkeyfile " + dir.resolve("key.pem") + "\nallow_anonymous true\n");
        process = new ProcessBuilder("mosquitto", "-c", "mosquitto.conf").directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket(HOST, PORT); Socket units = new Socket("127.0.0.1", UNITS_PORT)) {
                return;
            } catch (IOException notYet) {
                if (i == 100 || !process.isAlive()) {
                    throw new IOException("mosquitto did not start: " + Files.readString(dir.resolve("mosquitto.log")), notYet);
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * The folder of the self-signed certificate (cert.pem, key.pem) of this machine's TLS stand-ins:
     * this broker and the vendor's server at the names the build's hosts file points here. Made on
     * the first call, and this JVM is set to trust it.
     */
    public static synchronized Path certificate() throws IOException, InterruptedException {
        if (certificate == null) {
            Path dir = Files.createTempDirectory("certificate");
            run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=" + HOST,
                    "-addext", "subjectAltName=DNS:" + HOST + ",DNS:server-api.vendor.example,DNS:api.vendor.example",
                    "-keyout", "key.pem", "-out", "cert.pem");
            run(dir, System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "broker",
                    "-file", "cert.pem", "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            certificate = dir;
        }
        return certificate;
    }

    private static void run(Path dir, String... command) throws IOException, InterruptedException {
        Process step = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(new File(dir.toFile(), "setup.log")).start();
        if (step.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + Files.readString(dir.resolve("setup.log")));
        }
    }

    /** A client of this broker, as another party on the platform. */
    public static MqttClient client(String clientId) throws MqttException {
        MqttClient client = new MqttClient("ssl://" + HOST + ":" + PORT, clientId, new MemoryPersistence());
        client.connect();
        return client;
    }

    /** The messages published on topic from now on, as text. */
    public static BlockingQueue<String> subscribe(MqttClient client, String topic) throws MqttException {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        client.subscribe(topic, (t, message) -> messages.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        return messages;
    }
}
