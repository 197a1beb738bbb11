// Stand-in for the user's assistant server: HTTPS on localhost with a keytool-made certificate, 401
// for any token but TOKEN; /speech is a plain stand-in for a speech service.
import com.sun.net.httpserver.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.*;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.*;
import javax.net.ssl.SSLContext;

/**
 * Generates a keystore with keytool, serves HTTPS on the port given as the second argument, and
 * prints the address. It checks the bearer token from the first argument, then regex-scans the
 * request body: /assistant gets a JSON answer with income, expense and balance totals in Brazilian
 * real, and /speech gets a WAV tone.
 */
public class AssistantServer {
    public static void main(String[] args) throws Exception {
        String store = "target/stub.p12";
        new java.io.File("target").mkdirs();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost", "-keystore", store, "-storepass", "stubstub").start().waitFor();
        System.setProperty("javax.net.ssl.keyStore", store);
        System.setProperty("javax.net.ssl.keyStorePassword", "stubstub");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        HttpHandler handler = exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            if (!("Bearer " + args[0]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) exchange.sendResponseHeaders(401, -1);
            else {
                byte[] reply = exchange.getRequestURI().getPath().equals("/speech") ? wav(string(body, "text"))
                    : ("{\"answer\":\"" + answer(body) + "\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        };
        server.createContext("/assistant", handler);
        server.createContext("/speech", handler);
        server.start();
        System.out.println("https://localhost:" + server.getAddress().getPort());
    }

    static String string(String body, String key) {
        Matcher m = Pattern.compile(key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    /** The months' sum of the kinds, each with its sign. */
    static String total(String body, String... kinds) {
        long cents = 0;
        for (String kind : kinds)
            for (Matcher m = Pattern.compile(kind.substring(1) + "\":(\\d+)").matcher(body); m.find(); )
                cents += Long.parseLong(kind.charAt(0) + m.group(1));
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(BigDecimal.valueOf(cents, 2));
    }

    static String answer(String body) {
        return "Sobre \\\"" + string(body, "question") + "\\\": nos 12 meses, receitas " + total(body, "+income") + ", despesas "
            + total(body, "+expense") + "; saldo " + total(body, "+income", "-expense", "-forecast");
    }

    /** 8 kHz, 8 bits, mono: an 80 ms tone for each character. */
    static byte[] wav(String text) {
        int n = text.length() * 640;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + n)
            .put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(8000).putInt(8000).putInt(0x80001).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (i * (200 + text.charAt(i / 640) % 40 * 20) / 4000 % 2 == 0 ? 64 : 192));
        return b.array();
    }
}
