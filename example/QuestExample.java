import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import portal.quest.PortalConfig;
import portal.quest.PortalQuest;
import portal.util.Utils;
import portal.util.data.DataUtil;
import portal.util.session.KeyPairUtil;

/**
 * Does the game server's part: builds a config, starts the quest client, reports scores, consumes
 * and finishes one store order, and stops. Its argument is the API's URL, for example
 * http://127.0.0.1:8088/api/mod/ for the stand-in in stubs/.
 */
public class QuestExample {
    public static void main(String[] args) throws Exception {
        KeyPair keyPair = KeyPairUtil.generate();
        CountDownLatch sessionReady = new CountDownLatch(1);
        PortalConfig config = new PortalConfig.Builder()
                .setPortalAppName("demo")
                .setPortalModule("quest")
                .setPrivateKey(KeyPairUtil.toString(keyPair.getPrivate()))
                .setPublicKey(KeyPairUtil.toString(keyPair.getPublic()))
                .setApi(args[0])
                .setDataUtil(new DataUtil())
                .setCallbackGetSession((error, res) -> {
                    System.out.println("Session: error " + error + ", answer " + res);
                    sessionReady.countDown();
                })
                .build();

        PortalQuest quest = PortalQuest.create(config);
        sessionReady.await(10, TimeUnit.SECONDS);

        quest.addScore(1001, "alice", 1, 10);
        quest.addScore(1001, "alice", 1, 5);
        quest.addScore(1001, "alice", 2, 7);
        quest.addScore(1002, "bob", 1, 3);
        quest.addScore(1002, "bob", 1, 0); // dropped
        Thread.sleep(2000); // the send task posts the summed scores

        // An order session as the portal makes one: Base64 of its fields and their MD5 hash.
        JsonObject order = new JsonObject();
        order.addProperty("orderId", "order-1");
        order.addProperty("portalId", 42L);
        order.addProperty("productId", "gem-pack");
        order.addProperty("payload", "100 gems");
        order.addProperty("timeExpire", System.currentTimeMillis() / 1000 + 600);
        order.addProperty("hash", Utils.md5(config.getKeyHash() + "order-1" + 42L + "gem-pack" + "100 gems"
                + order.get("timeExpire").getAsLong()));
        String orderSession = Base64.getEncoder().encodeToString(order.toString().getBytes(StandardCharsets.UTF_8));

        CountDownLatch consumed = new CountDownLatch(1);
        quest.storeConsume(1001, "alice", orderSession,
                (error, userId, userName, session, portalId, orderId, productId, payload) -> {
                    System.out.println("Consume: error " + error + ", userId " + userId + ", portalId " + portalId
                            + ", orderId " + orderId + ", productId " + productId + ", payload " + payload);
                    consumed.countDown();
                });
        consumed.await(10, TimeUnit.SECONDS);

        quest.storeFinish(1001, "alice", orderSession, true);
        Thread.sleep(1000);

        quest.destroy();
        System.exit(0);
    }
}
