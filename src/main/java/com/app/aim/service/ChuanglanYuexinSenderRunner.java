/*
 * Talks to a remote HTTP JSON service for two jobs: sorting a batch of phone numbers into those
 * the service reports as supported and those it does not, and requesting one generated link per
 * recipient. Both paths build a JSON body, post it to a URL taken from the configuration stored by
 * setAimConfigration, and treat a top-level subCode of 0 as success. The number check encrypts the
 * comma-joined numbers with AesUtil and decrypts the returned list with the same key.
 * setAimConfigration must therefore run before either public method. Failures are logged and
 * returned as a "fail" ResultMsg or an empty map rather than thrown.
 */
package com.app.aim.service;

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

public class ChuanglanYuexinSenderRunner extends AimApiSender {

    private static String AES_KEY = "apiPwd";

    /**
     * Stores the configuration in the inherited field; both public methods read their endpoint
     * URLs, key material and template id from it.
     */
    @Override
    public void setAimConfigration(AimConfiguration configuration) {
        logger.info("init ChuanglanYuexinSenderRunner configuration:" + configuration);
        this.configuration = configuration;
    }

    /**
     * On success the success and fail lists together hold every entry of mdnList, in input order.
     * On any early exit or exception, every input number is reported as failed with status "fail".
     */
    @Override
    public ResultMsg executeAimAbilitySmall(List<String> mdnList) {
        logger.info("开始执行增值阅信撞库,号码数量:" + mdnList.size() + "个");
        int successCount = 0;
        List<String> syncSuccessList = new LinkedList<>();
        int failCount = 0;
        List<String> syncFailList = new LinkedList<>();
        try {
            //创蓝手机号需要附加86, 逗号分隔
            StringBuilder builder = new StringBuilder();
            // Each number gets an 86 prefix and a trailing comma; e.g. [13800000000, 13900000000]
            // yields 8613800000000,8613900000000 once the final comma is cut below.
            for (String aimMdn : mdnList) {
                builder.append("86" + aimMdn + ",");
            }
            String mdns = builder.toString();
            // An empty mdnList leaves an empty string here, so nothing is cut.
            if (mdns.endsWith(",")) {
                mdns = mdns.substring(0, mdns.length() - 1);
            }
            String pwd = this.configuration.getAimPassword();
            String key = this.configuration.getAimKey();
            String aesKey = "";
            // The AES key is aimKey when that has non-blank text. Otherwise it comes from the
            // password: with a %_% separator the second piece is used (a%_%b gives b, a%_%b%_%c
            // also gives b), and without one the whole password is used.
            if (key != null && key.trim().length() > 0) {
                aesKey = key;
            } else {
                String[] group = pwd.split("%_%");
                if (group.length >= 2) {
                    aesKey = group[1];
                } else {
                    aesKey = pwd;
                }
            }
            // The same aesKey decrypts the response data further down, so encryption and
            // decryption must keep using this one value.
            String en_mdns = AesUtil.aesEncrypt(mdns, aesKey);
            JSONObject requestJson = new JSONObject();
            requestJson.put("tplId", this.configuration.getTemplateId());
            requestJson.put("mobiles", en_mdns);
            //创蓝的请求使用header, 还需要把header内容也放到json里
            Map<String, String> header = geChuanglantHeader();
            // The header entries are both merged into the JSON body and sent as HTTP headers.
            requestJson.putAll(header);
            long t = System.currentTimeMillis();
            String response = HttpClientUtil.post(this.configuration.getQueryPhoneUrl(), requestJson, "utf-8", header);
            long t2 = System.currentTimeMillis();
            logger.info("url:" + this.configuration.getQueryPhoneUrl() + ",param" + requestJson + ",mdns:" + mdns + ",header:" + header + ",resp:" + response + ",t:" + (t2 - t) + "ms");
            // An empty response marks the whole batch as failed.
            if (response == null || response.length() == 0) {
                logger.info("创蓝阅信撞库接口响应为空！");
                syncFailList.addAll(mdnList);
                failCount = mdnList.size();
                return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
            }
            JSONObject responseJson = JSONObject.parseObject(response);
            Integer subCode = responseJson.getInteger("subCode");
            String message = responseJson.getString("message");
            // Any subCode other than 0 fails the whole batch; message is only logged.
            if (subCode != 0) {
                logger.error("创蓝阅信撞库接口请求失败, msg:" + message);
                syncFailList.addAll(mdnList);
                failCount = mdnList.size();
                return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
            }
            // data carries the supported numbers as one encrypted string. An empty value is
            // reported as a failed batch, not as a success where every number is unsupported.
            String mobiles = responseJson.getString("data");
            if (mobiles == null || mobiles.length() == 0) {
                logger.error("创蓝阅信撞库接口 支持阅信手机号为空");
                syncFailList.addAll(mdnList);
                failCount = mdnList.size();
                return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
            }
            //解密支持阅信的手机号, 去掉86前缀
            mobiles = AesUtil.aesDecrypt(mobiles, aesKey);
            // Only entries starting with 86 are kept, minus that prefix, so they compare equal to
            // the raw input numbers; e.g. 8613800000000 becomes 13800000000, while an entry
            // without 86 is dropped and its number counts as unsupported.
            String[] tempGroup = mobiles.split(",");
            List<String> tempList = new ArrayList<>();
            for (String s : tempGroup) {
                if (s.startsWith("86")) {
                    s = s.substring(2);
                    tempList.add(s);
                }
            }
            // Each input number is classified by a linear contains check against the decrypted
            // list. A number repeated in mdnList is counted once per occurrence.
            for (String s : mdnList) {
                if (tempList.contains(s)) {
                    successCount++;
                    syncSuccessList.add(s);
                } else {
                    failCount++;
                    syncFailList.add(s);
                }
            }
            logger.info("创蓝撞库结果，支持：" + syncSuccessList + ",不支持：" + syncFailList);
            return new ResultMsg("success", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
        } catch (Exception e) {
            logger.error("创蓝撞库执行异常:" + e.getMessage(), e);
            syncFailList.addAll(mdnList);
            failCount = mdnList.size();
            return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
        }
    }

    /**
     * Builds one paramList item per entry of the parameter's list, posts the batch, and maps each
     * accepted custFlag (the phone number) to its aimUrl. An empty response, a non-zero subCode or
     * any exception gives an empty map. The parameter shadows the field: template, sign, types and
     * list come from the parameter, while charValue and the endpoint come from this.configuration.
     */
    @Override
    public Map<String, String> generatePoint2PointShortUrl(GenerateConfiguration configuration) {
        try {
            Map<String, String> resultMap = new HashMap<>();
            String templateId = configuration.getTemplateId();
            int aimType = configuration.getAimType();
            String urlCode = configuration.getUrlCode();
            //urlType 可能为空, 为空时赋值默认值1
            int urlType = StrUtil.isEmpty(configuration.getUrlType()) ? 1 : Integer.parseInt(configuration.getUrlType());
            String sign = configuration.getSign();
            // The first and last characters of the sign are cut, e.g. [Shop] becomes Shop. The
            // result is sent as the only entry of smsSigns.
            if (StrUtil.isNotEmpty(sign)) {
                sign = sign.substring(1, sign.length() - 1);
            }
            Integer count = configuration.getCount();
            JSONArray list = configuration.getList();
            JSONArray paramList = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = list.getJSONObject(i);
                JSONObject paramItem = new JSONObject();
                String mdn = obj.getString("mdn");
                String taskId = obj.getString("taskId");
                String spId = obj.getString("spId");
                String target = obj.getString("target");
                paramItem.put("custFlag", mdn);
                // custId joins task, sp and number with underscores; e.g. T1, S2 and 13800000000
                // give T1_S2_13800000000.
                String custId = taskId + "_" + spId + "_" + mdn;
                paramItem.put("custId", custId);
                // Each item overwrites this entry, so on success the returned map holds, besides
                // the number-to-link pairs, one custId entry from the last item.
                resultMap.put("custId", custId);
                // Only aimType 2 sends dynamic parameters. The JSON text in params is copied into
                // a TreeMap so the keys go out in sorted order, and each value is converted to a
                // string.
                if (aimType == 2) {
                    String dynamicParamsStr = obj.getString("params");
                    if (StrUtil.isNotEmpty(dynamicParamsStr)) {
                        JSONObject dyncParamsObject = JSONObject.parseObject(dynamicParamsStr);
                        Map<String, Object> aimTreeMap = new TreeMap<>(Comparator.naturalOrder());
                        for (String key : dyncParamsObject.keySet()) {
                            String value = dyncParamsObject.getString(key);
                            aimTreeMap.put(key, value);
                        }
                        paramItem.put("dyncParams", aimTreeMap);
                    }
                }
                paramItem.put("customUrl", target);
                paramList.add(paramItem);
            }

            JSONObject requestApiParams = new JSONObject();
            requestApiParams.put("tplId", templateId);
            requestApiParams.put("charValue", this.configuration.getCharValue());
            requestApiParams.put("paramList", paramList);
            requestApiParams.put("smsSigns", Collections.singletonList(sign));
            // showTimes is fixed at 10 here, and generationType carries urlType, which is 1 when
            // none was given.
            requestApiParams.put("showTimes", 10);
            requestApiParams.put("aimCodeType", aimType);
            requestApiParams.put("generationType", urlType);
            String requestParams = requestApiParams.toJSONString();
            //创蓝的请求使用header, 把渠道属性放到header中, 请求的json里不需要
            Map<String, String> header = geChuanglantHeader();
            long t = System.currentTimeMillis();
            String resp = HttpClientUtil.post(this.configuration.getCreateShortUrl(), requestParams, "utf-8", header);
            long t2 = System.currentTimeMillis();
            logger.info("url:" + this.configuration.getCreateShortUrl() + ",param:" + requestParams + ",header:" + header + ",resp:" + resp + ",t:" + (t2 - t) + "ms");
            if (resp == null || resp.length() == 0) {
                logger.error("申请短链接口响应为空！");
                return Collections.emptyMap();
            }
            JSONObject result = JSONObject.parseObject(resp);
            Integer code = result.getInteger("subCode");
            String message = result.getString("message");
            if (code != 0) {
                logger.error("申请短链接口请求失败 msg:{}", message);
                return Collections.emptyMap();
            } else {
                JSONObject data = result.getJSONObject("data");
                String tplId = data.getString("tplId");
                String activeMessage = data.getString("activeMessage");
                JSONArray dataList = data.getJSONArray("paramList");
                for (int i = 0; i < dataList.size(); i++) {
                    JSONObject resultItem = dataList.getJSONObject(i);
                    String custFlag = resultItem.getString("custFlag");
                    String aimUrl = resultItem.getString("aimUrl");
                    Integer resultCode = resultItem.getInteger("resultCode");
                    // Items with a non-zero resultCode are only logged, so their numbers are
                    // absent from the returned map.
                    if (resultCode != 0) {
                        String errorMessage = resultItem.getString("errorMessage");
                        logger.error("模板ID: " + tplId + ",手机号:" + custFlag + " 生成短链失败, error msg:{}", errorMessage);
                    } else {
                        resultMap.put(custFlag, aimUrl);
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            logger.error("AimMontnetsGenerateShortApi request error", e);
            return Collections.emptyMap();
        }
    }

    private String encrypt(String text) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(configuration.getAimPassword().getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] encryptedBytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encryptedBytes);
        } catch (Exception e) {
            logger.error("AES加密异常！" + e.getMessage(), e);
            return "";
        }
    }

    private String encrypt2(String text) {
        try {
            byte[] array = org.apache.commons.codec.binary.Base64.decodeBase64(configuration.getAimPassword());
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgenInit(kgen, array);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kgen.generateKey().getEncoded(), "AES"));
            byte[] encryptedBytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encryptedBytes);
        } catch (Exception e) {
            logger.error("AES加密异常！" + e.getMessage(), e);
            return "";
        }
    }

    private static void kgenInit(KeyGenerator kgen, byte[] bytes) throws NoSuchAlgorithmException {
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(bytes);
        kgen.init(128, secureRandom);
    }

    private String decrypt(String text) {
        byte[] textBytes = Base64.getDecoder().decode(text);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decryptedBytes = cipher.doFinal(textBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("AES解密异常！" + e.getMessage(), e);
            return "";
        }
    }
}
