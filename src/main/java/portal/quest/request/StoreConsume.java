/*
 * Checks a store order session locally and then asks the portal to consume the order, reporting
 * the result through a Callback. request first decodes the session into a SessionInfo held by the
 * handler. If that fails, the callback runs at once with the error code, portalId -1 and null
 * order fields, and nothing is sent. Otherwise it posts userId, userName and the raw session in a
 * MAC envelope. The reply handler then passes the code and the decoded order fields to the
 * callback, so parseSession must set info before the send.
 */
package portal.quest.request;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import portal.quest.Log;
import portal.quest.PortalConfig;
import portal.util.Json;
import portal.util.Utils;

public class StoreConsume extends BaseHandler
{

    private static final String LOG_TAG = "StoreConsume";

    public interface Callback {
        void handle(int error, long userId, String userName, String session, long portalId, String orderId, String productId, String payload);
    }

    /**
     * Filled by Json.fromJson from the decoded session JSON; hash is the value compared with
     * hashSession's result.
     */
    public static class SessionInfo
    {
        private String orderId;
        private long portalId;
        private String productId;
        private String payload;
        /**
         * Zero or negative means the quick check skips the expiry test.
         */
        private long timeExpire;

        private String hash;
    }

    private final long userId;
    private final String userName;
    private final String session;
    private final Callback callback;
    /**
     * Set by parseSession before the request is sent, and read in onReceiveContent.
     */
    private SessionInfo info;

    private StoreConsume(PortalConfig config, long userId, String userName, String orderSession, Callback callback)
    {
        super(config, "store/consume");
        this.userId = userId;
        this.userName = userName;
        this.session = orderSession;
        this.callback = callback;
    }

    @Override
    public void onReceiveContent(int error, JsonObject res)
    {
        if (Log.useDebug()) {
            Log.debug(LOG_TAG, "error", error);
        }
        if (callback != null) {
            callback.handle(error, userId, userName, session, info.portalId, info.orderId, info.productId, info.payload);
        }
    }

    public static void request(PortalConfig config, long userId, String userName, String orderSession, Callback callback)
    {
        StoreConsume handler = new StoreConsume(config, userId, userName, orderSession, callback);
        int result = parseSession(handler, orderSession, config.getKeyHash());

        // This path calls callback directly, so request needs a non-null callback.
        if (result != BaseResponse.ERROR_SUCCESS) {
            callback.handle(result, userId, userName, orderSession, -1, null, null, null);
            return;
        }

        try {
            JsonObject data = new JsonObject();
            data.addProperty("userId", userId);
            data.addProperty("userName", userName);
            data.addProperty("orderSession", orderSession);

            // useSign false gives a SHA-256 MAC envelope, not a signature.
            BaseRequest request = BaseRequest.create(data.toString(), false, config);
            if (Log.useDebug()) {
                Log.debug(LOG_TAG, handler.getUrl(), request.toJsonPretty());
            }
            handler.newClient().sendPostJson(handler.getUrl(), request.toString(), handler);
        }
        catch(Exception e) {
            if (Log.useError()) {
                Log.exception(e);
            }
            // Build or send failures reach the callback as ERROR_EXCEPTION (-1006), with the same
            // placeholder order fields.
            callback.handle(BaseResponse.ERROR_EXCEPTION, userId, userName, orderSession, -1, null, null, null);
        }
    }

    static String hashSession(String keyHash, SessionInfo info)
    {
        // Fields are concatenated with no separators, and a null string appends "null". Example:
        // keyHash "k", orderId "o", portalId 7, productId "p", payload "x" and timeExpire 0 give
        // the input "ko7px0".
        StringBuilder inputHash = new StringBuilder()
                .append(keyHash)
                .append(info.orderId)
                .append(info.portalId)
                .append(info.productId)
                .append(info.payload)
                .append(info.timeExpire);
        return Utils.md5(inputHash.toString());
    }

    static int parseSession(StoreConsume handler, String session, String keyHash)
    {
        // A null or empty session returns ERROR_NULL_OBJECT and leaves handler.info unset.
        if (session != null && !session.isEmpty()) {
            try {
                // The session is Base64 of UTF-8 JSON. Malformed Base64 throws and ends in
                // ERROR_EXCEPTION.
                byte[] bytes = Base64.getDecoder().decode(session);
                String json = new String(bytes, StandardCharsets.UTF_8);
                handler.info = Json.fromJson(json, SessionInfo.class);

                // With quick check off, the decoded fields are accepted with no expiry or hash
                // test; only decoding has to succeed.
                if (!handler.config.useQuickCheck()) {
                    return BaseResponse.ERROR_SUCCESS;
                }

                if (handler.info.timeExpire > 0 && handler.info.timeExpire < curTime()/1000L) {
                    return BaseResponse.ERROR_TIME_EXPIRED;
                }

                String checkHash = hashSession(keyHash, handler.info);
                // MessageDigest.isEqual compares the whole arrays without stopping at the first
                // difference. A missing hash falls through to ERROR_INVALID_SESSION.
                if (handler.info.hash != null
                        && MessageDigest.isEqual(checkHash.getBytes(StandardCharsets.UTF_8),
                                handler.info.hash.getBytes(StandardCharsets.UTF_8))) {
                    return BaseResponse.ERROR_SUCCESS;
                }

                return BaseResponse.ERROR_INVALID_SESSION;
            }
            catch(Exception e) {
                if (Log.useError()) {
                    Log.exception(e);
                }
                return BaseResponse.ERROR_EXCEPTION;
            }
        }
        else {
            return BaseResponse.ERROR_NULL_OBJECT;
        }
    }
}
