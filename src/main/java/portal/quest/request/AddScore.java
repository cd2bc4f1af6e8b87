/*
 * Sends a batch of quest score infos to the portal's quest/addScoreMul endpoint and decides what
 * happens to them once the reply arrives. request serializes the list into a BaseRequest envelope
 * protected by a MAC, not a signature, and posts it with an AddScore handler as the response
 * callback. If the outcome is a negative code (a connection, HTTP or local parsing failure) and a
 * quest is set, every info is handed back to the quest through addInfo. Positive codes reported by
 * the server drop the infos.
 */
package portal.quest.request;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import portal.quest.Info;
import portal.quest.Log;
import portal.quest.PortalConfig;
import portal.quest.PortalQuest;
import portal.util.Json;

public class AddScore extends BaseHandler
{

    private static final String LOG_TAG = "AddScore";

    private final PortalQuest quest;
    private final List<Info> listInfo;

    private AddScore(PortalConfig config, PortalQuest quest, List<Info> listInfo)
    {
        super(config, "quest/addScoreMul");
        this.quest = quest;
        // keep the sent infos so they can be queued again when the request fails
        this.listInfo = listInfo != null ? new ArrayList<Info>(listInfo) : new ArrayList<Info>();
    }

    @Override
    public void onReceiveContent(int error, JsonObject res)
    {
        if (error != BaseResponse.ERROR_SUCCESS) {
            Log.error(LOG_TAG, "finish quest fail", error);
        }

        if (Log.useDebug()) {
            Log.debug(LOG_TAG, "error", error);
        }

        // Example: a 503 reply arrives here as -503 and the infos are re-added, while a
        // server-reported error 5 leaves them dropped.
        if (error < BaseResponse.ERROR_SUCCESS && quest != null) {
            for(Info info : listInfo) {
                quest.addInfo(info);
            }
        }
    }

    public static void request(PortalConfig config, PortalQuest quest, List<Info> listInfo)
    {
        try {
            BaseRequest request = BaseRequest.create(Json.toJson(listInfo), false, config);
            AddScore handler = new AddScore(config, quest, listInfo);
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
