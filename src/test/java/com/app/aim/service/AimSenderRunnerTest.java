/*
 * Tests the file-based AimSenderRunner against the AimStandIn server. A number file is split into
 * success and fail files, whose lines and counts are checked, and a missing file gives FAIL with
 * zero counts. A wrong password sends every number to the fail file, and generateShortUrl returns
 * a link, keyed by mdn, for each item with a target. Each test builds its own runner and temporary
 * number file.
 */
package com.app.aim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.ResultMsg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AimStandIn;

public class AimSenderRunnerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starting the server only takes effect once per JVM, so this class and YuexinSenderRunnerTest
     * can both call it; the stubs path resolves against the working directory.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        AimStandIn.start(Paths.get("stubs"));
    }

    private static AimSenderRunner runner(String password) {
        AimSenderRunner runner = new AimSenderRunner();
        runner.setAimConfigration(new AimConfiguration("aim01", password, null, "tpl-9"));
        return runner;
    }

    /**
     * newFile uses a fixed name, so each test may call this only once; a second call throws
     * because the file exists.
     */
    private File numberFile(String... mdns) throws Exception {
        File file = folder.newFile("mdns.txt");
        Files.write(file.toPath(), Arrays.asList(mdns), StandardCharsets.UTF_8);
        return file;
    }

    private static List<String> lines(String file) throws Exception {
        return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
    }

    @Test
    public void fileCheckSplitsSupportedAndUnsupportedNumbers() throws Exception {
        File file = numberFile("13800000001", "13800000002", "13800000003", "13800000004", "13900000005");
        ResultMsg result = runner("aimPass01").executeAimAbility(file.getPath(), 2);
        assertEquals(ResultMsg.SUCCESS, result.getResult());
        assertEquals(5, result.getTotalCount());
        assertEquals(3, result.getSuccessCount());
        assertEquals(2, result.getFailCount());
        List<String> success = lines(result.getSuccessFile());
        // Batches can finish in any order, so the file lines are sorted before comparing.
        Collections.sort(success);
        assertEquals(Arrays.asList("13800000001", "13800000003", "13900000005"), success);
        List<String> fail = lines(result.getFailFile());
        Collections.sort(fail);
        assertEquals(Arrays.asList("13800000002", "13800000004"), fail);
        // Result files are created beside the input file.
        assertEquals(file.getParent(), new File(result.getSuccessFile()).getParent());
    }

    @Test
    public void missingFileFailsWithZeroCounts() {
        // The path names a file that does not exist, and the runner answers FAIL rather than
        // throwing.
        ResultMsg result = runner("aimPass01").executeAimAbility(new File(folder.getRoot(), "none.txt").getPath(), 2);
        assertEquals(ResultMsg.FAIL, result.getResult());
        assertEquals(0, result.getTotalCount());
        assertEquals(0, result.getSuccessCount());
        assertEquals(0, result.getFailCount());
    }

    @Test
    public void wrongPasswordSendsEveryNumberToTheFailFile() throws Exception {
        File file = numberFile("13800000001", "13800000002", "13800000003");
        // The server rejects every batch, so the supported set stays empty; the success file is
        // still created, only empty.
        ResultMsg result = runner("wrong").executeAimAbility(file.getPath(), 2);
        assertEquals(0, result.getSuccessCount());
        assertEquals(3, result.getFailCount());
        assertTrue(lines(result.getSuccessFile()).isEmpty());
        assertEquals(3, lines(result.getFailFile()).size());
    }

    @Test
    public void shortUrlsSkipTheItemWithoutTarget() {
        JSONArray list = new JSONArray();
        list.add(new JSONObject().fluentPut("mdn", "13800000001").fluentPut("taskId", "t1").fluentPut("target", "https://a.example/1"));
        // This item has no target: the server reports it as failed, and the map leaves its mdn
        // out.
        list.add(new JSONObject().fluentPut("mdn", "13800000002").fluentPut("taskId", "t1"));
        list.add(new JSONObject().fluentPut("mdn", "13800000003").fluentPut("taskId", "t1").fluentPut("target", "https://a.example/3"));
        JSONObject params = new JSONObject().fluentPut("templateId", "tpl-9").fluentPut("aimType", 1)
                .fluentPut("count", 2).fluentPut("sign", "[Shop]").fluentPut("list", list);
        Map<String, String> urls = runner("aimPass01").generateShortUrl(params);
        assertEquals(new HashSet<>(Arrays.asList("13800000001", "13800000003")), urls.keySet());
        for (String url : urls.values()) {
            // Each link must start with the fixed short-link host on port 57126.
            assertTrue(url, url.startsWith("https://surl-aim.monyun.cn:57126/"));
        }
        // The two links must differ, even though neither item names a code.
        assertNotEquals(urls.get("13800000001"), urls.get("13800000003"));
    }
}
