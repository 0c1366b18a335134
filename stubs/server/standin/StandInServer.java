// Stands in for the remote servers the app calls (bloodcat.com, osu.ppy.sh, a.ppy.sh, b.ppy.sh,
// api.leancloud.cn): an HTTP proxy on 127.0.0.1 that the JVM's proxy settings point at, answering
// those hosts itself over http and (through CONNECT and a self-signed certificate) https.
package standin;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final String PASS = "standin";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static StandInServer running;

    private Routes routes;
    private SSLContext tls;
    private final int port;

    /** Starts the stand-in once per JVM, makes the JVM trust it and sends its http and https requests to it. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            running = new StandInServer();
        }
        return running;
    }

    private StandInServer() throws Exception {
        // A server started from another class loader (Robolectric's sandbox loads this class anew) serves the JVM.
        if (System.getProperty("standin.port") != null) {
            port = Integer.getInteger("standin.port");
            return;
        }
        routes = new Routes();
        tls = selfSignedContext();
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        for (String property : new String[]{"http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort", "standin.port"}) {
            System.setProperty(property, property.endsWith("Host") ? "127.0.0.1" : String.valueOf(port));
        }
        ExecutorService pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin");
            thread.setDaemon(true);
            return thread;
        });
        pool.execute(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    pool.execute(() -> serve(socket));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public int getPort() {
        return port;
    }

    /** A key pair made by the JDK's keytool, its certificate naming the hosts; the JVM trusts only it. */
    private static SSLContext selfSignedContext() throws Exception {
        File store = new File(Files.createTempDirectory("standin").toFile(), "standin.p12");
        store.getParentFile().deleteOnExit();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-ext", "SAN=dns:bloodcat.com,dns:osu.ppy.sh,dns:a.ppy.sh,dns:b.ppy.sh,dns:api.leancloud.cn",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance(store, PASS.toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", keys.getCertificate("standin"));
        // SunJSSE by name, so that a provider installed later (Robolectric's Conscrypt) is not picked.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASS.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** One connection: a proxy request for an http URL, or CONNECT and then a request inside TLS. */
    private void serve(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = plain.getInputStream();
            OutputStream out = plain.getOutputStream();
            List<String> head = readHead(in);
            String[] line = head.get(0).split(" ");
            String target = line[1];
            if (line[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String host = target.substring(0, target.lastIndexOf(':'));
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), true);
                ssl.setUseClientMode(false);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                head = readHead(in);
                target = "https://" + host + head.get(0).split(" ")[1];
            }
            // The request body is never read, even for a POST, so an answer can depend only on the
            // URL, the headers and the cookies.
            Request request = new Request(target, head);
            Response response;
            try {
                response = routes.answer(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = Response.text(500, "text/plain", e.toString());
            }
            write(request, response, out);
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The request line and header lines, read byte by byte so that nothing after them is consumed. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b != '\n') {
                line.write(b);
                continue;
            }
            String text = line.toString(StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return lines;
            }
            lines.add(text);
            line.reset();
        }
        throw new EOFException();
    }

    /** Writes the response; a Range header cuts a 200 body to the asked bytes (206, or 416 past the end) unless
     *  Accept-Ranges is none; a Transfer-Encoding header sends the body in chunks, with no Content-Length. */
    private static void write(Request request, Response response, OutputStream out) throws IOException {
        int status = response.status;
        byte[] body = response.body;
        Map<String, String> headers = new LinkedHashMap<>(response.headers);
        Matcher range = RANGE.matcher(request.headers.getOrDefault("range", ""));
        if (status == 200 && range.matches() && !"none".equals(headers.get("Accept-Ranges"))) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(range.group(2)), body.length - 1);
            status = from > to ? 416 : 206;
            headers.put("Content-Range", from > to ? "bytes */" + body.length : "bytes " + from + "-" + to + "/" + body.length);
            body = Arrays.copyOfRange(body, Math.min(from, to + 1), to + 1);
        }
        headers.put("Content-Type", response.type);
        boolean chunked = headers.containsKey("Transfer-Encoding");
        if (!chunked) {
            headers.put("Content-Length", String.valueOf(body.length));
        }
        headers.putIfAbsent("Accept-Ranges", "bytes");
        // Every response closes its connection, and every status from 300 up is sent with the
        // reason phrase Status instead of its standard phrase.
        headers.put("Connection", "close");
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Status") + "\r\n");
        headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        for (int at = 0; chunked && at < body.length; at += 4096) {
            int size = Math.min(4096, body.length - at);
            out.write((Integer.toHexString(size) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body, at, size);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(chunked ? "0\r\n\r\n".getBytes(StandardCharsets.US_ASCII) : body);
        out.flush();
    }

    /** A request: host and path of its URL, decoded query parameters, headers (lower-case names), cookies. */
    static class Request {
        final String host;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        Request(String target, List<String> head) {
            for (String line : head.subList(1, head.size())) {
                headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
            }
            target = target.startsWith("/") ? "http://" + headers.get("host") + target : target;
            int slash = target.indexOf('/', target.indexOf("://") + 3);
            int query = target.indexOf('?', slash);
            host = target.substring(target.indexOf("://") + 3, slash).replaceAll(":\\d+$", "");
            path = target.substring(slash, query < 0 ? target.length() : query);
            for (String pair : query < 0 ? new String[0] : target.substring(query + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            for (String pair : headers.getOrDefault("cookie", "").split(";")) {
                String[] kv = pair.trim().split("=", 2);
                cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }

        String param(String name) {
            return params.getOrDefault(name, "");
        }

        int intParam(String name, int absent) {
            return param(name).isEmpty() ? absent : Integer.parseInt(param(name));
        }
    }

    static class Response {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response text(int status, String type, String body) {
            return new Response(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        Response with(String header, String value) {
            headers.put(header, value);
            return this;
        }
    }

    /** Starts the stand-in and prints its port, e.g. for curl -x http://127.0.0.1:PORT (https: add -k --proxy-insecure). */
    public static void main(String[] args) throws Exception {
        System.out.println(start().getPort());
        Thread.currentThread().join();
    }
}
