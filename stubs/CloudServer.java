// Stand-in for the cloud upload server, which can't be had here. It answers GarneZa's
// POST /UPLOAD_BRANCH_DATA_TO_CLOUD/dbdataupload.php over HTTPS with the key store stubs/cloud.p12
// (password garneza), applies the posted query to the cloud copy of the branch database, a MariaDB
// database on this machine, through the mariadb client, and replies [{"data":"200","messege":...}],
// or data "500" with the client's error as messege.
// Start from the project root: java stubs/CloudServer.java <port> <cloud database> <user> <password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    static String[] settings;

    public static void main(String[] args) throws Exception {
        settings = args;
        char[] password = "garneza".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/cloud.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/UPLOAD_BRANCH_DATA_TO_CLOUD/dbdataupload.php", CloudServer::Upload);
        server.start();
    }

    static void Upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Charset charset = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.ISO_8859_1;
        String query = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
            if (field.startsWith("query=")) {
                query = URLDecoder.decode(field.substring(6), charset);
            }
        }
        String data = "500";
        String messege;
        try {
            Process mariadb = new ProcessBuilder("mariadb", "--default-character-set=utf8mb4", "-u" + settings[2], "-p" + settings[3], settings[1]).redirectErrorStream(true).start();
            try (OutputStream in = mariadb.getOutputStream()) {
                in.write(query.getBytes(StandardCharsets.UTF_8));
            }
            messege = new String(mariadb.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (mariadb.waitFor() == 0) {
                data = "200";
                messege = "applied";
            }
        } catch (InterruptedException ex) {
            messege = String.valueOf(ex);
        }
        byte[] reply = ("[{\"data\":\"" + data + "\",\"messege\":\"" + messege.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\\s+", " ") + "\"}]").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
