package com.zennolor.ap.hebd.ford.epg;

/**
 * Plain holder for one channel column of the guide (and its programme entry fields). Every field
 * stays null until its setter is called.
 */
public class EpgInfo {
    /** チャンネル */
    private String channel = null;
    /** タイトル */
    private String title = null;
    /** 日付 */
    private String date = null;
    /** 時間 */
    private String time = null;
    /** サービス名 */
    private String name = null;
    /** ロゴ画像URL */
    private String logoUrl = null;
    /** サービスID */
    private String serviceId = null;

    public EpgInfo() {}

    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getLogoUrl() { return logoUrl; }
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }

    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    /**
     * There is no matching getter, so a time set here cannot be read back through this class.
     */
    @SuppressWarnings("unused")
    public void setTime(String time) { this.time = time; }
}
