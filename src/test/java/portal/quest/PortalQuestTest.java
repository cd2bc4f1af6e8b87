/*
 * Runs PortalQuest against a LocalServer standing in for the portal API. It checks session
 * retrieval and its signature, score summing, batching and requeueing, records cached across
 * destroy and create, the order-session checks in storeConsume, and the request timeout. Each test
 * uses its own app name, so the cache keys of different tests begin with different prefixes. Where
 * a test needs one exact batch, it adds scores inside onScheduler; the send task runs on that same
 * executor, so it cannot run between those calls.
 */
package portal.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import org.junit.jupiter.api.Test;

import portal.LocalServer;
import portal.quest.request.StoreConsume;
import portal.util.Json;
import portal.util.Utils;
import portal.util.data.DataUtil;
import portal.util.session.KeyPairUtil;

class PortalQuestTest {
    private static final String OK = "{\"error\":0}";

    /**
     * Points the shared base config at the local server and gives it a fresh DataUtil; app becomes
     * the first part of the key prefix.
     */
    private static PortalConfig.Builder builder(String app, LocalServer server) {
        return PortalConfigTest.builder().setPortalAppName(app).setApi(server.url()).setDataUtil(new DataUtil());
    }

    /**
     * Each request body is a JSON object, and its data member holds the payload as a JSON string
     * that tests parse again.
     */
    private static JsonObject body(LocalServer.Request request) {
        return Json.fromJson(request.body(), JsonObject.class);
    }

    private static String data(LocalServer.Request request) {
        return body(request).get("data").getAsString();
    }

    /** Runs the calls on the quest's scheduler thread, so that no send task runs between them. */
    private static void onScheduler(Runnable calls) throws Exception {
        // get() blocks the test until the calls have run, and rethrows, wrapped, any exception
        // they threw.
        PortalConfig.executor.submit(calls).get();
    }

    @Test
    void sessionIsSignedStoredAndRetriedAfter404() throws Exception {
        // Counts requests: the first one gets null from the answer function, so LocalServer
        // replies 404, and each later one gets a session.
        int[] calls = {0};
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        try (LocalServer server = new LocalServer(r -> calls[0]++ == 0 ? null : "{\"error\":0,\"session\":\"s-1\"}")) {
            PortalConfig config = builder("session", server)
                    .setCallbackGetSession((error, res) -> errors.add(error)).build();
            // Both are set after build, on the config itself, so that the retry after the 404 and
            // the following success both fall within the 10-second polls below.
            config.setTimeRetryUpdateSession(1);
            config.setPeriodUpdateSession(1);
            PortalQuest quest = PortalQuest.create(config);

            // The 404 reaches the callback as -404, then the retried request succeeds with error 0
            // and its session is stored in the config.
            assertEquals(-404, errors.poll(10, TimeUnit.SECONDS));
            assertEquals(0, errors.poll(10, TimeUnit.SECONDS));
            assertEquals("s-1", config.getSession());
            // The first recorded request is the one that got the 404; the test checks the path
            // that the session request uses.
            LocalServer.Request request = server.take();
            assertEquals("/mod/getSession", request.path());

            // destroy cancels the periodic session task.
            quest.destroy();
            // Requests already in flight when destroy ran are drained after 300 ms, so any request
            // in the next 1.5 s could only come from a task that was still scheduled.
            Thread.sleep(300);
            while (!server.isEmpty())
                server.take();
            Thread.sleep(1500);
            assertTrue(server.isEmpty());

            JsonObject body = body(request);
            // The signed text is the key hash, the app name, the body's time and the data string,
            // in that order.
            String signed = config.getKeyHash() + "session" + body.get("time").getAsInt() + data(request);
            assertTrue(KeyPairUtil.verify(signed, body.get("sign").getAsString(), PortalConfigTest.pair.getPublic()));
        }
    }

    @Test
    void scoresAddUpAndNegativeErrorQueuesThemAgain() throws Exception {
        CountDownLatch added = new CountDownLatch(1);
        int[] posts = {0};
        // Only the first addScoreMul post fails: it waits until the test has added another score,
        // then answers error -1; later posts and all other paths get OK.
        try (LocalServer server = new LocalServer(r -> {
            if (!r.path().endsWith("/quest/addScoreMul"))
                return OK;
            if (posts[0]++ > 0)
                return OK;
            try {
                added.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            return "{\"error\":-1}";
        })) {
            PortalConfig config = builder("scores", server).build();
            PortalQuest quest = PortalQuest.create(config);
            onScheduler(() -> {
                // Of these five calls, the zero score and bob's negative score add no entry to the
                // batch; ann's 10 and 5 for 7 sum to 15, and cid's fifth argument appears as p 33,
                // where the four-argument form gives -1.
                quest.addScore(1, "ann", 7, 10);
                quest.addScore(1, "ann", 7, 5);
                quest.addScore(1, "ann", 8, 0);
                quest.addScore(2, "bob", 7, -3);
                quest.addScore(3, "cid", 9, 4, 33);
            });

            LocalServer.Request first = server.take("/quest/addScoreMul");
            assertEquals("[{\"i\":1,\"n\":\"ann\",\"q\":{\"7\":15},\"p\":-1},{\"i\":3,\"n\":\"cid\",\"q\":{\"9\":4},\"p\":33}]",
                    data(first));
            JsonObject body = body(first);
            // The session member is optional; when it is absent the MAC is computed with an empty
            // string in its place.
            String session = body.has("session") ? body.get("session").getAsString() : "";
            // The MAC is the SHA-256 hex of key hash, app name, time, data and session,
            // concatenated.
            assertEquals(Utils.sha256(config.getKeyHash() + "scores" + body.get("time").getAsInt() + data(first) + session),
                    body.get("mac").getAsString());

            // A score that arrives while the failed batch is out is merged with it.
            onScheduler(() -> quest.addScore(1, "ann", 7, 1));
            // Releasing the latch lets the -1 answer through; the failed batch is queued again and
            // merged with the new score, so ann's 7 goes from 15 to 15 + 1 = 16.
            added.countDown();
            assertEquals("[{\"i\":1,\"n\":\"ann\",\"q\":{\"7\":16},\"p\":-1},{\"i\":3,\"n\":\"cid\",\"q\":{\"9\":4},\"p\":33}]",
                    data(server.take("/quest/addScoreMul")));
            quest.destroy();
        }
    }

    @Test
    void sendPostsAtMostSendMaxSizeRecords() throws Exception {
        try (LocalServer server = new LocalServer(r -> OK)) {
            // With sendMaxSize 2, the three records go out as one post of 2 and then one post of
            // 1.
            PortalQuest quest = PortalQuest.create(builder("batch", server).setSendMaxSize(2).build());
            onScheduler(() -> {
                for (int userId = 1; userId <= 3; userId++)
                    quest.addScore(userId, "user" + userId, 1, 1);
            });

            assertEquals(2, Json.fromJson(data(server.take("/quest/addScoreMul")), Object[].class).length);
            assertEquals(1, Json.fromJson(data(server.take("/quest/addScoreMul")), Object[].class).length);
            quest.destroy();
        }
    }

    @Test
    void noScoreIsLostWhileSendPollsTheRecord() throws Exception {
        try (LocalServer server = new LocalServer(r -> OK)) {
            // sendMaxSize 1 makes each post carry a single record, so the same record is taken out
            // and sent again and again while threads keep adding to it.
            PortalQuest quest = PortalQuest.create(builder("race", server).setSendMaxSize(1).build());
            // Four threads add to one record for a second while send polls it every 100 ms.
            LongAdder added = new LongAdder();
            long end = System.currentTimeMillis() + 1000;
            Thread[] threads = new Thread[4];
            for (int t = 0; t < threads.length; t++) {
                threads[t] = new Thread(() -> {
                    while (System.currentTimeMillis() < end) {
                        quest.addScore(1, "ann", 7, 1);
                        added.increment();
                    }
                });
                threads[t].start();
            }
            for (Thread thread : threads)
                thread.join();
            // Gives the send task time to post the last additions before destroy runs.
            Thread.sleep(1000);
            quest.destroy();

            // Sums the quest 7 values over every posted record; equality with the count of adds
            // means no addition was lost or counted twice.
            long sent = 0;
            while (!server.isEmpty()) {
                LocalServer.Request request = server.take();
                if (request.path().endsWith("/quest/addScoreMul"))
                    for (Info info : Json.fromJson(data(request), Info[].class))
                        sent += info.getQuest(7);
            }
            assertEquals(added.sum(), sent);
        }
    }

    @Test
    void recordsLeftAtDestroyComeBackAfterCreate() throws Exception {
        try (LocalServer server = new LocalServer(r -> OK)) {
            // destroy runs on the scheduler right after the adds, so no send task takes the
            // records first and they stay in the DataUtil.
            PortalConfig config = builder("cache", server).setSaveMaxSize(1).build();
            PortalQuest quest = PortalQuest.create(config);
            onScheduler(() -> {
                quest.addScore(1, "ann", 7, 10);
                quest.addScore(2, "bob", 8, 3);
                quest.destroy();
            });
            // After destroy, addScore throws instead of recording.
            assertThrows(RuntimeException.class, () -> quest.addScore(1, "ann", 7, 1));
            // The saved records sit under keys that begin with the config's prefix; data_1 is one
            // of them.
            assertNotNull(config.getDataUtil().get("cache_mod_PQ_data_1"));

            // A new quest on the same config reads the saved records back and posts both in one
            // batch.
            PortalQuest again = PortalQuest.create(config);
            assertEquals("[{\"i\":1,\"n\":\"ann\",\"q\":{\"7\":10},\"p\":-1},{\"i\":2,\"n\":\"bob\",\"q\":{\"8\":3},\"p\":-1}]",
                    data(server.take("/quest/addScoreMul")));
            again.destroy();
        }
    }

    /**
     * Builds an order session as the portal does: the order fields as JSON, Base64-encoded. Unless
     * a hash is given, it is the MD5 of key hash, orderId, portalId, productId, payload and
     * timeExpire concatenated; a given hash replaces it to force a mismatch.
     */
    private static String orderSession(PortalConfig config, long timeExpire, String hash) {
        JsonObject order = new JsonObject();
        order.addProperty("orderId", "o-1");
        order.addProperty("portalId", 5L);
        order.addProperty("productId", "gem");
        order.addProperty("payload", "10");
        order.addProperty("timeExpire", timeExpire);
        order.addProperty("hash", hash != null ? hash : Utils.md5(config.getKeyHash() + "o-1" + 5 + "gem" + "10" + timeExpire));
        return Base64.getEncoder().encodeToString(order.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void storeConsumeChecksOrderSessionAndStoreFinishPosts() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        StoreConsume.Callback callback = (error, userId, userName, session, portalId, orderId, productId, payload) ->
                results.add(error + " " + userId + " " + portalId + " " + orderId + " " + productId + " " + payload);
        try (LocalServer server = new LocalServer(r -> OK)) {
            PortalConfig config = builder("store", server).build();
            PortalQuest quest = PortalQuest.create(config);
            // Seconds since the epoch, 600 s from now.
            long later = System.currentTimeMillis() / 1000 + 600;

            // These three fail before any request is sent: an empty session gives -1001,
            // timeExpire 1, long past, gives -1005, and a wrong hash gives -1004. poll() without a
            // timeout shows that each callback has run before storeConsume returns, with portalId
            // -1 and null order fields.
            quest.storeConsume(1, "ann", "", callback);
            quest.storeConsume(1, "ann", orderSession(config, 1, null), callback);
            quest.storeConsume(1, "ann", orderSession(config, later, "0123456789abcdef0123456789abcdef"), callback);
            assertEquals("-1001 1 -1 null null null", results.poll());
            assertEquals("-1005 1 -1 null null null", results.poll());
            assertEquals("-1004 1 -1 null null null", results.poll());

            String valid = orderSession(config, later, null);
            quest.storeConsume(1, "ann", valid, callback);
            // The valid session is decoded into portalId 5, orderId o-1, productId gem and payload
            // 10.
            assertEquals("0 1 5 o-1 gem 10", results.poll(10, TimeUnit.SECONDS));
            // The first consume that reaches the server is the valid one.
            assertEquals(valid, Json.fromJson(data(server.take("/store/consume")), JsonObject.class)
                    .get("orderSession").getAsString());

            // storeFinish posts the isSuccess flag inside data.
            quest.storeFinish(1, "ann", valid, true);
            assertTrue(Json.fromJson(data(server.take("/store/finish")), JsonObject.class).get("isSuccess").getAsBoolean());
            quest.destroy();

            // With quickCheck off, an expired session with a forged hash still yields error 0, so
            // the expiry and hash checks are skipped.
            PortalQuest unchecked = PortalQuest.create(builder("store", server).setQuickCheck(false).build());
            unchecked.storeConsume(2, "bob", orderSession(config, 1, "forged"), callback);
            assertEquals("0 2 5 o-1 gem 10", results.poll(10, TimeUnit.SECONDS));
            unchecked.destroy();
        }
    }

    @Test
    void requestIsClosedAfterTimeoutRequest() throws Exception {
        // Accepts connections but never answers; the 10 s accept timeout keeps the test from
        // hanging if no connection arrives.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout(10_000);
            // With timeoutRequest 1, the client closes the unanswered session request; the read
            // loop below ends at that close, and the test requires it within 3 s.
            PortalQuest quest = PortalQuest.create(PortalConfigTest.builder().setPortalAppName("timeout")
                    .setApi("http://127.0.0.1:" + silent.getLocalPort() + "/").setTimeoutRequest(1).build());
            try (Socket connection = silent.accept()) {
                long start = System.currentTimeMillis();
                // A 5 s read timeout makes the test fail with an exception if the client never
                // closes.
                connection.setSoTimeout(5_000);
                InputStream in = connection.getInputStream();
                while (in.read() != -1) {
                    // the session request, never answered, until the client closes the connection
                }
                assertTrue(System.currentTimeMillis() - start < 3_000);
            }
            quest.destroy();
        }
    }
}
