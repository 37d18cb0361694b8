/*
 * Example: drives the five senders against the stand-in in stubs/ (start it first), with the
 * accounts in stubs/accounts.txt. Usage, from the project folder after the build:
 *   java -Djdk.net.hosts.file=stubs/hosts -cp "target/aim-sender.jar:target/lib/*" example/AimExample.java example/numbers.txt
 */
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.aim.entity.AimConfiguration;
import com.app.aim.entity.GenerateConfiguration;
import com.app.aim.service.AimApiSender;
import com.app.aim.service.AimSenderRunner;
import com.app.aim.service.BaiwuYuexinSenderRunner;
import com.app.aim.service.ChuanglanYuexinSenderRunner;
import com.app.aim.service.Mobile5gYuexinSenderRunner;
import com.app.aim.service.MobileYuexinSenderRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class AimExample {

    public static void main(String[] args) throws Exception {
        // hutool resolves a relative path against the class path, so the runner gets an absolute one
        String numberFile = Paths.get(args[0]).toAbsolutePath().toString();
        // Every line of the file, blank ones included, goes to each executeAimAbilitySmall call
        // below; only the first few lines become short-link items.
        List<String> mdns = Files.readAllLines(Paths.get(numberFile), StandardCharsets.UTF_8);
        JSONArray list = new JSONArray();
        // At most three items: a file of five numbers gives three, a file of two gives two, and an
        // empty file leaves list empty.
        for (String mdn : mdns.subList(0, Math.min(3, mdns.size()))) {
            // Each item gets its own target ending in its number, for example 13800000001 gives a
            // target ending in /13800000001; an item without a target gets no link.
            list.add(new JSONObject().fluentPut("mdn", mdn).fluentPut("taskId", "task1").fluentPut("spId", "sp1")
                    .fluentPut("target", "https://shop.example/" + mdn));
        }

        // No query or short-link URL is set for the file-based runner, and it takes the number
        // file path instead of the list.
        AimSenderRunner runner = new AimSenderRunner();
        runner.setAimConfigration(new AimConfiguration("aim01", "aimPass01", null, "tpl-1"));
        System.out.println("AimSenderRunner: " + runner.executeAimAbility(numberFile, 2));
        // This is the same request as generate below, in the JSON form that generateShortUrl
        // reads; the keys match the GenerateConfiguration fields.
        JSONObject params = new JSONObject().fluentPut("templateId", "tpl-1").fluentPut("aimType", 1)
                .fluentPut("count", 3).fluentPut("sign", "[Shop]").fluentPut("list", list);
        System.out.println("AimSenderRunner short links: " + runner.generateShortUrl(params));

        GenerateConfiguration generate = new GenerateConfiguration();
        generate.setTemplateId("tpl-1");
        generate.setAimType(1);
        generate.setCount(3);
        generate.setSign("[Shop]");
        generate.setList(list);
        // The four API senders share one GenerateConfiguration and one number list; only the
        // chuanglan runner gets an aimKey, and the others pass null.
        run(new MobileYuexinSenderRunner(), "mobile", "mobile01", "mobilePass01", null, mdns, generate);
        run(new Mobile5gYuexinSenderRunner(), "mobile5g", "csp5g_01", "pass5g01", null, mdns, generate);
        run(new ChuanglanYuexinSenderRunner(), "chuanglan", "cl02", "clSecret02", "clKey02", mdns, generate);
        run(new BaiwuYuexinSenderRunner(), "baiwu", "baiwu01", "baiwuPass01", null, mdns, generate);
    }

    private static void run(AimApiSender sender, String path, String account, String password, String aimKey,
                            List<String> mdns, GenerateConfiguration generate) {
        AimConfiguration configuration = new AimConfiguration(account, password, null, "tpl-1");
        // Both URLs point at port 57125 on this machine under the sender's path segment, for
        // example mobile gives /mobile/queryPhone and /mobile/createShortUrl.
        configuration.setQueryPhoneUrl("https://localhost:57125/" + path + "/queryPhone");
        configuration.setCreateShortUrl("https://localhost:57125/" + path + "/createShortUrl");
        configuration.setAimKey(aimKey);
        // The configuration must be set before the two calls below build their requests.
        sender.setAimConfigration(configuration);
        String name = sender.getClass().getSimpleName();
        System.out.println(name + ": " + sender.executeAimAbilitySmall(mdns));
        System.out.println(name + " short links: " + sender.generatePoint2PointShortUrl(generate));
    }
}
