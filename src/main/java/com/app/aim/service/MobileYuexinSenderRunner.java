/*
 * Talks to a remote messaging service in two ways, using the configuration inherited from
 * AimApiSender: a lookup that checks which phone numbers the service supports, and a batch request
 * that creates one short link per number. executeAimAbilitySmall prefixes each number with 86,
 * AES-encrypts the joined list with the configured password through AesUtil, posts it, decrypts
 * the reply and splits the input into supported and unsupported numbers.
 * generatePoint2PointShortUrl turns a GenerateConfiguration into one request item per entry and
 * maps each successful custFlag to its returned URL. setAimConfigration must run before either
 * request method, because both read the shared configuration field.
 */
package com.app.aim.service;

import cn.hutool.core.date.StopWatch;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;
import com.app.aim.util.AesUtil;
import com.app.aim.util.HttpClientUtil;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class MobileYuexinSenderRunner extends AimApiSender {


    /**
     * Read only by decrypt, which uses the UTF-8 bytes of this text directly as the raw AES key.
     */
    private static String AES_KEY = "apiPwd";//加密密钥

    @Override
    public void setAimConfigration(AimConfiguration aimConfigration){
        logger.info("init MobileYuexinSenderRunner configuration:" + aimConfigration);
        // Both request methods and the encrypt helpers read this field, so calling them before
        // this setter leaves them with whatever configuration the parent holds.
        this.configuration = aimConfigration;

    }

    @Override
    public ResultMsg executeAimAbilitySmall(List<String> mdnList) {

        // size() is called outside the try, so a null list throws to the caller instead of
        // producing a fail result.
        logger.info("开始执行增值阅信撞库,号码数量:" + mdnList.size() + "个");
        int successCount = 0;
        List<String> syncSuccessList = new LinkedList<>();
        int failCount = 0;
        List<String> syncFailList = new LinkedList<>();

        StopWatch threadTime = new StopWatch("AimSenderThread");
        threadTime.start();

        try {

            // Joins the numbers as 86-prefixed, comma-separated text, e.g. ["1380000","1390000"]
            // becomes "861380000,861390000,". The trailing comma is then removed.
            StringBuilder builder = new StringBuilder();
            for(String aimMdn : mdnList) {
                builder.append("86" + aimMdn + ",");
            }

            String mdns = builder.toString();
            if(mdns.endsWith(",")) mdns = mdns.substring(0, mdns.length() - 1);

            // The whole list is encrypted as one string with the configured password, and the same
            // password decrypts the reply further down.
            final String en_mdns = AesUtil.aesEncrypt(mdns, configuration.getAimPassword());

            final JSONObject requestJson = new JSONObject();
            requestJson.put("tplId", configuration.getTemplateId());
            requestJson.put("mobiles", en_mdns);

            final long t = System.currentTimeMillis();
            final String response = HttpClientUtil.post(configuration.getQueryPhoneUrl(),
                    requestJson, "utf-8", this.getHeader());
            final long t2 = System.currentTimeMillis();
            logger.info("url:" + configuration.getQueryPhoneUrl() + ",param" +
                    requestJson + ",mdns:" + mdns + ",resp:" + response + ",t:" + (t2-t) + "ms");

            // Every early return marks the entire batch as failed, with "fail" status and the
            // input size as total.
            if(response == null || response.length() == 0) {
                logger.info("移动阅信撞库接口响应为空！");
                syncFailList.addAll(mdnList);
                failCount = mdnList.size();
                return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList,
                        mdnList.size());
            }

            final JSONObject responseJson = JSONObject.parseObject(response);
            // A subCode of 0 means success. A missing subCode makes the Integer unboxing throw,
            // and the catch turns that into an all-failed result.
            final Integer subCode = responseJson.getInteger("subCode");
            final String message = responseJson.getString("message");
            if(subCode != 0) {
                logger.error("移动阅信撞库接口请求失败, msg:" + message);
                syncFailList.addAll(mdnList);
                failCount = mdnList.size();
                return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList,
                        mdnList.size());
            }

            String mobiles = responseJson.getString("data");
            if(mobiles == null || mobiles.length() == 0) {
                logger.error("移动阅信撞库接口 支持阅信手机号为空");
                syncFailList.addAll(mdnList);
                failCount = mdnList.size();
                return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList,
                        mdnList.size());
            }

            mobiles = AesUtil.aesDecrypt(mobiles, configuration.getAimPassword());
            // The reply is a comma-separated list in which only 86-prefixed entries are kept, with
            // the prefix stripped, e.g. "861380000" becomes "1380000".
            final String[] tempGroup = mobiles.split(",");
            final List<String> tempList = new ArrayList<>();
            for(String s : tempGroup) {
                if(s.startsWith("86")) {
                    s = s.substring(2);
                    tempList.add(s);
                }
            }

            // Numbers are matched by exact string in input order, and each duplicate in mdnList is
            // counted separately. contains scans the list, so cost grows with the product of the
            // two sizes.
            for(String s : mdnList ) {
                if(tempList.contains(s)) {
                    successCount ++;
                    syncSuccessList.add(s);
                } else {
                    failCount ++;
                    syncFailList.add(s);
                }
            }
            logger.info("撞库结果，支持：" + syncSuccessList + ",不支持：" + syncFailList);
            return new ResultMsg("success", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
        } catch (Exception e) {
            // Any exception, from encryption, HTTP or JSON parsing, reports the whole batch as
            // failed.
            logger.error("AimSenderAbilityThread线程执行异常:" + e.getMessage(), e);
            syncFailList.addAll(mdnList);
            failCount = mdnList.size();
            return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList,
                    mdnList.size());
        }
    }

    @Override
    public Map<String, String> generatePoint2PointShortUrl(GenerateConfiguration configuration) {

        try {
            final String templateId = configuration.getTemplateId();
            //短链类型
            final int aimType = configuration.getAimType();
            //自定义域名域名
            final String domain = configuration.getDomain();
            //自定义短链码
            final String urlCode = configuration.getUrlCode();
            //短链生成类型
            final int urlType = StrUtil.isEmpty(configuration.getUrlType()) ? 1 : Integer.parseInt(configuration.getUrlType());
            //签名 去除签名两侧括号 【】符号
            String sign = configuration.getSign();

            if (StrUtil.isNotEmpty(sign)) {
                // Drops the first and last character, e.g. "【Shop】" becomes "Shop".
                sign = sign.substring(1, sign.length() - 1);
            }
            //失效次数
            final Integer count = configuration.getCount();
            //短链数据集合
            final JSONArray list = configuration.getList();
            final JSONArray paramList = new JSONArray();

            for(int i=0; i < list.size(); i++) {
                final JSONObject obj = list.getJSONObject(i);
                final JSONObject paramItem = new JSONObject();
                final String mdn = obj.getString("mdn");
                final String taskId =obj.getString("taskId");
                String spId = obj.getString("spId");
                String target = obj.getString("target");

                if (!(target.startsWith("http://") || target.startsWith("https://"))) {
                    target = "http://" + target;
                }

                paramItem.put("custFlag", mdn);
                // Combines the three fields with underscores, e.g. taskId "t1", spId "s2", mdn
                // "1380000" gives "t1_s2_1380000".
                final String custId = taskId + "_" + spId + "_" + mdn;
                paramItem.put("custId", custId);

                // Only aimType 2 sends dynamic parameters. The params JSON string is copied into a
                // TreeMap of string values, so keys go out in alphabetical order.
                if(aimType == 2) {
                    String dynamicParamsStr = obj.getString("params");
                    if (StrUtil.isNotEmpty(dynamicParamsStr)) {
                        JSONObject dyncParamsObject = JSONObject.parseObject(dynamicParamsStr);
                        //按键名排序使用treeMap
                        Map<String, Object> aimTreeMap = new TreeMap<>(Comparator.naturalOrder());

                        for (String key : dyncParamsObject.keySet()) {
                            String value = dyncParamsObject.getString(key);
                            aimTreeMap.put(key, value);
                        }
                        paramItem.put("dyncParams", aimTreeMap);
                    }
                }
                paramItem.put("customUrl", target);

                // The same urlCode is attached to every item when urlType is 2.
                if(urlType == 2) {
                    paramItem.put("customShortCode", urlCode);
                }

                paramList.add(paramItem);
            }
            final JSONObject requestApiParams = new JSONObject();
            requestApiParams.put("tplId", templateId);
            // charValue and the request URL come from the sender's own field via this, not from
            // the method parameter that shadows its name.
            requestApiParams.put("charValue", this.configuration.getCharValue());
            requestApiParams.put("paramList", paramList);
            requestApiParams.put("smsSigns", Collections.singletonList(sign));
            // showTimes carries count only for aimType 1 and is 1 otherwise. A null count with
            // aimType 1 throws on intValue and ends in the catch.
            requestApiParams.put("showTimes", aimType == 1 ? count.intValue() : 1);
            requestApiParams.put("aimCodeType", aimType);
            requestApiParams.put("generationType", urlType);
            // The domain is sent only for generation types 2 and 3.
            if(urlType == 2 || urlType == 3) {
                requestApiParams.put("domain", domain);
            }

            String requestParams = requestApiParams.toJSONString();
            final long t = System.currentTimeMillis();
            final String resp = HttpClientUtil.post(this.configuration.getCreateShortUrl(), requestParams, "utf-8", this.getHeader());
            final long t2 = System.currentTimeMillis();
            logger.info("url:" + this.configuration.getCreateShortUrl() + ",param:" + requestParams + ",resp:"
                    + resp + ",t:" + (t2 - t) + "ms");

            if (resp == null || resp.length() == 0) {
                logger.error("申请短链接口响应为空！");
                return Collections.emptyMap();
            }

            final JSONObject result = JSONObject.parseObject(resp);
            final Integer code = result.getInteger("subCode");
            final String message = result.getString("message");

            if (code != 0) {
                logger.error("申请短链接口请求失败 msg:{}", message);
                return Collections.emptyMap();
            }

            // The map is keyed by custFlag, which is the mdn. A repeated mdn keeps the last
            // returned URL, so the map can be smaller than the input list.
            Map<String, String> resultMap = new HashMap<>();
            final JSONObject data = result.getJSONObject("data");
            final String tplId = data.getString("tplId");
            final JSONArray dataList = data.getJSONArray("paramList");

            for(int i = 0; i < dataList.size(); i ++) {

                final JSONObject resultItem = dataList.getJSONObject(i);
                final String custFlag = resultItem.getString("custFlag");
                final String aimUrl = resultItem.getString("aimUrl");
                final Integer resultCode = resultItem.getInteger("resultCode");
                // Failed items are logged and skipped, so callers see only numbers that got a
                // link.
                if(resultCode != 0) {
                    final String errorMessage = resultItem.getString("errorMessage");
                    logger.error("模板ID: " + tplId + ",手机号:" + custFlag + " 生成短链失败, error msg:{}", errorMessage);
                    continue;
                }
                resultMap.put(custFlag, aimUrl);
            }
            return resultMap;

        } catch (Exception e) {
            logger.error("AimMontnetsGenerateShortApi request error", e);
        }

        // Reached only when an exception was caught above.
        return Collections.emptyMap();
    }


    /**
     * AES加密 后经过base64编码，返回密文
     */
    private String encrypt(String text) {

        // The password's UTF-8 bytes serve directly as the AES key. Any failure is logged and
        // yields an empty string.
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    configuration.getAimPassword().getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            final byte[] encryptedBytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encryptedBytes);

        } catch (Exception e) {
            logger.error("AES加密异常！" + e.getMessage(), e);
        }
        return "";
    }


    /**
     *  AES加密2
     */
    private String encrypt2(String text) {

        try {
            // Here the password is treated as Base64. Its decoded bytes seed the random source
            // from which KeyGenerator derives the actual 128-bit key.
            byte[] array = org.apache.commons.codec.binary.Base64.decodeBase64(this.configuration.getAimPassword());
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgenInit(kgen, array);

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));

            byte[] encryptedBytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encryptedBytes);

        } catch (Exception e) {
            logger.error("AES加密异常！" + e.getMessage(), e);
        }
        return "";

    }

    /**
     * The seeded SHA1PRNG instance is handed to KeyGenerator, so the generated key comes from this
     * seeded source.
     */
    private static void kgenInit(KeyGenerator kgen, byte[] array) throws NoSuchAlgorithmException {
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(array);
        kgen.init(128, secureRandom);

    }
    /**
     * AES解密
     */
    private String decrypt(String text) {

        // Base64 decoding runs outside the try, so malformed input throws IllegalArgumentException
        // to the caller instead of returning an empty string.
        final byte[] textBytes = Base64.getDecoder().decode(text);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            final byte[] decryptedBytes = cipher.doFinal(textBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.error("AES解密异常！" + e.getMessage(), e);
        }
        return "";
    }
}
