/*
 * Parses a server reply from a JSON string with a lazily created, shared Gson. Dashed naming only
 * changes uppercase letters, so underscore fields such as ip_address and error_code match keys of
 * the same name. port is an Integer and stays null when its key is absent.
 */
package com.syvoria.message;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ServerResponse {
    private static Gson gson;

    public String system;
    public String command;
    public String ip_address;
    public Integer port;
    public String otp;
    public String error_code;
    public String error_message;

    public static ServerResponse fromJson(String json) {
        initGson();
        return gson.fromJson(json, ServerResponse.class);
    }

    private static synchronized void initGson() {
        if (gson == null) {
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).setDateFormat("yyyy-MM-dd HH:mm").create();
        }
    }
}
