/*
 * Holds the settings for one account: credentials, base URL, thread count, template id, and
 * optional URLs, keys and a domain for phone lookup and short links. AimApiSender reads the
 * account and password to build its authentication headers, and whether aimKey is blank decides
 * how the password is split there. The constructors fill only the core fields; the rest come
 * through setters.
 */
package com.app.aim.entity;

public class AimConfiguration {

    /**
     * AimApiSender upper-cases the account inside the MD5 password digest, and for the Basic
     * header it uses only the text before the first underscore.
     */
    private String aimAccount;

    /**
     * For the SHA-256 signed header with a blank aimKey, a value like "abc%_%def" contributes only
     * "abc".
     */
    private String aimPassword;

    private String baseUrl;

    /**
     * Defaults to 10 through the four-argument constructor; the no-argument constructor leaves it
     * at 0 until setThreadCount is called.
     */
    private int threadCount;

    private String shortUrlRequestPath;

    private String templateId;

    /**
     * 查询手机号码地址
     */
    private String queryPhoneUrl;

    /**
     * 创建短链地址
     */
    private String createShortUrl;

    /**
     * 多点彩信，双圆点不能参数化
     */
    private String charValue;

    /**
     * 多点短链的key值
     */
    private String aimKey;

    /**
     * 多点短链域名
     */
    private String domain;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAimKey() {
        return aimKey;
    }

    public void setAimKey(String aimKey) {
        this.aimKey = aimKey;
    }

    public String getCharValue() {
        return charValue;
    }

    public void setCharValue(String charValue) {
        this.charValue = charValue;
    }

    public String getQueryPhoneUrl() {
        return queryPhoneUrl;
    }

    public void setQueryPhoneUrl(String queryPhoneUrl) {
        this.queryPhoneUrl = queryPhoneUrl;
    }

    public String getCreateShortUrl() {
        return createShortUrl;
    }

    public void setCreateShortUrl(String createShortUrl) {
        this.createShortUrl = createShortUrl;
    }

    /**
     * Leaves the short-URL, phone-query, char, key and domain fields null; set them with their
     * setters when needed.
     */
    public AimConfiguration(String aimAccount, String aimPassword, String baseUrl,String templateId) {
        this.aimAccount = aimAccount;
        this.aimPassword = aimPassword;
        this.baseUrl = baseUrl;
        this.threadCount = 10;
        this.templateId = templateId;
    }

    /**
     * Same as the four-argument form, but the thread count is stored as given with no range check.
     */
    public AimConfiguration(String aimAccount, String aimPassword, String baseUrl, int threadCount,String templateId) {
        this.aimAccount = aimAccount;
        this.aimPassword = aimPassword;
        this.baseUrl = baseUrl;
        this.threadCount = threadCount;
        this.templateId = templateId;
    }

    public String getShortUrlRequestPath() {
        return shortUrlRequestPath;
    }

    public void setShortUrlRequestPath(String shortUrlRequestPath) {
        this.shortUrlRequestPath = shortUrlRequestPath;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Leaves every reference null and threadCount at 0, for filling through setters.
     */
    public AimConfiguration() {
    }

    public String getAimAccount() {
        return aimAccount;
    }

    public void setAimAccount(String aimAccount) {
        this.aimAccount = aimAccount;
    }

    public String getAimPassword() {
        return aimPassword;
    }

    public void setAimPassword(String aimPassword) {
        this.aimPassword = aimPassword;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Prints all eleven fields in declaration order.
     */
    @Override
    public String toString() {
        return "AimConfiguration{" +
                "aimAccount='" + aimAccount + '\'' +
                ", aimPassword='" + aimPassword + '\'' +
                ", baseUrl='" + baseUrl + '\'' +
                ", threadCount=" + threadCount +
                ", shortUrlRequestPath='" + shortUrlRequestPath + '\'' +
                ", templateId='" + templateId + '\'' +
                ", queryPhoneUrl='" + queryPhoneUrl + '\'' +
                ", createShortUrl='" + createShortUrl + '\'' +
                ", charValue='" + charValue + '\'' +
                ", aimKey='" + aimKey + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }
}
