/*
 * Each run posts the batch as one comma-joined mobiles string with the template id and turns the
 * comma-joined data of the answer into a set. It then sorts every number of the batch by
 * membership in that set. Any failure of the query leaves the set empty and sends the whole batch
 * to the fail file: a bad status, an empty body, a missing or non-zero subCode, or an exception.
 * The counters are shared with the caller, which can sum them across batches.
 */
package com.app.aim.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks one batch of numbers through the shared queryAimAbility request and writes each number to
 * the success or fail file. The request and both writers are shared by every batch of the pool, so
 * sending and writing happen under the write lock.
 */
public class AimSenderAbilityThread implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(AimSenderAbilityThread.class);

    private final List<String> mdns;
    private final BufferedWriter successWriter;
    private final BufferedWriter failWriter;
    private final ReadWriteLock lock;
    /**
     * The same request object serves every batch; each query replaces its body before executing
     * it.
     */
    private final HttpRequest request;
    private final AtomicLong successCount;
    private final AtomicLong failCount;
    private final AimConfiguration configuration;

    public AimSenderAbilityThread(List<String> mdns, BufferedWriter successWriter, BufferedWriter failWriter, ReadWriteLock lock,
                                  HttpRequest request, AtomicLong successCount, AtomicLong failCount, AimConfiguration configuration) {
        this.mdns = mdns;
        this.successWriter = successWriter;
        this.failWriter = failWriter;
        this.lock = lock;
        this.request = request;
        this.successCount = successCount;
        this.failCount = failCount;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        // Stays empty when query throws, which sends every number of the batch to the fail file.
        Set<String> supported = Collections.emptySet();
        try {
            supported = query();
        } catch (Exception e) {
            logger.error("AIM能力查询失败,号码数量:" + mdns.size() + "," + e.getMessage(), e);
        }
        // Held across the whole batch so its lines are not interleaved with another batch writing
        // to the same files.
        lock.writeLock().lock();
        try {
            for (String mdn : mdns) {
                // This is an exact string match, so a number the server returns in another form,
                // such as with a prefix, counts as failed.
                if (supported.contains(mdn)) {
                    successWriter.write(mdn);
                    successWriter.newLine();
                    successCount.incrementAndGet();
                } else {
                    failWriter.write(mdn);
                    failWriter.newLine();
                    failCount.incrementAndGet();
                }
            }
        } catch (IOException e) {
            logger.error("写入AIM结果文件失败:" + e.getMessage(), e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the numbers of the batch that the server reports as supported, or an empty set when
     * the answer is unsuccessful.
     */
    private Set<String> query() {
        JSONObject params = new JSONObject();
        params.put("tplId", configuration.getTemplateId());
        params.put("mobiles", String.join(",", mdns));
        String body;
        // Setting the body and executing must not be split, or another batch could replace the
        // body in between.
        lock.writeLock().lock();
        try (HttpResponse response = request.body(params.toJSONString()).execute()) {
            if (!response.isOk()) {
                logger.error("queryAimAbility http status:" + response.getStatus());
                return Collections.emptySet();
            }
            body = response.body();
        } finally {
            lock.writeLock().unlock();
        }
        logger.info("queryAimAbility result:{}", body);
        if (StrUtil.isEmpty(body)) {
            logger.error("queryAimAbility result is empty");
            return Collections.emptySet();
        }
        JSONObject result = JSONObject.parseObject(body);
        Integer subCode = result.getInteger("subCode");
        // A missing subCode counts as failure; a rejected account gets a non-zero one, as the
        // wrong-password test expects.
        if (subCode == null || subCode != 0) {
            logger.error("queryAimAbility subCode:" + subCode + ", message:" + result.getString("message"));
            return Collections.emptySet();
        }
        String data = result.getString("data");
        // Data 13800000001,13800000003 gives a set of those two numbers; empty or absent data
        // gives an empty set.
        return StrUtil.isEmpty(data) ? Collections.emptySet() : new HashSet<>(Arrays.asList(data.split(",")));
    }
}
