// Stand-in for the servers the app talks to, all on this machine: the server-list and feedback hosts of the https
// URLs (stubs/hosts points both at 127.0.0.1; port 443, certificate from the keystore the build makes with keytool),
// and the VPN servers of the list (TCP port 1194 on each "ip"), which assign a tunnel address and echo every packet.
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    public static Path list = Path.of("stubs/servers.json");
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    private static final AtomicInteger clients = new AtomicInteger(1);
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/api.php", exchange -> {
            byte[] body = "{\"status\":1}".getBytes();
            int code = 200;
            if (exchange.getRequestMethod().equals("POST")) {
                for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
                    if (pair.startsWith("msg=")) messages.add(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8));
                }
            } else if (Files.exists(list)) {
                body = Files.readAllBytes(list);
            } else {
                code = 404;
            }
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        Matcher ip = Pattern.compile("\"ip\"\\s*:\\s*\"([^\"]+)\"").matcher(Files.readString(Path.of("stubs/servers.json")));
        while (ip.find()) {
            ServerSocket vpn = new ServerSocket(1194, 50, InetAddress.getByName(ip.group(1)));
            daemon(() -> {
                while (true) {
                    Socket client = vpn.accept();
                    daemon(() -> tunnel(client));
                }
            });
        }
    }

    private static void tunnel(Socket client) throws Exception {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            byte[] packet = ("10.8.0." + (1 + clients.incrementAndGet() % 250)).getBytes();
            in.readFully(new byte[in.readUnsignedShort()]);
            while (true) {
                out.writeShort(packet.length);
                out.write(packet);
                out.flush();
                packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
            }
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
