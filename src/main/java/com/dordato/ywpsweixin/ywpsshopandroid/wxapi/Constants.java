/*
 * Holds the WeChat app id that IWXAPICreator registers on creation.
 */
package com.dordato.ywpsweixin.ywpsshopandroid.wxapi;

public class Constants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
