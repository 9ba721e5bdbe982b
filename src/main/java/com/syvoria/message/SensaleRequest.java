/*
 * Builds a request holding auth details and serialises it to JSON through a lazily created, shared
 * Gson. Dashed naming writes sensaleConnectTo as sensale-connect-to, while all-lowercase fields
 * such as hwname keep their names.
 */
package com.syvoria.message;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SensaleRequest {
    private static Gson gson;

    public AuthInfo auth3;
    public String sensaleQuery;
    public String sensaleConnectTo;

    private static synchronized void initGson() {
        if (gson == null) {
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).disableHtmlEscaping().create();
        }
    }

    public String toJson() {
        initGson();
        return gson.toJson(this);
    }

    public static class AuthInfo {
        public String hwname;
        public String uid;
        public String sid;
    }
}
