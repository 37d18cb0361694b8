/*
 * Pairs one mdn value with the short URL meant for it. Both fields are plain strings with no
 * validation, and the no-argument constructor leaves them null.
 */
package com.app.aim.entity;

public class SendMsg {

    private String mdn;
    private String shortUrl;

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public SendMsg(String mdn, String shortUrl) {
        this.mdn = mdn;
        this.shortUrl = shortUrl;
    }

    public SendMsg() {
    }

    @Override
    public String toString() {
        return "SendMsg{" +
                "mdn='" + mdn + '\'' +
                ", shortUrl='" + shortUrl + '\'' +
                '}';
    }
}
