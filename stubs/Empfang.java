// Stand-in for the receiving server of RoadFeel (the real one is not to be had). A small working
// replacement in plain JDK: `java stubs/Empfang.java <port> <folder>`, listening on loopback only.
// It speaks the protocol that Upload.kt and Uebertragung.deuten expect and stores the files on disk,
// one folder per kennung:
//   PUT /fahrten/<name>  headers X-SHA256, X-RoadFeel-Kennung, optional Content-Range
//     "bytes */N"       status: 200 {"sha256"} when complete, else 202 {"offset": stored length}
//     "bytes a-b/N"     part, appended when a is the stored length: 202 {"offset"} or 200 {"sha256"}
//     none              the whole file: 201 {"sha256"}
//   DELETE /kennung      header X-RoadFeel-Kennung: 200 {"geloescht": n}, 404 when nothing was there
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Empfang {
    private static final Pattern TEIL = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");
    private static final Pattern KENNUNG = Pattern.compile("[0-9a-f]{1,64}");
    private static Path ablage;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ablage = Path.of(args.length > 1 ? args[1] : "empfang");
        Files.createDirectories(ablage);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Empfang::behandeln);
        server.start();
        System.out.println("Empfang auf http://127.0.0.1:" + port + ", Ablage " + ablage.toAbsolutePath());
    }

    private static synchronized void behandeln(HttpExchange x) throws IOException {
        try (x) {
            String pfad = x.getRequestURI().getPath();
            String kennung = x.getRequestHeaders().getFirst("X-RoadFeel-Kennung");
            if (kennung == null || !KENNUNG.matcher(kennung).matches()) { antwort(x, 400, "{\"fehler\":\"kennung\"}"); return; }
            Path ordner = ablage.resolve(kennung);
            if (x.getRequestMethod().equals("DELETE") && pfad.equals("/kennung")) { loeschen(x, ordner); return; }
            String name = pfad.startsWith("/fahrten/") ? pfad.substring(9) : "";
            if (!x.getRequestMethod().equals("PUT") || !NAME.matcher(name).matches() || name.startsWith(".")) {
                antwort(x, 404, "{}");
                return;
            }
            Files.createDirectories(ordner);
            Path datei = ordner.resolve(name);
            String soll = x.getRequestHeaders().getFirst("X-SHA256");
            String bereich = x.getRequestHeaders().getFirst("Content-Range");
            byte[] koerper = x.getRequestBody().readAllBytes();
            long da = Files.exists(datei) ? Files.size(datei) : 0;
            if (bereich == null) {
                Files.write(datei, koerper);
                antwort(x, 201, "{\"sha256\":\"" + sha256(datei) + "\"}");
            } else if (bereich.startsWith("bytes */")) {
                long gesamt = Long.parseLong(bereich.substring(8));
                if (da == gesamt && sha256(datei).equals(soll)) antwort(x, 200, "{\"sha256\":\"" + soll + "\"}");
                else if (da < gesamt) antwort(x, 202, "{\"offset\":" + da + "}");
                else antwort(x, 409, "{}");
            } else {
                Matcher m = TEIL.matcher(bereich);
                if (!m.matches()) { antwort(x, 400, "{}"); return; }
                long von = Long.parseLong(m.group(1)), gesamt = Long.parseLong(m.group(3));
                if (von != da || von + koerper.length > gesamt) { antwort(x, 409, "{\"offset\":" + da + "}"); return; }
                Files.write(datei, koerper, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                da += koerper.length;
                if (da == gesamt) antwort(x, 200, "{\"sha256\":\"" + sha256(datei) + "\"}");
                else antwort(x, 202, "{\"offset\":" + da + "}");
            }
        }
    }

    private static void loeschen(HttpExchange x, Path ordner) throws IOException {
        int n = 0;
        if (Files.isDirectory(ordner)) {
            try (var dateien = Files.list(ordner)) {
                for (Path p : dateien.toList()) { Files.delete(p); n++; }
            }
            Files.delete(ordner);
        }
        if (n == 0) antwort(x, 404, "{\"geloescht\":0}");
        else antwort(x, 200, "{\"geloescht\":" + n + "}");
    }

    private static String sha256(Path datei) throws IOException {
        try (InputStream ein = Files.newInputStream(datei)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] puffer = new byte[1 << 16];
            for (int n; (n = ein.read(puffer)) > 0; ) md.update(puffer, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void antwort(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream aus = x.getResponseBody()) { aus.write(b); }
    }
}
