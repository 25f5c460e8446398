/*
 * Holds app-wide static values: a port, preference names and keys, login type codes, a script
 * interface name and a login address.
 */
package com.velnerix.android.utils;

public class Constants {
    public static final int PORT=8080;
    /**
     * This is the only non-final field, so any class can change it at runtime.
     */
    public static boolean isNetConnect=false;
    public static final String SPNAME="config";
    public static final String SP_OPENID="oppenid";
    public static final String SP_ACCESS_TOKEN="access_token";
    public static final String SP_JS_DATA="js_data";

    public static final  String FILE_NAME="games";
    //登录登录方式
    public static final int LOGINTYPE=1;

    /**
     * Possible values for LOGINTYPE, whose value of 1 matches WXLOGIN.
     */
    public static final int WXLOGIN=1;
    public static final int OTHERLOGIN=2;

    //js接口
    public static final String INTERFACENAME="YiZhuan";
    public static final  String LOGIN_URL="http://gs.login-server.example:17017/login";
}
