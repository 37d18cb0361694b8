/*
 * Base for senders that call a remote HTTP API: subclasses take an AimConfiguration, run a batch
 * of strings into a ResultMsg, and build a short-link map from a GenerateConfiguration. The base
 * class turns the configured account and password into authentication headers in four forms: an
 * MD5-signed POST request, the same values as a map, a SHA-256-signed map and a Basic
 * Authorization map. Every instance header method reads the configuration field, so it must be set
 * first or a NullPointerException follows.
 */
package com.app.aim.service;

import cn.hutool.core.date.format.FastDateFormat;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.http.HttpRequest;

import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AimApiSender {

    protected final Logger logger = LoggerFactory.getLogger(AimApiSender.class);

    /**
     * Ten digits, month first and no year, in the JVM default time zone; one shared instance
     * serves all calls.
     */
    protected static final FastDateFormat MONTH_FORMAT = FastDateFormat.getInstance("MMddHHmmss");
    protected AimConfiguration configuration;

    /**
     * CUST_ID密钥
     */
    protected static final String CUSTID_KEY = "YOUR_CUSTID_KEY";

    /**
     * AIM接口注入配置信息
     *
     * @param configuration
     */
    public abstract void setAimConfigration(AimConfiguration configuration);

    /**
     * 执行AIM能力
     *
     * @param msgList
     * @return
     */
    public abstract ResultMsg executeAimAbilitySmall(List<String> msgList);

    /**
     * 生成点到点短链接
     * @param generateConfiguration
     * @return
     */
    public abstract Map<String,String> generatePoint2PointShortUrl(GenerateConfiguration generateConfiguration);

    /**
     * 初始化合法的接口请求（包括动态认证头信息设置）
     *
     * @param httpUrl 完整的http请求路径
     */
    protected final HttpRequest initHttpMethod(String httpUrl) {
        return initHttpMethod(httpUrl, configuration, logger);
    }

    /**
     * pwd is the MD5 hex of the upper-cased account, the literal eight zeros, the password and the
     * timestamp; for example, account "ab" with password "p" gives the input "AB00000000p"
     * followed by the stamp. The method is static and package-private, so it needs only a
     * configuration and a logger, not an instance.
     */
    static HttpRequest initHttpMethod(String httpUrl, AimConfiguration configuration, Logger logger) {
        HttpRequest httpRequest = HttpRequest.post(httpUrl);
        //设置content-Type
        httpRequest.header("Content-Type", "application/json; charset=UTF-8");
        //设置必要请求头信息
        String timestamp = MONTH_FORMAT.format(new Date());
        String encryptPassword = DigestUtil.md5Hex(configuration.getAimAccount().toUpperCase() + "00000000" + configuration.getAimPassword() + timestamp);
        httpRequest.header("account", configuration.getAimAccount());
        httpRequest.header("pwd", encryptPassword);
        httpRequest.header("timestamp", timestamp);
        httpRequest.timeout(5000);
        logger.info("初始化梦网AIM请求头:account:" + configuration.getAimAccount() + ",encryptPwd:" + encryptPassword + ",timestamp:" + timestamp);
        return httpRequest;
    }

    /**
     * 获取请求头信息
     *
     * @return
     */
    protected final Map<String, String> getHeader() {
        // Uses the same stamp and digest as initHttpMethod but returns them as a map, so keep both
        // formulas in step; each call takes a fresh timestamp.
        Map<String, String> map = new HashMap<>();
        //设置必要请求头信息
        String timestamp = MONTH_FORMAT.format(new Date());
        String encryptPassword = DigestUtil.md5Hex(configuration.getAimAccount().toUpperCase() + "00000000" + configuration.getAimPassword() + timestamp);
        map.put("account", configuration.getAimAccount());
        map.put("pwd", encryptPassword);
        map.put("timestamp", timestamp);
        logger.info("初始化请求头:account:" + configuration.getAimAccount() + ",encryptPwd:" + encryptPassword + ",timestamp:" + timestamp);
        return map;
    }

    /**
     * 创蓝天时专有请求头
     *
     * @return
     */
    protected final Map<String, String> geChuanglantHeader() {
        // TreeMap iterates its keys in sorted order (appId, nonce, timestamp), which fixes both
        // the concatenation order for the signature and the order of the returned headers.
        Map<String, String> treeMap = new TreeMap<>();
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = (System.currentTimeMillis() / 1000) + "";//必须是秒
        String app_id = configuration.getAimAccount();
        String appSecret = configuration.getAimPassword();
        String key = configuration.getAimKey();
        String pwd = "";
        // With a null or blank aimKey, a secret like "abc%_%def" signs with "abc" only. A secret
        // without the separator, or any secret when aimKey is set, signs whole.
        if ((key == null || key.equals("") || key.trim().length() == 0)) {
            String[] group = appSecret.split("%_%");
            if (group.length >= 2) {
                pwd = group[0];

            } else {
                pwd = appSecret;
            }
        } else {
            pwd = appSecret;
        }
        treeMap.put("nonce", nonce);
        treeMap.put("timestamp", timestamp);
        treeMap.put("appId", app_id);
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = treeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String value = entry.getValue();
            sb.append(value);

        }

        // The signature is added after the loop, so it is never part of its own input.
        String sign = getSHA256(pwd + sb.toString());
        treeMap.put("signature", sign);
        logger.info("初始化请求头:account:" + configuration.getAimAccount() + ",header:" + treeMap);
        //appId + nonce + timestamp;
        return treeMap;
    }

    /**
     * 五洲互动cspId注册专有请求头
     *
     * @return
     */
    protected final Map<String, String> getHeader5G() {
        Map<String, String> map = new HashMap<>();
        //Authorization: Basic BASE64('cspid:' + SHA256(token + 时间戳))
        String acc = configuration.getAimAccount();
        // The cspid is the text before the first underscore, so "cspA_02" gives "cspA"; an account
        // without an underscore is used whole.
        String[] temp = acc.split("_");
        String pwd = configuration.getAimPassword();
        // This single GMT string is both hashed and sent as Date, so the two always match.
        String time = getCurTimestamp();
        String base = temp[0] + ":" + getSHA256(pwd + time);
        String authorization = "Basic " + Base64.getEncoder().encodeToString(base.getBytes());
        map.put("Authorization", authorization);
        map.put("Date", time);
        logger.info("cspid:" + temp[0]);
        logger.info("初始化请求头:account:" + configuration.getAimAccount() + ",time:" + time + ",header:" + map);
        return map;
    }

    /**
     * Builds SHA-1 hex: b & 0xFF keeps each byte in 0-255 and single digits get a leading 0, so
     * byte 10 becomes "0a". The input uses the default charset, and null is returned if SHA1 is
     * unavailable.
     */
    protected final String sh1Dist(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(source.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexstr = new StringBuilder();
            String shaHex = "";
            for (byte b : digest) {
                shaHex = Integer.toHexString(b & 0xFF);
                if (shaHex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(shaHex);
            }
            return hexstr.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 得到当前GMT 时间，
     *
     * @return like Date : Thu, 09 May 2019 07:13:22 GMT
     */
    private String getCurTimestamp() {
        // Creating a new formatter per call avoids sharing SimpleDateFormat's mutable state; the
        // English locale fixes the day and month names.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z",
                Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * 获得给定的字符串的SHA256的十六进制字符串。
     *
     * @param text
     * @return
     */
    private String getSHA256(String text) {
        // Hashes the UTF-8 bytes and returns 64 lowercase hex characters, or null if SHA-256 is
        // unavailable.
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes(StandardCharsets.UTF_8));
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so byte -102 gives "ffffff9a" and
     * substring(6) keeps "9a"; byte 5 gives "5", which is padded to "05".
     */
    private String toHex(byte[] data) {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            String hex = Integer.toHexString(b);
            if (hex.length() == 1) {
                sb.append("0");
            } else if (hex.length() == 8) {
                hex = hex.substring(6);
            }
            sb.append(hex);
        }
        return sb.toString().toLowerCase(Locale.getDefault());
    }

}
