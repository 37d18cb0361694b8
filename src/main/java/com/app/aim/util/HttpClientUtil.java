/*
 * Wraps hutool's HttpRequest for JSON and XML posts. Every overload ends in send, which logs and
 * turns both an unsuccessful status and any exception into null.
 */
package com.app.aim.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a body in the given charset with the given headers and returns the response body, or null
 * when the request cannot be made or is answered with an unsuccessful HTTP status.
 */
public class HttpClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    public static String post(String url, JSONObject json, String charset, Map<String, String> headers) {
        // The json is serialised with fastjson before send's try block, so a null json throws
        // NullPointerException instead of returning null.
        return post(url, json.toJSONString(), charset, headers);
    }

    public static String post(String url, String json, String charset, Map<String, String> headers) {
        return send(url, json, "application/json", charset, headers);
    }

    public static String post(String url, JSONObject json, String charset) {
        return post(url, json, charset, Collections.emptyMap());
    }

    public static String postXml(String url, String xml, String charset, Map<String, String> headers) {
        return send(url, xml, "application/xml", charset, headers);
    }

    private static String send(String url, String body, String contentType, String charset, Map<String, String> headers) {
        // The charset both encodes the body and names it in Content-Type, so UTF-8 gives
        // application/json; charset=UTF-8. The true flag lets the given headers replace any of the
        // same name.
        try (HttpResponse response = HttpRequest.post(url).charset(charset).headerMap(headers, true)
                .body(body, contentType + "; charset=" + charset).execute()) {
            // isOk accepts only 2xx statuses; the body of an error answer is dropped.
            if (!response.isOk()) {
                logger.error("请求失败:" + url + ",http status:" + response.getStatus());
                return null;
            }
            return response.body();
        } catch (Exception e) {
            logger.error("请求失败:" + url + "," + e.getMessage(), e);
            return null;
        }
    }
}
