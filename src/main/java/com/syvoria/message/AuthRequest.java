/*
 * Builds an authentication request and serialises it to JSON with a lazily created, shared Gson.
 * IDENTITY naming keeps keys exactly as the field names, such as user_name. Disabled HTML escaping
 * leaves characters like < and = unescaped.
 */
package com.syvoria.message;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AuthRequest {
    private static Gson gson;

    //命令字
    public String command;

    public String source;
    public String target;
    public String user_name;
    public String user_password;
    public String otp;
    public String device;

    /**
     * FCM token.
     */
    public String fcm_token;

    public String device_app_name;
    public String device_app_version;
    public String device_OS_name;
    public String device_OS_version;
    public String system;

    /**
     * Synchronized so that concurrent first calls create only one Gson instance.
     */
    private static synchronized void initGson() {
        if (gson == null) {
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).disableHtmlEscaping().create();
        }
    }

    public String toJson() {
        initGson();
        return gson.toJson(this);
    }
}
