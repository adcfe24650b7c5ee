/*
 * Plain holder for an ad campaign: a banner image with its link, a splash image with its link and
 * a display duration, and the campaign's id and name. Every field starts null after the
 * no-argument constructor and has its own getter and setter. The class keeps no rule between
 * fields, so a splash may be set without a link or a duration.
 */
package com.galtevex.aircosmos.model;

public class Advert {
    private String banner;
    private String bannerlink;
    private String campaignid;
    private String campaignname;
    private String splash;
    private String splashlink;
    /**
     * Boxed so an absent duration stays null instead of defaulting to zero; callers that unbox it
     * must check for null first.
     */
    private Integer splashduration;

    public Advert(){
    }

    public String getSplashlink() {
        return splashlink;
    }

    public void setSplashlink(String splashlink) {
        this.splashlink = splashlink;
    }

    public String getBannerlink() {
        return bannerlink;
    }

    public void setBannerlink(String bannerlink) {
        this.bannerlink = bannerlink;
    }

    public String getCampaignname() {
        return campaignname;
    }

    public void setCampaignname(String campaignname) {
        this.campaignname = campaignname;
    }

    public String getSplash() {
        return splash;
    }

    public void setSplash(String splash) {
        this.splash = splash;
    }

    public String getCampaignid() {
        return campaignid;
    }

    public void setCampaignid(String campaignid) {
        this.campaignid = campaignid;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public Integer getSplashduration() {
        return splashduration;
    }

    public void setSplashduration(Integer splashduration) {
        this.splashduration = splashduration;
    }
}
