/*
 * Maps every reply to one integer code: zero is success, values read from the reply's error field
 * come from the server, and the negative constants here are produced locally. getError reads the
 * error field of a parsed reply. It falls back to -1001, -1002 or -1003 when that field is
 * missing, not a primitive, or not a number. getHttpError maps an HTTP status to its negated code.
 */
package portal.quest.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class BaseResponse
{

    public static final String KEY_ERROR = "error";

    // network and http
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_HTTP_404 = -404;
    public static final int ERROR_CONNECT_FAIL = -1000;

    // common error
    public static final int ERROR_NULL_OBJECT = -1001;
    public static final int ERROR_INVALID_TYPE = -1002;
    public static final int ERROR_NOT_NUMBER = -1003;
    public static final int ERROR_INVALID_SESSION = -1004;
    public static final int ERROR_TIME_EXPIRED = -1005;

    public static final int ERROR_EXCEPTION = -1006;

    public static int getError(JsonObject res)
    {
        JsonElement e = res.get(KEY_ERROR);
        if (e == null) {
            return ERROR_NULL_OBJECT;
        }
        if (!e.isJsonPrimitive()) {
            return ERROR_INVALID_TYPE;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (!p.isNumber()) {
            return ERROR_NOT_NUMBER;
        }
        return p.getAsInt();
    }

    public static int getHttpError(HttpResponseStatus status)
    {
        // Example: status 404 becomes -404, which matches ERROR_HTTP_404, and status 500 becomes
        // -500.
        return -status.getCode();
    }
}
