/*
 * Holds the fixed addresses the app uses: its start page, the site host, and the update
 * information file.
 */
package com.dordato.ywpsweixin.ywpsshopandroid;

public class Config {


    public static final String HomeUrl = "http://m.shop.example/html/home/index.html";

    public static final String SiteHost = "m.shop.example";

    //请求更新信息的URL
    public static final String UpdateUrl = "http://m.shop.example/static/apk/info.json";
}
