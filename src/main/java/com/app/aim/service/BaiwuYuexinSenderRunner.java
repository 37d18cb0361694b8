/*
 * Implements the sender contract for one provider, using the configuration stored by
 * setAimConfigration. The ability check makes no request and reports every number as supported.
 * The point-to-point method builds one JSON request for all list entries and authenticates it with
 * an MD5 digest of the account, the password and a fresh UUID. It posts the request and maps each
 * successful entry back to its phone number through the composite custFlag. A static helper seeds
 * a SHA1PRNG instance and initializes a KeyGenerator for 128-bit keys.
 */
package com.app.aim.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;
import com.app.aim.util.HttpClientUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.KeyGenerator;

/**
 * Inherits the logger and the configuration field from AimApiSender.
 */
public class BaiwuYuexinSenderRunner extends AimApiSender {




    /**
     * 初始化aim配置信息
     *
     * @param configuration aim配置信息
     */
    @Override
    public void setAimConfigration(AimConfiguration configuration) {
        // The stored configuration supplies the account, the password and the create-short-URL
        // endpoint read by generatePoint2PointShortUrl, so it must be set before that method is
        // called.
        logger.info("init BaiwuYuexinSenderRunner configuration:" + configuration);
        this.configuration = configuration;
    }

    /**
     * 百悟阅信接口检验号码是否支持AIM
     * 当前全部号码直接作为支持返回
     */
    @Override
    public ResultMsg executeAimAbilitySmall(List<String> mdnList) {
        // Every input number goes to the success list and the fail list stays empty. For three
        // numbers the result is success 3, fail 0, total 3.
        logger.info("开始执行百悟阅信撞库,号码数量:" + mdnList.size() + "个");
        int successCount = 0;
        List<String> syncSuccessList = new LinkedList<>();
        int failCount = 0;
        List<String> syncFailList = new LinkedList<>();
        try {
            for (String s : mdnList) {
                syncSuccessList.add(s);
                successCount++;
            }
            logger.info("百悟阅信撞库结果，支持：" + syncSuccessList + ",不支持：" + syncFailList);
            return new ResultMsg("success", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
        } catch (Exception e) {
            logger.error("AimSenderAbilityThread线程执行异常:" + e.getMessage(), e);
            // If an exception does occur, the whole input list is reported as failed, with the
            // fail count equal to its size.
            syncFailList.addAll(mdnList);
            failCount = mdnList.size();
            return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
        }
    }


    /**
     * aim点对点短链生成接口请求
     */
    @Override
    public Map<String, String> generatePoint2PointShortUrl(GenerateConfiguration configuration) {
        // Any exception, including a bad urlType string, a null list or a null count for aimType
        // 1, is logged and gives an empty map.
        try {
            String templateId = configuration.getTemplateId();
            int aimType = configuration.getAimType();
            String domain = configuration.getDomain();
            //短链如果是短链类型2,短链则是：shortCode
            String urlCode = configuration.getUrlCode();
            //autoModel	自然码 userModel	客户自定义短链URL mwUrl	梦网自带短链URL
            int urlType = StrUtil.isEmpty(configuration.getUrlType()) ? 1 : Integer.parseInt(configuration.getUrlType());
            // As in the other sender, the sign loses its first and last characters before it is
            // sent as smsSign.
            String sign = configuration.getSign();
            if (StrUtil.isNotEmpty(sign)) {
                sign = sign.substring(1, sign.length() - 1);
            }
            Integer count = configuration.getCount();
            JSONArray list = configuration.getList();

            JSONArray paramList = new JSONArray();
            // 1,循环拼接url、和短链code大参数数组
            String custId = "";
            // Each entry is sent with a custFlag built from its taskId, spId and mdn, joined by
            // underscores.
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = list.getJSONObject(i);
                JSONObject paramItem = new JSONObject();
                String mdn = obj.getString("mdn");
                String taskId = obj.getString("taskId");
                String spId = obj.getString("spId");
                String target = obj.getString("target");
                if (!target.startsWith("http://") && !target.startsWith("https://")) {
                    target = "http://" + target;
                }
                // Because custId is overwritten on every pass, taskName below takes the last
                // entry's id. An empty list leaves it "".
                custId = taskId + "_" + spId + "_" + mdn;
                paramItem.put("custFlag", custId);
                //固定短链
                if (aimType == 2) {
                    String dynamicParamsStr = obj.getString("params");
                    if (StrUtil.isNotEmpty(dynamicParamsStr)) {
                        JSONObject dyncParamsObject = JSONObject.parseObject(dynamicParamsStr);
                        //TreeMap自然排序：通过传入一个比较器（Comparator）到构造器，后续的所有元素将按照“该比较器”进行排序
                        Map<String, Object> aimTreeMap = new TreeMap<>(Comparator.naturalOrder());
                        //根据key升序排序
                        for (String key : dyncParamsObject.keySet()) {
                            // 取出value
                            String value = dyncParamsObject.getString(key);
                            aimTreeMap.put(key, value);
                        }
                        paramItem.put("dynamicParams", aimTreeMap);
                    }
                }
                paramItem.put("custUrl", target);
                // 只传递短链码作为参数
                if (urlType == 2) {
                    // With urlType 2, every item carries the same urlCode. With urlType 3, it is
                    // prefixed with the domain and a slash. urlType 1 adds neither.
                    paramItem.put("shortCode", urlCode);
                }
                // 传递域名拼接短链码作为参数
                if (urlType == 3) {
                    paramItem.put("shortUrl", domain + "/" + urlCode);
                }
                paramList.add(paramItem);
            }
            JSONObject requestApiParams = new JSONObject();
            //事务id
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String account = this.configuration.getAimAccount();
            String pwd = this.configuration.getAimPassword();
            // The password field holds the MD5 hex of account, password and UUID joined together,
            // not the password itself.
            String token = DigestUtil.md5Hex(account + pwd + uuid);
            requestApiParams.put("transactionId", uuid);
            requestApiParams.put("account", account);
            //密码
            requestApiParams.put("password", token);
            requestApiParams.put("aimCodeType", aimType);
            requestApiParams.put("modelId", templateId);
            //taskName 使用custId（taskID+spID+手机号码）
            requestApiParams.put("taskName", custId);
            // The request also sets resolvingTimes (count times 10 for aimType 1, so a count of 3
            // gives 30, otherwise 1) and expirationTime.
            requestApiParams.put("smsSign", sign);
            //解析次数
            requestApiParams.put("resolvingTimes", aimType == 1 ? count * 10 : 1);
            //过期时间：一次性短链60天，固定短链和永久短链7天
            int expirationTime = 60;
            // Types 2 and 3 expire after 7. Type 1 and any other value keep 60.
            if (aimType == 2 || aimType == 3) {
                expirationTime = 7;
            }
            requestApiParams.put("expirationTime", expirationTime);
            //短链生成方式  1开头code 不足变8位  2域名短链一体化 无下发域名 3域名短链一体化
            requestApiParams.put("genShortUrlType", urlType);
            // genShortUrlType is urlType, which defaults to 1 when the configuration leaves it
            // empty.
            requestApiParams.put("domain", domain);
            requestApiParams.put("params", paramList);
            // The whole request is posted as UTF-8 to the configured create-short-URL endpoint. A
            // null or empty reply returns an empty map.
            String resp = HttpClientUtil.post(this.configuration.getCreateShortUrl(), requestApiParams, "utf-8");
            logger.info("url:" + this.configuration.getCreateShortUrl() + ",param:" + requestApiParams + ",resp:" + resp);
            if (resp == null || resp.length() == 0) {
                logger.error("申请短链接口响应为空！");
                return Collections.emptyMap();
            }
            JSONObject result = JSONObject.parseObject(resp);
            //响应码
            String code = result.getString("code");
            //响应信息
            String message = result.getString("msg");
            //请求失败
            if (!"00000".equals(code)) {
                // Only the exact code "00000" counts as success. Any other code rejects the whole
                // request.
                logger.error("申请短链接口请求失败 msg:{}", message);
                return Collections.emptyMap();
            }
            Map<String, String> resultMap = new HashMap<>();
            JSONObject data = result.getJSONObject("data");
            //模板id
            String modelId = data.getString("modelId");
            //返回的短链参数列表
            JSONArray dataList = data.getJSONArray("params");
            // Items with a non-zero resultCode are logged and skipped, so the returned map holds
            // only successful entries.
            for (int i = 0; i < dataList.size(); i++) {
                JSONObject resultItem = dataList.getJSONObject(i);
                //客户业务id
                String custFlag = resultItem.getString("custFlag");
                //custFlag格式：taskId_spId_手机号码
                String[] group = custFlag.split("_");
                //返回的一次性短链
                String aimUrl = resultItem.getString("aimUrl");
                //响应码，0是成功，非0是失败
                Integer rc = resultItem.getInteger("resultCode");
                if (rc != 0) {
                    String errorMessage = resultItem.getString("errorMessage");
                    logger.error("模板ID: " + modelId + ",id:" + custFlag + " 生成短链失败, error msg:{}", errorMessage);
                    continue;
                }
                // The custFlag is split on underscores to recover the phone number. For example,
                // "7_12_555" maps to key "555". A flag with fewer than three parts is used whole
                // as the key.
                if (group.length >= 3) {
                    resultMap.put(group[2], aimUrl);
                } else {
                    resultMap.put(custFlag, aimUrl);
                }
            }
            return resultMap;
        } catch (Exception e) {
            logger.error("AimMontnetsGenerateShortApi request error", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 使用指定种子的SHA1PRNG随机数初始化密钥生成器
     */
    private static void kgenInit(KeyGenerator kgen, byte[] bytes) throws NoSuchAlgorithmException {
        // Seeding before first use makes the generated key depend on the seed bytes given, and
        // init fixes the key length at 128 bits.
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(bytes);
        //初始化128位密钥生成器
        kgen.init(128, secureRandom);
    }


}
