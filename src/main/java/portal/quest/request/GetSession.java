/*
 * Obtains the session string that other requests put in their envelope by posting a signed random
 * nonce to getSession. schedule starts a fixed-delay task, and each run builds a fresh GetSession
 * handler. A successful reply stores the session in the shared config, where BaseRequest.create
 * reads it. A connect failure or 404 also queues a one-shot retry that runs alongside the periodic
 * task. Every outcome is then passed to the config's getSession callback, if one is set.
 */
package portal.quest.request;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import portal.quest.Log;
import portal.quest.PortalConfig;
import portal.util.Json;

/**
 * Requests a session periodically, and again after a connection failure.
 */
public class GetSession extends BaseHandler
{

    private static final String LOG_TAG = "GetSession";

    private GetSession(PortalConfig config)
    {
        super(config, "getSession");
    }

    @Override
    public void onReceiveContent(int error, JsonObject res)
    {
        if (error == BaseResponse.ERROR_SUCCESS) {
            String session = Json.getString(res, "session", null);

            if (Log.useDebug()) {
                Log.debug(LOG_TAG, "session", session);
            }

            // A success reply without a session string leaves the previously stored session in
            // place.
            if (config != null && session != null) {
                Log.info(LOG_TAG, "Get session success");
                config.setSession(session);
            }
        }
        else if (error == BaseResponse.ERROR_CONNECT_FAIL || error == BaseResponse.ERROR_HTTP_404) {
            // These two codes are handled as the server being unreachable, so one extra attempt is
            // scheduled instead of waiting for the next period.
            retry(config);
            Log.warn(LOG_TAG, "Connect fail", url, "Please check ACL / firewall");
        }
        else {
            // Positive codes come from the server's reply. Other negative codes, such as -500 or a
            // local parse code like -1002, take the else branch.
            if (error > 0) {
                Log.warn(LOG_TAG, "Get session fail", url, "error", error, "Please check portalAppName and portalServiceKey");
            }
            else {
                Log.warn(LOG_TAG, "Get session fail", url, "error", error, "Please contact JaneDoe for support");
            }
        }

        // Reached on every path, including success and the retry case.
        if (config.getCallbackGetSession() != null) {
            config.getCallbackGetSession().handle(error, res);
        }
    }

    public static ScheduledFuture<?> schedule(PortalConfig config)
    {
        if (Log.useInfo()) {
            Log.info(LOG_TAG, "Schedule update session", config.getPeriodUpdateSession());
        }
        // With an initial delay of 0, the first request goes out immediately. The delay then
        // counts from the end of each run, and a run only starts an asynchronous send.
        return PortalConfig.executor.scheduleWithFixedDelay(() -> requestSession(config),
                0,
                config.getPeriodUpdateSession(),
                TimeUnit.SECONDS);
    }

    public static void retry(PortalConfig config)
    {
        if (Log.useInfo()) {
            Log.info(LOG_TAG, "Retry get session", config.getTimeRetryUpdateSession());
        }
        // Each call schedules its own task, so each failed retry can schedule another.
        PortalConfig.executor.schedule(() -> requestSession(config),
                config.getTimeRetryUpdateSession(),
                TimeUnit.SECONDS);
    }

    private static void requestSession(PortalConfig config)
    {
        try {
            // Random bytes make the signed input differ between requests even when app name, time
            // and session are the same.
            byte[] nonceBytes = new byte[32]; // 256 bits
            ThreadLocalRandom.current().nextBytes(nonceBytes);
            String nonceString = Base64.getEncoder().encodeToString(nonceBytes);

            BaseRequest request = BaseRequest.create(nonceString, true, config);
            GetSession handler = new GetSession(config);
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

    public interface Callback
    {
        void handle(int error, JsonObject res);
    }
}
