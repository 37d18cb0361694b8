/*
 * Abstract base for the file-based sender: it holds the injected AimConfiguration and builds
 * authenticated requests by handing that configuration to the static AimApiSender.initHttpMethod,
 * so both sender families sign requests alike.
 */
package com.app.aim.service;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.ResultMsg;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent of the file-based sender. setAimConfigration must run before any request is built.
 */
public abstract class AimSender {

    /**
     * Built from AimSender.class, so subclasses log under this class's name.
     */
    protected final Logger logger = LoggerFactory.getLogger(AimSender.class);

    protected AimConfiguration configuration;

    /**
     * AIM接口注入配置信息
     */
    public void setAimConfigration(AimConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * 按文件分包执行AIM能力查询
     */
    public abstract ResultMsg executeAimAbility(String aimMdnFile, Integer containerSize);

    /**
     * 生成短链接
     */
    public abstract Map<String, String> generateShortUrl(JSONObject params);

    /**
     * 初始化合法的接口请求，与AimApiSender相同的认证头
     */
    protected final HttpRequest initHttpMethod(String httpUrl) {
        // Reads configuration at call time, so a later setAimConfigration affects requests built
        // afterwards.
        return AimApiSender.initHttpMethod(httpUrl, configuration, logger);
    }
}
