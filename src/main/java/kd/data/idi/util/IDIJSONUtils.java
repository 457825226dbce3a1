/* Reads the project's JSON data, such as rule_tag and decision results, into its classes. */
package kd.data.idi.util;

import com.google.gson.Gson;

public class IDIJSONUtils {

    private static final Gson GSON = new Gson();

    public static <T> T cast(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
