/*
 * Gson helpers that print the stack trace of any parse or serialize error and return a fallback
 * value instead of throwing.
 */
package cn.welnonex.dns.client.self.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;

public final class JsonUtils {

    @SuppressWarnings("all")
    public static <T> ArrayList<T> parseList(Class<T> clazz, String json) {
        ArrayList<T> list = new ArrayList<>();
        try {
            Gson gson = new Gson();
            JsonArray array = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement element : array) {
                list.add(gson.fromJson(element, clazz));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static <T> T fromJson(Class<T> tClass, String json) {
        T t = null;
        // Null or empty json gives null without calling Gson, and a parse failure also leaves
        // null.
        if (!TextUtils.isEmpty(json)) {
            if (tClass == String.class) {
                // A String target skips Gson and returns the raw text unchanged.
                t = (T) json;
            } else {
                try {
                    Gson gson = new Gson();
                    t = gson.fromJson(json, tClass);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return t;
    }

    public static String toJson(Serializable serializable) {
        String str = null;
        // Null input gives null, and so does a serialization failure.
        if (serializable != null) {
            try {
                Gson gson = new Gson();
                str = gson.toJson(serializable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }
}
