// Stand-in for the data server behind https://data.example/location.json.zip, which cannot be had
// here. It serves, over HTTPS on 127.0.0.1 port 443, a zip holding one location.json entry made from
// the JSON file it is given, read anew for each request; other paths, or no file, answer 404. Its
// key pair is made by prepare-build.sh; the app reaches it through the hosts file and the trust store
// that pom.xml hands to the JVM.
// Start: java -Ddataserver.keyStore=target/data-server.p12 -Ddataserver.storePassword=dataserver \
//            -cp target/classes dataserver.DataServer LOCATION_JSON
package dataserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DataServer {
    private DataServer() {
    }

    public static HttpsServer start(Path locationJson) throws Exception {
        char[] password = System.getProperty("dataserver.storePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("dataserver.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/location.json.zip") && Files.exists(locationJson)
                    ? zip(Files.readAllBytes(locationJson)) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static byte[] zip(byte[] json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("location.json"));
            zip.write(json);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Serving " + args[0] + " at https://data.example/location.json.zip");
    }
}
