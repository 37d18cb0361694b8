package com.app.aim.service;

import static org.junit.Assert.assertEquals;

import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.ResultMsg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class YuexinSenderRunnerTest {

    @Test
    public void baiwuCountsEveryNumberAsSupported() {
        BaiwuYuexinSenderRunner runner = new BaiwuYuexinSenderRunner();
        runner.setAimConfigration(new AimConfiguration("baiwu01", "baiwuPass", null, "tpl-1"));
        List<String> mdns = Arrays.asList("13800000001", "13800000002", "13900000003");
        ResultMsg result = runner.executeAimAbilitySmall(mdns);
        assertEquals(ResultMsg.SUCCESS, result.getResult());
        assertEquals(3, result.getSuccessCount());
        assertEquals(mdns, result.getSuccessList());
        assertEquals(0, result.getFailCount());
        assertEquals(Collections.emptyList(), result.getFailList());
        assertEquals(3, result.getTotalCount());
    }
}
