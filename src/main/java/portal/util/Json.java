package portal.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Shared Gson instances. Fields marked transient are left out, and null fields are not written.
 */
public class Json {
    private static final Gson gson = new Gson();
    private static final Gson gsonPretty = new GsonBuilder().setPrettyPrinting().create();

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static String toJsonPretty(Object value) {
        return gsonPretty.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * Returns defaultValue when the member is missing or is not a primitive, JSON null included.
     */
    public static String getString(JsonObject object, String key, String defaultValue) {
        JsonElement e = object.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : defaultValue;
    }
}
