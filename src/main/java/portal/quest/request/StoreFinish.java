/*
 * Tells the portal's store/finish endpoint whether an order was completed, posting userId,
 * userName, the order session and isSuccess inside a MAC envelope. There is no callback: the reply
 * code is only logged, and exceptions while building or sending are logged and dropped. Callers
 * therefore get no result from this request.
 */
package portal.quest.request;

import com.google.gson.JsonObject;

import portal.quest.Log;
import portal.quest.PortalConfig;

public class StoreFinish extends BaseHandler
{

    private static final String LOG_TAG = "StoreFinish";

    private final long userId;
    private final String userName;
    private final String session;
    private final boolean isSuccess;

    private StoreFinish(PortalConfig config, long userId, String userName, String orderSession, boolean isSuccess)
    {
        super(config, "store/finish");
        this.userId = userId;
        this.userName = userName;
        this.session = orderSession;
        this.isSuccess = isSuccess;
    }

    @Override
    protected void onReceiveContent(int error, JsonObject res)
    {
        // Logs every outcome at info level, including connect and HTTP failures, which arrive as
        // negative codes.
        if (Log.useInfo()) {
            Log.info(LOG_TAG, "ERROR", error, "userId", userId, "userName", userName, "session", session);
        }
    }

    public static void request(PortalConfig config, long userId, String userName, String orderSession, boolean isSuccess)
    {
        StoreFinish handler = new StoreFinish(config, userId, userName, orderSession, isSuccess);

        try {
            JsonObject data = new JsonObject();
            data.addProperty("userId", userId);
            data.addProperty("userName", userName);
            data.addProperty("orderSession", orderSession);
            // Sent as a JSON boolean alongside the same order fields that StoreConsume posts.
            data.addProperty("isSuccess", isSuccess);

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
        }
    }
}
