/*
 * Stand-in for the vendors' AIM servers on this machine: not their code, only what the senders of
 * this project call. HTTPS on 57125 and 57126 with the self-signed keystore standin.p12; the
 * accounts it accepts come from accounts.txt and the numbers that can receive AIM messages from
 * numbers.txt, both in the folder given as its first argument (default stubs).
 */
package stubs;

import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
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
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AimStandIn {

    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    /** account to {password, aimKey or null} */
    private static final Map<String, String[]> accounts = new HashMap<>();
    private static final Set<String> numbers = new HashSet<>();
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs"));
        System.out.println("AIM stand-in listening on https 57125 and 57126");
    }

    /** Starts both ports once per JVM. */
    public static synchronized void start(Path dir) throws Exception {
        if (started) {
            return;
        }
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && !parts[0].startsWith("#")) {
                accounts.put(parts[0], new String[]{parts[1], parts.length > 2 ? parts[2] : null});
            }
        }
        for (String line : Files.readAllLines(dir.resolve("numbers.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                numbers.add(line.trim());
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("standin.p12"))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int port : new int[]{57125, 57126}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", AimStandIn::handle);
            server.start();
        }
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        String host = headers.getFirst("Host");
        String answer;
        int status = 200;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/ApiService/v1/AddressManage/queryAimAbility":
                    answer = montnetsPassword(headers) == null ? denied()
                            : ok(supported(JSONObject.parseObject(body).getString("mobiles")));
                    break;
                case "/ApiService/v1/SCodeManage/applyAimUrl":
                    answer = montnetsPassword(headers) == null ? denied() : shortUrls(body, host);
                    break;
                default:
                    status = 404;
                    answer = "";
            }
        } catch (Exception e) {
            answer = new JSONObject().fluentPut("subCode", 9).fluentPut("message", String.valueOf(e)).toJSONString();
        }
        reply(exchange, status, answer);
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The account's password when pwd is the MD5 hex of upper(account) + "00000000" + password + timestamp. */
    private static String montnetsPassword(Headers headers) {
        String account = headers.getFirst("account");
        String[] entry = account == null ? null : accounts.get(account);
        if (entry == null) {
            return null;
        }
        String expected = DigestUtil.md5Hex(account.toUpperCase() + "00000000" + entry[0] + headers.getFirst("timestamp"));
        return expected.equals(headers.getFirst("pwd")) ? entry[0] : null;
    }

    /** Those of the comma-joined numbers, as sent, whose digits without +86 or 86 are in numbers.txt. */
    private static String supported(String mobiles) {
        StringJoiner joiner = new StringJoiner(",");
        for (String mobile : mobiles.split(",")) {
            String digits = mobile.startsWith("+") ? mobile.substring(1) : mobile;
            if (digits.length() > 11 && digits.startsWith("86")) {
                digits = digits.substring(2);
            }
            if (numbers.contains(digits)) {
                joiner.add(mobile);
            }
        }
        return joiner.toString();
    }

    /** One link per paramList item: customShortCode or a fresh code, on domain or this host. */
    private static String shortUrls(String body, String host) {
        JSONObject request = JSONObject.parseObject(body);
        String tplId = request.getString("tplId");
        if (tplId == null) {
            return new JSONObject().fluentPut("subCode", 2).fluentPut("message", "tplId is missing").toJSONString();
        }
        String domain = request.getString("domain");
        JSONArray links = new JSONArray();
        for (Object item : request.getJSONArray("paramList")) {
            JSONObject param = (JSONObject) item;
            links.add(link(param.getString("custFlag"), param.getString("customUrl"),
                    param.getString("customShortCode"), domain == null ? host : domain));
        }
        JSONObject data = new JSONObject().fluentPut("tplId", tplId).fluentPut("paramList", links)
                .fluentPut("activeMessage", links.size() + " links for template " + tplId);
        return new JSONObject().fluentPut("subCode", 0).fluentPut("message", "ok").fluentPut("data", data).toJSONString();
    }

    private static JSONObject link(String custFlag, String target, String code, String host) {
        JSONObject link = new JSONObject().fluentPut("custFlag", custFlag);
        if (target == null) {
            return link.fluentPut("resultCode", 1).fluentPut("errorMessage", "no target url");
        }
        String shortCode = code != null ? code : UUID.randomUUID().toString().substring(0, 8);
        return link.fluentPut("aimUrl", "https://" + host + "/" + shortCode).fluentPut("resultCode", 0);
    }

    private static String ok(Object data) {
        return new JSONObject().fluentPut("subCode", 0).fluentPut("message", "ok").fluentPut("data", data).toJSONString();
    }

    private static String denied() {
        return new JSONObject().fluentPut("subCode", 1).fluentPut("message", "account or password is wrong").toJSONString();
    }
}
