/*
 * Plain holder of a point-to-point short-link request: template, message type, sign, count and the
 * per-number items, plus domain, urlCode and urlType for links on a chosen domain. It does no
 * checking of its own.
 */
package com.app.aim.entity;

import com.alibaba.fastjson.JSONArray;

/**
 * Point-to-point short-link request read by the senders' generatePoint2PointShortUrl. Each item of
 * list carries mdn, taskId, spId, target and, for aimType 2, params.
 */
public class GenerateConfiguration {

    private String templateId;

    /**
     * This is a primitive, so an unset type reads 0, while an unset count stays null.
     */
    private int aimType;

    private String domain;

    private String urlCode;

    private String urlType;

    private String sign;

    private Integer count;

    private JSONArray list;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public int getAimType() {
        return aimType;
    }

    public void setAimType(int aimType) {
        this.aimType = aimType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUrlCode() {
        return urlCode;
    }

    public void setUrlCode(String urlCode) {
        this.urlCode = urlCode;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }
}
