// Stand-in for the app's server: only the /nfc/ calls that TerminaleBleService makes, on 127.0.0.1,
// computed from each request. It checks no signature (the key is the real server's).
// Start: java stubs/StandInServer.java PORT TOKEN

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern CAMPO = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    private static String token;
    private static final Set<String> tapVisti = new HashSet<>();
    private static final Set<String> lettoriOccupati = new HashSet<>();

    public static void main(String[] args) throws IOException {
        token = args[1];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/nfc/terminale_ble_config", s -> rispondi(s, config(s)));
        server.createContext("/nfc/terminale_tocco_tablet", s -> rispondi(s, tocco(s)));
        server.createContext("/nfc/terminale_rimossa_tablet", s -> rispondi(s, rimossa(s)));
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + args[0]);
    }

    private static boolean autorizzato(HttpExchange s) {
        return ("Bearer " + token).equals(s.getRequestHeaders().getFirst("Authorization"));
    }

    private static Map<String, String> campi(HttpExchange s) throws IOException {
        Map<String, String> campi = new LinkedHashMap<>();
        Matcher m = CAMPO.matcher(new String(s.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) campi.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        s.setAttribute("campi", campi);
        return campi;
    }

    private static Object[] config(HttpExchange s) {
        return autorizzato(s) ? new Object[]{200, "{\"attivo\": true}"} : new Object[]{401, "{}"};
    }

    private static synchronized Object[] tocco(HttpExchange s) throws IOException {
        Map<String, String> c = campi(s);
        if (!autorizzato(s)) return new Object[]{401, "{}"};
        for (String nome : new String[]{"reader_id", "uid", "tap_id", "ctr", "sig"}) {
            if (!c.containsKey(nome)) return new Object[]{400, "{}"};
        }
        String esito = tapVisti.add(c.get("tap_id")) ? "registrato" : "duplicato";
        boolean libero = lettoriOccupati.add(c.get("reader_id"));
        return new Object[]{200, "{\"esito\": \"" + esito + "\", \"libero\": " + libero + "}"};
    }

    private static synchronized Object[] rimossa(HttpExchange s) throws IOException {
        Map<String, String> c = campi(s);
        if (!autorizzato(s)) return new Object[]{401, "{}"};
        lettoriOccupati.remove(c.get("reader_id"));
        return new Object[]{200, "{}"};
    }

    private static void rispondi(HttpExchange s, Object[] risposta) throws IOException {
        byte[] corpo = ((String) risposta[1]).getBytes(StandardCharsets.UTF_8);
        s.getResponseHeaders().set("Content-Type", "application/json");
        s.sendResponseHeaders((Integer) risposta[0], corpo.length);
        try (OutputStream os = s.getResponseBody()) {
            os.write(corpo);
        }
        Object campi = s.getAttribute("campi");
        System.out.println(s.getRequestMethod() + " " + s.getRequestURI().getPath() + " "
                + s.getRequestHeaders().getFirst("Authorization") + " "
                + (campi != null ? campi : "{}") + " -> " + risposta[0]);
    }
}
