/*
 * Performs the same two jobs as the other sender against a different endpoint: an XML number check
 * and a JSON link request. The number check sends the numbers unencrypted, each with a +86 prefix,
 * inside an XML document. processCheckPhoneResp reads the supported numbers back from address
 * elements for executeAimAbilitySmall. Link requests add URL normalization, an optional custom
 * short code and domain depending on urlType, and a showTimes taken from the count for aimType 1.
 * Both calls send getHeader5G() as headers and need setAimConfigration to have stored the
 * configuration first.
 */
package com.app.aim.service;

import cn.hutool.core.date.StopWatch;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;
import com.app.aim.util.HttpClientUtil;

import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Mobile5gYuexinSenderRunner extends AimApiSender{

	private static String AES_KEY = "apiPwd";

	@Override
	public void setAimConfigration(AimConfiguration configuration) {
		logger.info("init Mobile5gYuexinSenderRunner configuration:"+configuration);
		this.configuration = configuration;
	}
	@Override
	public ResultMsg executeAimAbilitySmall(List<String> mdnList) {
		logger.info("开始执行5g阅信撞库,号码数量:"+mdnList.size()+"个");
		int successCount = 0;
		List<String> syncSuccessList = new LinkedList<>();
		int failCount = 0;
		List<String> syncFailList = new LinkedList<>();
		//线程计时
		StopWatch threadTime = new StopWatch("AimSenderThread");
		threadTime.start();
		try {
			StringBuilder sbxml = new StringBuilder();
			sbxml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sbxml.append("<queryParams>");
			sbxml.append("<queryList>");
			// Each number becomes one address element, e.g. 13800000000 gives
			// <address>+8613800000000</address>; the template id follows in template/id.
			for(String s :mdnList) {
				sbxml.append("<address>");
				sbxml.append("+86"+s);
				sbxml.append("</address>");
			}
			sbxml.append("</queryList>");
			sbxml.append("<template>");
			sbxml.append("<id>");
			sbxml.append(this.configuration.getTemplateId());
			sbxml.append("</id>");
			sbxml.append("</template>");
			sbxml.append("</queryParams>");
			long t = System.currentTimeMillis();
			String response = HttpClientUtil.postXml(this.configuration.getQueryPhoneUrl(), sbxml.toString(), "utf-8", getHeader5G());
			long t2 = System.currentTimeMillis();
			logger.info("url:"+this.configuration.getQueryPhoneUrl()+",param"+sbxml+",mdns:"+mdnList+",resp:"+response+",t:"+(t2-t)+"ms");
			if (response == null || response.length() == 0) {
				logger.info("移动5g阅信撞库接口响应为空！");
				syncFailList.addAll(mdnList);
				failCount = mdnList.size();
				return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
			}
			// An empty list, which processCheckPhoneResp also returns when the XML cannot be
			// parsed, fails the whole batch.
			List<String> supMdns = processCheckPhoneResp(response);
			if (supMdns == null || supMdns.size() <= 0) {
				logger.error("移动阅信撞库接口 支持阅信手机号为空");
				syncFailList.addAll(mdnList);
				failCount = mdnList.size();
				return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
			}
			// Input numbers are matched in order against the parsed list; repeats in mdnList are
			// counted once per occurrence.
			for(String s :mdnList) {
				if (supMdns.contains(s)) {
					successCount++;
					syncSuccessList.add(s);
				} else {
					failCount++;
					syncFailList.add(s);
				}
			}
			logger.info("撞库结果，支持："+syncSuccessList+",不支持："+syncFailList);
			return new ResultMsg("success", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
		} catch (Exception e) {
			logger.error("AimSenderAbilityThread线程执行异常:" + e.getMessage(), e);
			syncFailList.addAll(mdnList);
			failCount = mdnList.size();
			return new ResultMsg("fail", successCount, syncSuccessList, failCount, syncFailList, mdnList.size());
		}
	}

	/**
	 * Returns the trimmed text of each address element directly under the root, with +86 removed.
	 * Parse errors are logged and return the list built so far instead of throwing.
	 */
	private List<String> processCheckPhoneResp(String resp) {
		List<String> result = new ArrayList<>();
		try {
			if (resp != null) {
				SAXReader reader = new SAXReader();
				// With this feature on, a document containing a DOCTYPE declaration is rejected
				// and ends in the catch block.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(resp));
				Element root = document.getRootElement();
				List<Element> list = root.elements("address");
				for (Element element : list) {
					String phone = element.getTextTrim();
					if (phone.startsWith("+86")) {
						// replace removes every +86 in the text, not only the leading one; numbers
						// without the prefix are kept unchanged.
						phone = phone.replace("+86", "");
					}
					result.add(phone);
				}
			}
		} catch (Exception e) {
			logger.info("processCheckPhoneResp error!"+e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns a map from custFlag to aimUrl for items whose resultCode is 0. Unlike the other
	 * sender it has no custId entry. The map is empty on an empty response, a non-zero subCode or
	 * any exception.
	 */
	@Override
	public Map<String, String> generatePoint2PointShortUrl(GenerateConfiguration configuration) {
		try {
			String templateId = configuration.getTemplateId();
			int aimType = configuration.getAimType();
			String domain = configuration.getDomain();
			String urlCode = configuration.getUrlCode();
			//urlType 可能为空, 为空时赋值默认值1
			int urlType = StrUtil.isEmpty(configuration.getUrlType()) ? 1 : Integer.parseInt(configuration.getUrlType());
			String sign = configuration.getSign();
			if(StrUtil.isNotEmpty(sign)){
				sign = sign.substring(1,sign.length()-1);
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
				// http/https开头, 则不处理, 直接赋值
				if (!target.startsWith("http://") && !target.startsWith("https://")) {
					target = "http://" + target;
				}
				paramItem.put("custFlag", mdn);
				String custId = taskId + "_" + spId + "_" + mdn;
				paramItem.put("custId", custId);
				if(aimType == 2){
					String dynamicParamsStr = obj.getString("params");
					if (StrUtil.isNotEmpty(dynamicParamsStr)) {
						JSONObject dyncParamsObject = JSONObject.parseObject(dynamicParamsStr);
						Map<String, Object> aimTreeMap = new TreeMap<>(Comparator.naturalOrder());
						for (String key : dyncParamsObject.keySet()) {
							String value = dyncParamsObject.getString(key);
							aimTreeMap.put(key,value);
						}
						paramItem.put("dyncParams", aimTreeMap);
					}
				}
				paramItem.put("customUrl", target);
				// urlType 2 sends the same urlCode as customShortCode on every item. Types 2 and 3
				// also add domain at the top level.
				if (urlType == 2) {
					paramItem.put("customShortCode", urlCode);
				}
				paramList.add(paramItem);
			}
			JSONObject requestApiParams = new JSONObject();
			requestApiParams.put("tplId", templateId);
			requestApiParams.put("paramList", paramList);
			requestApiParams.put("smsSigns", Collections.singletonList(sign));
			// showTimes is the configured count for aimType 1 and 1 for any other type.
			requestApiParams.put("showTimes", aimType==1 ? count : 1);
			requestApiParams.put("aimCodeType", aimType);
			requestApiParams.put("generationType", urlType);
			if(urlType == 2 || urlType == 3){
				requestApiParams.put("domain", domain);
			}
			String requestParams = requestApiParams.toJSONString();
			long t = System.currentTimeMillis();
			String resp = HttpClientUtil.post(this.configuration.getCreateShortUrl(), requestParams, "utf-8", getHeader5G());
			long t2 = System.currentTimeMillis();
			logger.info("url:"+this.configuration.getCreateShortUrl()+",param:"+requestParams+",resp:"+resp+",t:"+(t2-t)+"ms");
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
				Map<String, String> resultMap = new HashMap<>();
				JSONObject data = result.getJSONObject("data");
				String tplId = data.getString("tplId");
				String activeMessage = data.getString("activeMessage");
				JSONArray dataList = data.getJSONArray("paramList");
				for (int i = 0; i < dataList.size(); i++) {
					JSONObject resultItem = dataList.getJSONObject(i);
					String custFlag = resultItem.getString("custFlag");
					String aimUrl = resultItem.getString("aimUrl");
					Integer resultCode = resultItem.getInteger("resultCode");
					// Rejected items are only logged and left out of the map, so the caller sees
					// them only as missing numbers.
					if (resultCode != 0) {
						String errorMessage = resultItem.getString("errorMessage");
						logger.error("模板ID: " + tplId + ",手机号:" + custFlag + " 生成短链失败, error msg:{}", errorMessage);
					} else {
						resultMap.put(custFlag, aimUrl);
					}
				}
				return resultMap;
			}
		} catch (Exception e) {
			logger.error("AimMontnetsGenerateShortApi request error", e);
			return Collections.emptyMap();
		}
	}

	private static void kgenInit(KeyGenerator kgen, byte[] bytes) throws NoSuchAlgorithmException {
		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
		secureRandom.setSeed(bytes);
		kgen.init(128, secureRandom);
	}

}
