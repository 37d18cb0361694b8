/*
 * Reads the version string from the first line of the classpath resource aim-sender-version, then
 * either logs and returns it or prints it to standard output, which is what main does.
 */
package com.app.aim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App 
{
    public static void main( String[] args )
    {
        App app = new App();
        app.printConsoleVersion();
    }

    /**
     * Returns null if the resource is empty. An IOException is logged and rethrown, but a missing
     * resource makes Objects.requireNonNull throw a NullPointerException that this catch does not
     * handle.
     */
    public String printVersion() throws IOException {
        Logger logger = LoggerFactory.getLogger(App.class);
        try {
            // 使用try语句块包裹资源读取操作
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream("aim-sender-version"))))) {
                String version = reader.readLine(); // 读取文件的第一行
                logger.info("version:{}",version);
                return version;
            }
        } catch (IOException e) {
            // 记录异常信息后重新抛出
            logger.error("读取版本号失败", e);
            throw e;
        }
    }

    /**
     * Performs the same read, but an IOException is printed and swallowed rather than thrown.
     */
    public void printConsoleVersion() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Objects.requireNonNull(this.getClass()
                        .getClassLoader().getResourceAsStream("aim-sender-version"))))) {
            String version = reader.readLine();
            System.out.println("aim-sender version:"+version);
        } catch (IOException e) {
            System.out.println("获取Aim-Sender版本号失败:"+e.getMessage());
            e.printStackTrace();
        }
    }
}
