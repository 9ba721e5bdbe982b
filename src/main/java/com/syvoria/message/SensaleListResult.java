/*
 * Parses a JSON list response read from a stream, decoded with Constants.CHARSET, into a result
 * string, an auth3 object and an array of items. Dashed naming maps camelCase fields to lowercase
 * dashed keys, so sensaleList reads the key sensale-list and newSid reads new-sid.
 */
package com.syvoria.message;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvoria.util.Constants;

import java.io.InputStream;
import java.io.InputStreamReader;

public class SensaleListResult {
    private static Gson gson;

    public String result;
    public SidResult auth3;
    public SensaleItem[] sensaleList;

    public static SensaleListResult fromJson(InputStream data) {
        initGson();
        return gson.fromJson(new InputStreamReader(data, Constants.CHARSET), SensaleListResult.class);
    }

    private static synchronized void initGson() {
        if (gson == null) {
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).setDateFormat("yyyy-MM-dd HH:mm").create();
        }
    }

    public static class SidResult {
        public String newSid;
    }

    public static class SensaleItem {
        public String id;
        public String codper;
        public String descr;
    }
}
