/*
 * Reads a file of phone numbers, one per line, and splits it into batches of a configurable size.
 * Each batch goes to a fixed-size thread pool as an AimSenderAbilityThread task. Every task gets
 * the same success and fail writers, read-write lock, HTTP request object and atomic counters. The
 * method waits for the pool to terminate, then flushes the writers and reports the counters. A
 * second method sends a list of numbers and target URLs in one JSON request to a short-link
 * service and maps each accepted number to its returned link. A private helper posts one long URL
 * to a configured endpoint and returns a single short URL.
 */
package com.app.aim.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.ResultMsg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Relies on the logger, the configuration field and initHttpMethod inherited from AimSender.
 */
public class AimSenderRunner extends AimSender {
    /**
     * The core size is 10 and the task queue is an unbounded LinkedBlockingQueue, so the executor
     * never starts more than 10 threads and extra batches wait in the queue. The caller-runs
     * rejection policy applies only if a task is submitted after shutdown.
     */
    @Override
    public ResultMsg executeAimAbility(String aimMdnFile, Integer containerSize) {
       // 创建线程池并设置线程池参数
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                10, // 核心线程池大小
                20, // 最大线程池大小
                0, //空闲线程存活时间
                TimeUnit.MILLISECONDS, //空闲线程存活时间的时间单位
                new LinkedBlockingQueue<Runnable>(), // 任务队列
                new ThreadFactoryBuilder().setNamePrefix("aim-worker-thread-").build() , // 线程工厂
                new ThreadPoolExecutor.CallerRunsPolicy() // 拒绝策略
        );
        logger.info("分包大小:"+containerSize+",aim file:"+aimMdnFile);
        //文件是否存在
        boolean exist = FileUtil.exist(aimMdnFile);
        // A missing input file returns the fail result before any stopwatch starts or any output
        // file is created.
        if(!exist){
            logger.warn("梦网AIM文件不存在:{}",aimMdnFile);
            return new ResultMsg("fail",0L, 0L,"","",0L);
        }
        StopWatch stopWatch = new StopWatch("TotalTime");
        stopWatch.start();
        BufferedReader aimFileReader=null;
        BufferedWriter aimSuccessFileWriter = null;
        BufferedWriter aimFailFileWriter = null;
        try {
            // 每次读及验证short_code的数量
            if (containerSize == null) {
                // A null batch size falls back to 100 numbers per task.
                containerSize = 100;
            }
            aimFileReader = FileUtil.getUtf8Reader(aimMdnFile);
            //进行分包，输出成功和失败结果文件。
            String folder = FileUtil.getParent(aimMdnFile, 1);
            // The millisecond timestamp prefixes both output files, so runs that start in
            // different milliseconds write to separate file pairs in the input file's directory.
            String today = DateUtil.format(new Date(),"yyyyMMddHHmmssSSS");
            String aimSuccessFile=folder+"/"+today+"_aim_success.txt";
            String aimFailFile=folder+"/"+today+"_aim_fail.txt";
            // 创建输出文件writer
            aimSuccessFileWriter = new BufferedWriter(new FileWriter(aimSuccessFile, true));
            aimFailFileWriter = new BufferedWriter(new FileWriter(aimFailFile, true));
            String line;
           // 创建存放手机号列表
            List<String> container =new LinkedList<>();
            // 创建读写锁
            ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
            // 构建查询AIM能力的http对象
            HttpRequest httpRequest = initHttpMethod("https://cap-aim.monyun.cn:57125/ApiService/v1/AddressManage/queryAimAbility");
            //读取的号码总数
            long totalCount =0;
            //用来记录赋值给子线程的手机号数量，即处理成功的数量
            AtomicLong successCount = new AtomicLong(0);
            AtomicLong failCount = new AtomicLong(0);
            // This watch measures reading, submitting and waiting for every task, but not the
            // early file check.
            StopWatch threadTime = new StopWatch("AimSenderThread");
            threadTime.start();
            // Every line is trimmed and counted, including blank ones, so totalCount equals the
            // number of lines in the file.
            while ((line = aimFileReader.readLine()) != null) {
                String mdn=line.trim();
                container.add(mdn);
                totalCount++;
                logger.info("container size:"+container.size()+",setting size:"+containerSize);
                //数量相等时
                if (container.size() == containerSize) {
                    // The task gets its own copy because container is cleared and refilled right
                    // after submission while the task may still be running.
                    List<String> aimMdnList = new ArrayList<>();
                    aimMdnList.addAll(container);
                    // 使用线程池内的线程执行请求
                    try {
                        //调用线程
                        executor.execute(new AimSenderAbilityThread(aimMdnList, aimSuccessFileWriter, aimFailFileWriter, readWriteLock, httpRequest,
                                successCount,
                                failCount,configuration));
                    } catch (Exception e) {
                        logger.error("AimSenderAbilityThread线程执行异常:"+e.getMessage(),e);
                    }
                    //把容器中的数据清除
                    container.clear();
                }
            }
            //处理最后批次的数据,判断是否还有剩余数量小于分包数量,若有则需要再由一个线程进行处理
            if(container.size()>0){
                List<String> lastContainer = new ArrayList<>();
                lastContainer.addAll(container);
                try {
                    //调用线程
                    executor.execute(new AimSenderAbilityThread(lastContainer, aimSuccessFileWriter, aimFailFileWriter, readWriteLock, httpRequest,
                            successCount,
                            failCount,configuration));
                } catch (Exception e) {
                    logger.error("AimSenderAbilityThread线程执行异常:"+e.getMessage(),e);
                }
            }
            // 关闭线程池
            executor.shutdown();
            // shutdown only stops new submissions. Polling once a second blocks until every queued
            // batch has finished, so the counters are final before they are read.
            while (!executor.isTerminated()) {
              Thread.sleep(1000);
            }
            // Flushing waits until the pool has terminated, so the buffers hold every task's
            // output when they are written to disk.
            aimFailFileWriter.flush();
            aimSuccessFileWriter.flush();
            threadTime.stop();
            logger.info(threadTime.getId()+"耗时 {} ms", threadTime.getTotalTimeMillis());
            // The success and fail counts come from the atomics the tasks update. totalCount is
            // the number of lines read, so it can differ from their sum.
            return new ResultMsg("success",successCount.get(), failCount.get(),aimSuccessFile,aimFailFile,totalCount);
        } catch (IOException | InterruptedException e) {
            // On a read error or an interrupt, the method stops the pool, closes the streams and
            // falls through to the fail result with zero counts.
            logger.error("读取文件失败:"+aimMdnFile,e);
        }finally {
            // This also runs after a successful return. By then the pool has already terminated.
            // On the error path it discards queued batches and interrupts running ones before the
            // writers they share are closed.
            executor.shutdownNow();
            if(aimFailFileWriter!=null){
                    try {
                        aimFailFileWriter.close();
                    } catch (IOException e) {
                       logger.error("关闭aimFailFileWriter失败",e);
                    }
            }
            if(aimSuccessFileWriter!=null){
                try {
                    aimSuccessFileWriter.close();
                } catch (IOException e) {
                    logger.error("关闭aimSuccessFileWriter失败",e);
                }
            }
            if(aimFileReader!=null){
                try {
                    aimFileReader.close();
                } catch (IOException e) {
                    logger.error("关闭文件流失败:"+aimMdnFile,e);
                }
            }
        }
        // This point is reached only when the try block did not return, that is, after an
        // IOException or an interrupt.
        stopWatch.stop();
        logger.info(stopWatch.getId()+"耗时 "+stopWatch.getTotalTimeMillis()+" ms");
        return new ResultMsg("fail",0L, 0L,"","",0L);
    }

    /**
     * aim短链生成接口请求，注意本接口使用的是梦网申请aim短链生成接口
     */
    @Override
    public Map<String, String> generateShortUrl(JSONObject params){
        // The inner catch handles failures while building the request or reading the response. The
        // outer catch also logs the incoming params.
        try {
            try {
                String templateId = params.getString("templateId");
                // aimType is unboxed into an int, so a missing value throws and the method returns
                // an empty map.
                int aimType = params.getInteger("aimType");
                String domain = params.getString("domain");
                String taskId = params.getString("taskId");
                String spId = params.getString("spId");
                String sign = params.getString("sign");
                // The first and last characters of the sign are removed. A 5-character sign keeps
                // its middle 3, and a 1-character sign throws, which leads to an empty map.
                if(StrUtil.isNotEmpty(sign)){
                    sign=sign.substring(1,sign.length()-1);
                }
                Integer count = params.getInteger("count");
                JSONArray list = params.getJSONArray("list");

                JSONArray paramList= new JSONArray();
                // 1,循环拼接url、和短链code大参数数组
                for (int i = 0; i < list.size(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    JSONObject paramItem = new JSONObject();
                    String mdn = obj.getString("mdn");
                    String taskIdStr = obj.getString("taskId");
                    String target = obj.getString("target");
                    paramItem.put("custFlag", mdn);
                    paramItem.put("custId", taskIdStr);
                    //固定短链
                    if (aimType == 2) {
                        String dynamicParamsStr = obj.getString("params");
                        if(StrUtil.isNotEmpty(dynamicParamsStr)){
                            JSONObject dyncParamsObject = JSONObject.parseObject(dynamicParamsStr);
                            //TreeMap自然排序：通过传入一个比较器（Comparator）到构造器，后续的所有元素将按照“该比较器”进行排序
                            Map<String, Object> aimTreeMap = new TreeMap<>(Comparator.naturalOrder());
                            //根据key升序排序
                            for (String key : dyncParamsObject.keySet()) {
                                // 取出value
                                String value = dyncParamsObject.getString(key);
                                aimTreeMap.put(key, value);
                            }
                            paramItem.put("dyncParams",aimTreeMap);
                        }
                    }
                    // The target URL is passed unchanged, with no scheme added.
                    paramItem.put("customUrl",target);
                    paramList.add(paramItem);
                }
                // 2,定制http请求参数
                String url = "https://surl-aim.monyun.cn:57126/ApiService/v1/SCodeManage/applyAimUrl";
                HttpRequest httpRequest = initHttpMethod(url);
                JSONObject requestApiParams = new JSONObject();
                requestApiParams.put("tplId", templateId);
                requestApiParams.put("paramList", paramList);
                // The single sign is wrapped in a one-element list.
                requestApiParams.put("smsSigns", Collections.singletonList(sign));
                // 3,普通短链会展逻辑，一次性短链会展次数=显示数量，其他类型会展次数固定为3
                requestApiParams.put("showTimes", aimType==1? count : 3);

                // 4,短链类型1：一次性短链  2：固定短链 3：永久短链
                requestApiParams.put("aimCodeType", aimType);
                // 5,若是固定短链，本参数必传
                if (aimType == 2) {
                    // 生成方式:1:系统自动生成长串 2：客户自定义自带长串  本参数对永久短链不生效。
                    requestApiParams.put("generationType", 1);
                }
                // The request also carries showTimes (count for aimType 1, otherwise 3) and, for
                // aimType 2 only, generationType 1.
                logger.info("请求梦网短链生成接口参数:" + requestApiParams.toJSONString());
                // try-with-resources closes the HTTP response on every return path inside this
                // block.
                try(HttpResponse response = httpRequest.body(requestApiParams.toJSONString()).execute()) {
                    if (response == null || !response.isOk()) {
                        logger.error("AimMontnetsGenerateShortApi result is null");
                        return Collections.emptyMap();
                    }
                    String body = response.body();
                    logger.info("AimMontnetsGenerateShortApi result:{}", body);
                    if (StrUtil.isEmpty(body)) {
                        logger.error("AimMontnetsGenerateShortApi result is null");
                        return Collections.emptyMap();
                    }
                    JSONObject result = JSONObject.parseObject(body);
                    Integer code = result.getInteger("subCode");
                    String message = result.getString("message");
                    // Any non-zero subCode rejects the whole batch. A missing subCode fails on
                    // unboxing and is caught below, also giving an empty map.
                    if (code != 0) {
                        logger.error("AimMontnetsGenerateShortApi request code is not success code, error msg:{}", message);
                        return Collections.emptyMap();
                    }
                    Map<String,String> resultMap = new HashMap<>();
                    JSONObject data =  result.getJSONObject("data");
                    String tplId = data.getString("tplId");
                    JSONArray dataList =  data.getJSONArray("paramList");
                    // Items with a non-zero resultCode are logged and left out, so the map may
                    // hold fewer entries than were sent. If two items share a custFlag, the later
                    // aimUrl replaces the earlier one.
                    for (int i = 0; i < dataList.size(); i++) {
                        JSONObject resultItem = dataList.getJSONObject(i);
                        String custFlag = resultItem.getString("custFlag");
                        String aimUrl = resultItem.getString("aimUrl");
                        Integer rc = resultItem.getInteger("resultCode");
                        if(rc!=0){
                            String errorMessage = resultItem.getString("errorMessage");
                            logger.error("模板ID: "+tplId+",手机号:" + custFlag + " 生成短链失败, error msg:{}", errorMessage);
                            continue;
                        }
                        resultMap.put(custFlag, aimUrl);
                    }
                    return resultMap;
                }
            }catch(Exception e){
                logger.error("AimMontnetsGenerateShortApi request error", e);
                return Collections.emptyMap();
            }
        } catch (Exception e) {
            logger.error("aim生成短链异常,params: {}", params, e);
            return Collections.emptyMap();
        }
    }
    /**
     * 生成短链
     *
     * @param spId     商户编号
     * @param taskId   任务id
     * @param mdn      目标号码
     * @param domain   域名
     * @param longUrl  长链接
     * @return 生成的短链
     */
    private String generateSystemShortUrlCode(String spId, String taskId, String mdn, String domain, String longUrl) {
        // Times one form-encoded POST to the configured short-URL path and returns the url field,
        // or null on any failure.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Map<String, Object> params = new HashMap<>();
        params.put("spId", spId);
        params.put("taskId", taskId);
        params.put("mdn", mdn);
        params.put("type", "1");
        params.put("domainName", domain);
        logger.info("longUrl:" + longUrl);
        if (StrUtil.isNotEmpty(longUrl)) {
            if (longUrl.startsWith("http://") || longUrl.startsWith("https://")) {
                params.put("longUrl", longUrl);
            } else {
                params.put("longUrl", "http://" + longUrl);
            }
        }
        try {
            String result = HttpUtil.post(configuration.getShortUrlRequestPath(), params);
            JSONObject resultObj = JSONObject.parseObject(result);
            stopWatch.stop();
            logger.info("generateSystemShortUrlCode params:" + params + ",cost:" + stopWatch.getTotalTimeMillis() + "ms");
            // Only the exact string "0" in the result field counts as success. A missing field or
            // any other code returns null.
            if (!"0".equals(resultObj.getString("result"))) {
                return null;
            }
            return resultObj.getString("url");
        } catch (Exception e) {
            logger.error("调用本地短链异常,params: {}", params, e);
            return null;
        }
    }

}
