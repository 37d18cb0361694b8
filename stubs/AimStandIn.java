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
import com.app.aim.util.AesUtil;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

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
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/ApiService/v1/AddressManage/queryAimAbility":
                    answer = montnetsPassword(headers) == null ? denied()
                            : ok(supported(JSONObject.parseObject(body).getString("mobiles")));
                    break;
                case "/mobile/queryPhone":
                    answer = encryptedCheck(body, montnetsPassword(headers));
                    break;
                case "/chuanglan/queryPhone":
                    answer = encryptedCheck(body, chuanglanKey(headers));
                    break;
                case "/ApiService/v1/SCodeManage/applyAimUrl":
                case "/mobile/createShortUrl":
                    answer = montnetsPassword(headers) == null ? denied() : shortUrls(body, host);
                    break;
                case "/chuanglan/createShortUrl":
                    answer = chuanglanKey(headers) == null ? denied() : shortUrls(body, host);
                    break;
                case "/mobile5g/queryPhone":
                case "/mobile5g/createShortUrl":
                    if (!cspAuthorized(headers)) {
                        status = 401;
                        answer = "";
                    } else {
                        answer = path.endsWith("/queryPhone") ? xmlCheck(body) : shortUrls(body, host);
                    }
                    break;
                case "/baiwu/createShortUrl":
                    answer = baiwuShortUrls(body, host);
                    break;
                default:
                    status = 404;
                    answer = "";
            }
        } catch (Exception e) {
            answer = answer(9, String.valueOf(e), null);
        }
        reply(exchange, status, answer);
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        String type = answer.startsWith("<") ? "application/xml" : "application/json";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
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

    /**
     * The AES key when signature is the SHA-256 hex of secret + appId + nonce + timestamp. With an
     * aimKey the secret is the whole password, else a password "a%_%b" gives secret a and key b.
     */
    private static String chuanglanKey(Headers headers) {
        String appId = headers.getFirst("appId");
        String[] entry = appId == null ? null : accounts.get(appId);
        if (entry == null) {
            return null;
        }
        String[] group = entry[1] != null ? new String[]{entry[0], entry[1]} : entry[0].split("%_%");
        String key = group.length >= 2 ? group[1] : entry[0];
        String expected = DigestUtil.sha256Hex(group[0] + appId + headers.getFirst("nonce") + headers.getFirst("timestamp"));
        return expected.equals(headers.getFirst("signature")) ? key : null;
    }

    /** Authorization is "Basic " + Base64(cspid + ":" + SHA-256 hex of password + Date). */
    private static boolean cspAuthorized(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] parts = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (Map.Entry<String, String[]> account : accounts.entrySet()) {
            if (parts.length == 2 && account.getKey().split("_")[0].equals(parts[0])
                    && DigestUtil.sha256Hex(account.getValue()[0] + headers.getFirst("Date")).equals(parts[1])) {
                return true;
            }
        }
        return false;
    }

    /** mobiles and the answer's data are AES-encrypted with key. */
    private static String encryptedCheck(String body, String key) throws Exception {
        if (key == null) {
            return denied();
        }
        String mobiles = AesUtil.aesDecrypt(JSONObject.parseObject(body).getString("mobiles"), key);
        return ok(AesUtil.aesEncrypt(supported(mobiles), key));
    }

    private static String xmlCheck(String body) throws Exception {
        StringJoiner sent = new StringJoiner(",");
        for (Element address : DocumentHelper.parseText(body).getRootElement().element("queryList").elements("address")) {
            sent.add(address.getTextTrim());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><queryResult>");
        for (String address : supported(sent.toString()).split(",")) {
            if (!address.isEmpty()) {
                xml.append("<address>").append(address).append("</address>");
            }
        }
        return xml.append("</queryResult>").toString();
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
            return answer(2, "tplId is missing", null);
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
        return ok(data);
    }

    /** password must be the MD5 hex of account + password + transactionId; shortUrl or shortCode are honoured. */
    private static String baiwuShortUrls(String body, String host) {
        JSONObject request = JSONObject.parseObject(body);
        String account = request.getString("account");
        String[] entry = account == null ? null : accounts.get(account);
        if (entry == null || !DigestUtil.md5Hex(account + entry[0] + request.getString("transactionId")).equals(request.getString("password"))) {
            return new JSONObject().fluentPut("code", "10001").fluentPut("msg", "account or password is wrong").toJSONString();
        }
        JSONArray links = new JSONArray();
        for (Object item : request.getJSONArray("params")) {
            JSONObject param = (JSONObject) item;
            String shortUrl = param.getString("shortUrl");
            int slash = shortUrl == null ? -1 : shortUrl.lastIndexOf('/');
            links.add(slash < 0 ? link(param.getString("custFlag"), param.getString("custUrl"), param.getString("shortCode"), host)
                    : link(param.getString("custFlag"), param.getString("custUrl"), shortUrl.substring(slash + 1), shortUrl.substring(0, slash)));
        }
        JSONObject data = new JSONObject().fluentPut("modelId", request.getString("modelId")).fluentPut("params", links);
        return new JSONObject().fluentPut("code", "00000").fluentPut("msg", "ok").fluentPut("data", data).toJSONString();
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
        return answer(0, "ok", data);
    }

    private static String denied() {
        return answer(1, "account or password is wrong", null);
    }

    private static String answer(int subCode, String message, Object data) {
        return new JSONObject().fluentPut("subCode", subCode).fluentPut("message", message).fluentPut("data", data).toJSONString();
    }
}
