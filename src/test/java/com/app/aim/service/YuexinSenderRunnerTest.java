/*
 * Tests the four list-based senders against the AimStandIn server. For each,
 * executeAimAbilitySmall must split a fixed list into ordered success and fail lists, and
 * generatePoint2PointShortUrl must return a link per item keyed by mdn. The configure helper
 * points both URLs at the sender's path on port 57125 and sets account, password and, for the
 * chuanglan sender, an aimKey. Further cases cover wrong credentials, a batch with no supported
 * number, the chuanglan password split, and the baiwu sender counting every number as supported.
 */
package com.app.aim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.entity.ResultMsg;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AimStandIn;

public class YuexinSenderRunnerTest {

    private static final String BASE = "https://localhost:57125/";
    /**
     * The server data makes the first and last numbers supported and the middle one not, and
     * assertMixed checks that input order is kept.
     */
    private static final List<String> MIXED = Arrays.asList("13800000001", "13800000002", "13900000005");
    /**
     * Neither number is supported; these are for the all-fail cases.
     */
    private static final List<String> UNSUPPORTED = Arrays.asList("13800000002", "13800000004");

    @BeforeClass
    public static void startStandIn() throws Exception {
        AimStandIn.start(Paths.get("stubs"));
    }

    private static <T extends AimApiSender> T configure(T runner, String vendor, String account, String password, String aimKey) {
        AimConfiguration configuration = new AimConfiguration(account, password, null, "tpl-7");
        configuration.setQueryPhoneUrl(BASE + vendor + "/queryPhone");
        configuration.setCreateShortUrl(BASE + vendor + "/createShortUrl");
        configuration.setAimKey(aimKey);
        runner.setAimConfigration(configuration);
        return runner;
    }

    private static MobileYuexinSenderRunner mobile(String password) {
        return configure(new MobileYuexinSenderRunner(), "mobile", "mobile01", password, null);
    }

    private static Mobile5gYuexinSenderRunner mobile5g(String password) {
        return configure(new Mobile5gYuexinSenderRunner(), "mobile5g", "csp5g_01", password, null);
    }

    private static ChuanglanYuexinSenderRunner chuanglan(String account, String password, String aimKey) {
        return configure(new ChuanglanYuexinSenderRunner(), "chuanglan", account, password, aimKey);
    }

    private static BaiwuYuexinSenderRunner baiwu(String password) {
        return configure(new BaiwuYuexinSenderRunner(), "baiwu", "baiwu01", password, null);
    }

    /** Items for 13800000001 and 13800000003; the second target has no scheme. */
    private static GenerateConfiguration links(String urlType) {
        JSONArray list = new JSONArray();
        list.add(new JSONObject().fluentPut("mdn", "13800000001").fluentPut("taskId", "t1").fluentPut("spId", "sp1")
                .fluentPut("target", "https://shop.example/a"));
        list.add(new JSONObject().fluentPut("mdn", "13800000003").fluentPut("taskId", "t1").fluentPut("spId", "sp1")
                .fluentPut("target", "shop.example/b"));
        GenerateConfiguration generate = new GenerateConfiguration();
        generate.setTemplateId("tpl-7");
        generate.setAimType(1);
        generate.setCount(2);
        generate.setSign("[Shop]");
        // Domain and urlCode are set in every case, yet with a null urlType the senders still
        // return server-made links on localhost, so they count only when urlType asks for them.
        generate.setUrlType(urlType);
        generate.setDomain("d.example");
        generate.setUrlCode("abc");
        generate.setList(list);
        return generate;
    }

    /**
     * The success list must keep input order, 13800000001 then 13900000005, and 13800000002 fails,
     * so 2 + 1 = 3 in total.
     */
    private static void assertMixed(ResultMsg result) {
        assertEquals(ResultMsg.SUCCESS, result.getResult());
        assertEquals(Arrays.asList("13800000001", "13900000005"), result.getSuccessList());
        assertEquals(Collections.singletonList("13800000002"), result.getFailList());
        assertEquals(2, result.getSuccessCount());
        assertEquals(1, result.getFailCount());
        assertEquals(3, result.getTotalCount());
    }

    /**
     * Does not check the result code; only the mobile5g case below asserts FAIL.
     */
    private static void assertAllFail(ResultMsg result, List<String> mdns) {
        assertEquals(0, result.getSuccessCount());
        assertEquals(mdns, result.getFailList());
        assertEquals(mdns.size(), result.getFailCount());
    }

    /**
     * String.valueOf turns a missing link into the text null, so the assertion fails with its
     * message instead of a NullPointerException.
     */
    private static void assertLinks(Map<String, String> urls, String prefix) {
        for (String mdn : Arrays.asList("13800000001", "13800000003")) {
            assertTrue(mdn + " -> " + urls.get(mdn), String.valueOf(urls.get(mdn)).startsWith(prefix));
        }
    }

    @Test
    public void mobileChecksNumbersAndAsksLinks() {
        assertMixed(mobile("mobilePass01").executeAimAbilitySmall(MIXED));
        assertLinks(mobile("mobilePass01").generatePoint2PointShortUrl(links(null)), "https://localhost:57125/");
        // urlType 2 makes the link domain plus urlCode. A size of 2 shows that the item whose
        // target lacks a scheme is kept too.
        Map<String, String> custom = mobile("mobilePass01").generatePoint2PointShortUrl(links("2"));
        assertEquals("https://d.example/abc", custom.get("13800000001"));
        assertEquals(2, custom.size());
    }

    @Test
    public void mobile5gChecksNumbersAndAsksLinks() {
        assertMixed(mobile5g("pass5g01").executeAimAbilitySmall(MIXED));
        assertLinks(mobile5g("pass5g01").generatePoint2PointShortUrl(links(null)), "https://localhost:57125/");
    }

    @Test
    public void chuanglanChecksNumbersAndAsksLinks() {
        assertMixed(chuanglan("cl02", "clSecret02", "clKey02").executeAimAbilitySmall(MIXED));
        assertLinks(chuanglan("cl02", "clSecret02", "clKey02").generatePoint2PointShortUrl(links(null)), "https://localhost:57125/");
    }

    @Test
    public void chuanglanSplitsThePasswordWhenAimKeyIsBlank() {
        // A blank aimKey, here one space, counts as absent, so the runner splits the password at
        // %_% into secret and AES key and the check succeeds.
        assertMixed(chuanglan("cl01", "clSecret01%_%clAesKey01", " ").executeAimAbilitySmall(MIXED));
        // When the key is given as aimKey while the password still holds the separator, every
        // number fails.
        assertAllFail(chuanglan("cl01", "clSecret01%_%clAesKey01", "clAesKey01").executeAimAbilitySmall(MIXED), MIXED);
    }

    @Test
    public void baiwuCountsEveryNumberAsSupported() {
        // The baiwu sender reports every number as supported, so all three land in the success
        // list in input order.
        List<String> mdns = Arrays.asList("13800000001", "13800000002", "13900000003");
        ResultMsg result = baiwu("baiwuPass01").executeAimAbilitySmall(mdns);
        assertEquals(ResultMsg.SUCCESS, result.getResult());
        assertEquals(3, result.getSuccessCount());
        assertEquals(mdns, result.getSuccessList());
        assertEquals(0, result.getFailCount());
        assertEquals(Collections.emptyList(), result.getFailList());
        assertEquals(3, result.getTotalCount());
    }

    @Test
    public void baiwuAsksLinksKeyedByMdn() {
        assertLinks(baiwu("baiwuPass01").generatePoint2PointShortUrl(links(null)), "https://localhost:57125/");
        // urlType 3 on the baiwu sender gives domain plus urlCode, checked on the item whose
        // target has no scheme.
        assertEquals("https://d.example/abc", baiwu("baiwuPass01").generatePoint2PointShortUrl(links("3")).get("13800000003"));
    }

    @Test
    public void wrongCredentialsFailEveryKindOfHeader() {
        assertAllFail(mobile("wrong").executeAimAbilitySmall(MIXED), MIXED);
        assertEquals(Collections.emptyMap(), mobile("wrong").generatePoint2PointShortUrl(links(null)));
        assertAllFail(mobile5g("wrong").executeAimAbilitySmall(MIXED), MIXED);
        assertEquals(Collections.emptyMap(), mobile5g("wrong").generatePoint2PointShortUrl(links(null)));
        assertAllFail(chuanglan("cl02", "wrong", "clKey02").executeAimAbilitySmall(MIXED), MIXED);
        assertEquals(Collections.emptyMap(), chuanglan("cl02", "wrong", "clKey02").generatePoint2PointShortUrl(links(null)));
        // The baiwu sender has only the link case here, as its check never fails a number.
        assertEquals(Collections.emptyMap(), baiwu("wrong").generatePoint2PointShortUrl(links(null)));
    }

    @Test
    public void batchWithNoSupportedNumberFailsEveryNumber() {
        assertAllFail(mobile("mobilePass01").executeAimAbilitySmall(UNSUPPORTED), UNSUPPORTED);
        ResultMsg result = mobile5g("pass5g01").executeAimAbilitySmall(UNSUPPORTED);
        // Only the mobile5g sender is held to a FAIL result when nothing is supported.
        assertEquals(ResultMsg.FAIL, result.getResult());
        assertAllFail(result, UNSUPPORTED);
        assertAllFail(chuanglan("cl02", "clSecret02", "clKey02").executeAimAbilitySmall(UNSUPPORTED), UNSUPPORTED);
    }
}
