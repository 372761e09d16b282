// Stand-in for the VoIP provider, which cannot be had here: its HTTP web services (balance, rates,
// service check, SIP server address, account creation, call control) and, in SipSide, its SIP
// registrar and the far end of calls. Started in-process by the tests and the start command, or on
// its own (README). It reads its accounts and rates from provider-data.txt beside it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class VoipProvider {
    public static final String SIP_HOST = "sbc.voip-provider.example";
    private static VoipProvider running;

    public static class Account {
        public final String password;
        public String balance;

        Account(String password, String balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    /** Prefix to "destination=<name>;rate=<per minute>". */
    final TreeMap<String, String> rates = new TreeMap<String, String>();
    public String company = "";
    String caller = "";
    public final SipSide sip;
    private final HttpServer http;

    /**
     * Starts the stand-in once; later calls return the one running.
     */
    public static synchronized VoipProvider start() throws Exception {
        if (running == null)
            running = new VoipProvider(new File(System.getProperty("provider.data", "stubs/provider/provider-data.txt")));
        return running;
    }

    private VoipProvider(File data) throws Exception {
        readData(data);
        sip = new SipSide(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e));
            }
        });
        http.start();
    }

    private void readData(File data) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(data))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\s+", 4);
                if (f[0].equals("company"))
                    company = f[1];
                else if (f[0].equals("caller"))
                    caller = normalize(f[1]);
                else if (f[0].equals("account"))
                    accounts.put(normalize(f[1]), new Account(f[2], f[3]));
                else if (f[0].equals("rate"))
                    rates.put(f[1], "destination=" + f[3] + ";rate=" + f[2]);
            }
        }
    }

    /**
     * 00<digits>, +<digits> and <digits> are the same account.
     */
    public static String normalize(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") || !digits.startsWith("00") ? digits : digits.substring(2);
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Account account = accounts.get(normalize(query.getOrDefault("username", "")));
        if (path.endsWith("/available_credit.php")) {
            if (account == null)
                reply(exchange, 404, "unknown account");
            else
                reply(exchange, 200, account.balance);
        } else if (path.endsWith("/get_destination_rate.php")) {
            if (account == null) {
                reply(exchange, 404, "unknown account");
                return;
            }
            String destination = normalize(query.getOrDefault("destination", ""));
            String rate = "destination=Unknown;rate=0";
            for (int length = destination.length(); length > 0; length--) {
                if (rates.containsKey(destination.substring(0, length))) {
                    rate = rates.get(destination.substring(0, length));
                    break;
                }
            }
            reply(exchange, 200, rate);
        } else if (path.startsWith("/webservices/rest/enableService/")) {
            reply(exchange, 200, String.valueOf(path.substring(path.lastIndexOf('/') + 1).equals(company)));
        } else if (path.equals("/whitelabel/getIp/tenant")) {
            reply(exchange, 200, SIP_HOST);
        } else if (path.endsWith("/create_account.php")) {
            String number = normalize(query.getOrDefault("username", ""));
            String password = query.getOrDefault("password", "");
            if (number.isEmpty() || password.isEmpty())
                reply(exchange, 200, "result=ERROR;message=number and password are needed");
            else if (accounts.putIfAbsent(number, new Account(password, "0.00 USD")) != null)
                reply(exchange, 200, "result=ERROR;message=the number has an account already");
            else
                reply(exchange, 200, "result=OK;username=" + number);
        } else if (path.equals("/whitelabel/initiateCall/tenant/android")) {
            String to = query.containsKey("to") ? normalize(query.get("to")) : sip.lastRegistered();
            reply(exchange, 200, String.valueOf(sip.callUser(to, query.containsKey("from") ? normalize(query.get("from")) : caller)));
        } else if (path.equals("/whitelabel/endCall/tenant/android")) {
            reply(exchange, 200, String.valueOf(sip.hangUp()));
        } else {
            reply(exchange, 200, "ok");
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("VoIP provider stand-in: HTTP on 127.0.0.1:80, SIP on 127.0.0.1:5060 (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
