/*
 * Buffers quest score increments per user in memory and forwards them in batches through AddScore;
 * with a data store, it also saves the pending records and restores them at startup. create runs
 * init, which loads the cache, then schedules a periodic save (only when a data store is set), a
 * frequent send poll and a session refresh; destroy cancels them and saves once more. Pending
 * records live in a map sorted by user id. The object's monitor keeps addScore, addInfo and send's
 * polling from interleaving, so a user has at most one pending record.
 */
package portal.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import portal.quest.request.AddScore;
import portal.quest.request.GetSession;
import portal.quest.request.StoreConsume;
import portal.quest.request.StoreFinish;

public class PortalQuest {
    private static final String LOG_TAG = "PortalQuest";

    private final PortalConfig config;
    /**
     * Volatile so scheduled threads and callers see the value set by init and destroy; addScore
     * throws while it is false.
     */
    private volatile boolean isRunning;

    /**
     * Read from the package's implementation version in the jar manifest; null when the package
     * declares none.
     */
    private String versionCore;
    /**
     * Ordered by user id, so send polls the lowest ids first.
     */
    private ConcurrentSkipListMap<Long, Info> mapInfo;
    private List<ScheduledFuture> futures;

    /**
     * Earliest time in ms for a send triggered by time alone; it starts at 0, so the first poll
     * that finds records sends at once.
     */
    private long timeSend;

    private PortalQuest(PortalConfig config) {
        this.config = config;
        versionCore = getClass().getPackage().getImplementationVersion();
    }

    public static PortalQuest create(PortalConfig config) {
        PortalQuest o = new PortalQuest(config);
        o.init();
        return o;
    }

    private void init() {
        if (isRunning)
            return; // safe for init multi times

        Log.info(LOG_TAG, "init", "start", "versionCore", versionCore);

        mapInfo = new ConcurrentSkipListMap<>();
        futures = new ArrayList<>();

        // The cache is loaded before any task is scheduled, so restored records are already in the
        // map when the first send runs.
        if (config.getDataUtil() != null) {
            load();
            futures.add(PortalConfig.executor.scheduleWithFixedDelay(() -> save(), config.getSavePeriod(), //
                    config.getSavePeriod(), TimeUnit.SECONDS));
        }

        // Polls every tenth of the send period, in milliseconds: a period of 1 second gives 100
        // ms, so a full batch goes out quickly while sends triggered by time stay one period
        // apart.
        int realSendDelay = config.getSendPeriod() * 1000 / 10;
        futures.add(PortalConfig.executor.scheduleWithFixedDelay(() -> send(), config.getSendPeriod(),
                realSendDelay, TimeUnit.MILLISECONDS));

        futures.add(GetSession.schedule(config));

        isRunning = true;
        Log.info(LOG_TAG, "init", "end");
    }

    public synchronized void destroy() {
        if (!isRunning)
            return;

        Log.info(LOG_TAG, "destroy", "start");

        // cancel(false) lets a save or send that is already running finish instead of interrupting
        // it.
        if (futures != null) {
            for (ScheduledFuture future : futures) {
                try {
                    future.cancel(false);
                } catch (Exception ignored) {
                }
            }
            futures = null;
        }

        // Writes the pending records once more so they can be restored on the next start.
        if (config.getDataUtil() != null)
            save();
        isRunning = false;

        Log.info(LOG_TAG, "destroy", "end");
    }

    public void addScore(long userId, String username, int questId, int addScore) {
        addScore(userId, username, questId, addScore, -1); // optionally
    }

    /**
     * portalId is -1 when the short overload is used. Throws until init has finished and again
     * after destroy. Synchronized with send's polling, so a score never lands on a record that is
     * already polled and sent.
     */
    public synchronized void addScore(long userId, String username, int questId, int addScore, long portalId) {
        if (!isRunning)
            throw new RuntimeException("!ERROR! Please call init before use");

        if (Log.useDebug())
            Log.debug(LOG_TAG, "addScore", "userId", userId, "username", username, "portalId", portalId, //
                    "questId", questId, "addScore", addScore);

        // Zero and negative increments are logged, then dropped.
        if (addScore <= 0)
            return;

        // The name and portal id come from the first call for a user; later calls only add scores.
        mapInfo.computeIfAbsent(userId, id -> {
            return new Info(userId, username, portalId);
        }).addScore(questId, addScore);
    }

    public void storeConsume(long userId, String userName, String orderSession,
            StoreConsume.Callback callback) {
        if (Log.useDebug())
            Log.debug(LOG_TAG, "storeConsume", "userId", userId, "userName", userName, "orderSession",
                    orderSession);

        StoreConsume.request(config, userId, userName, orderSession, callback);
    }

    public void storeFinish(long userId, String userName, String orderSession, boolean isSuccess) {
        if (Log.useDebug())
            Log.debug(LOG_TAG, "storeFinish", "userId", userId, "userName", userName, "orderSession",
                    orderSession);

        StoreFinish.request(config, userId, userName, orderSession, isSuccess);
    }

    public synchronized void addInfo(Info info) {
        if (Log.useDebug())
            Log.debug(LOG_TAG, "addInfo", "userId", info.userId, "username", info.username);
        // putIfAbsent plus merge keeps one record per user. A duplicate's scores are added to the
        // existing record, which send cannot poll in between.
        Info cur = mapInfo.putIfAbsent(info.userId, info);
        if (cur != null) { // duplicate
            cur.merge(info);
        }
    }

    private void send() {
        try {
            // Sends when the period has passed or enough records are waiting. Example: with
            // sendMaxSize 1,000 and 2,500 pending, each poll sends 1,000 whatever the time (about
            // every 100 ms at the defaults) until fewer than 1,000 remain.
            int mapSize = mapInfo.size();
            if (mapSize == 0)
                return;
            long curTime = System.currentTimeMillis();
            if (curTime < timeSend && mapSize < config.getSendMaxSize())
                return;

            int size = Math.min(mapSize, config.getSendMaxSize());
            List<Info> listInfo = new ArrayList<>();
            // Each record is removed while the monitor is held, so addScore cannot add to a record
            // that is being taken; a later increment for that user starts a new record.
            synchronized (this) {
                for (int i = size; i > 0; i--) {
                    Map.Entry<Long, Info> entry = mapInfo.pollFirstEntry();
                    if (entry == null)
                        break;
                    listInfo.add(entry.getValue());
                }
            }

            if (listInfo.size() > 0) {
                if (Log.useDebug())
                    Log.debug(LOG_TAG, "send", "mapInfo", mapInfo.size(), "sendSize", listInfo.size());

                // The send clock moves only when something is actually sent.
                timeSend = curTime + config.getSendPeriod() * 1000;
                AddScore.request(config, this, listInfo);
            }
        } catch (Exception e) {
            // Exceptions are caught and logged so the periodic task keeps running; a scheduled
            // executor stops future runs of a task that throws.
            if (Log.useError())
                Log.exception(e);
        }
    }

    private void save() {
        try {
            // Chunks are numbered from 0 on every save, and numKey ends as the count written. With
            // saveMaxSize 50,000: 100,000 records fill chunks 0 and 1 in the loop, the empty
            // remainder is skipped and numKey is 2; 120,000 records add chunk 2 and give 3.
            CacheInfo cInfo = CacheInfo.create();
            CacheData cData = CacheData.create(cInfo.numKey, config.getSaveMaxSize());
            // The values iterator is weakly consistent, so records added or polled during the save
            // may or may not be included.
            for (Info info : mapInfo.values()) {
                cData.data.add(info);
                if (cData.data.size() == config.getSaveMaxSize()) {
                    cData.save(config.getKeyPrefix(), config.getSaveTimeExpire(), config.getDataUtil());
                    if (Log.useDebug())
                        Log.debug(LOG_TAG, "save", "cData", "i", cData.id, "size", cData.data.size());

                    cInfo.numKey++;
                    cData = CacheData.create(cInfo.numKey, config.getSaveMaxSize());
                }
            }

            if (cData.data.size() > 0) {
                cData.save(config.getKeyPrefix(), config.getSaveTimeExpire(), config.getDataUtil());
                if (Log.useDebug())
                    Log.debug(LOG_TAG, "save", "cData", "i", cData.id, "size", cData.data.size());
                cInfo.numKey++;
            }

            // The info key is written last, even when no chunk was written; load then sees numKey
            // 0 and restores nothing.
            cInfo.save(config.getKeyPrefix(), config.getSaveTimeExpire(), config.getDataUtil());
            if (Log.useDebug())
                Log.debug(LOG_TAG, "save", "cInfo", "numKey", cInfo.numKey);
        } catch (Exception e) {
            if (Log.useError())
                Log.exception(e);
        }
    }

    private void load() {
        try {
            // A missing info key means there is no saved state.
            CacheInfo cInfo = CacheInfo.load(config.getKeyPrefix(), config.getDataUtil());
            if (Log.useInfo())
                Log.info(LOG_TAG, "load", "cInfo", "numKey", (cInfo == null ? 0 : cInfo.numKey));
            if (cInfo == null)
                return;

            // Chunks are read from highest to lowest, and missing or empty ones are skipped;
            // addInfo merges any user found in more than one chunk.
            for (int i = cInfo.numKey - 1; i >= 0; i--) {
                CacheData cData = CacheData.load(config.getKeyPrefix(), i, config.getDataUtil());
                if (cData == null)
                    continue;
                if (cData.data == null || cData.data.isEmpty())
                    continue;

                if (Log.useInfo())
                    Log.info(LOG_TAG, "load", "cData", "i", i, "size", cData.data.size());

                for (Info info : cData.data) {
                    addInfo(info);
                }
            }
        } catch (Exception e) {
            if (Log.useError())
                Log.exception(e);
        }
    }

    public String getKeyPrefix() {
        return config.getKeyPrefix();
    }

    public PortalConfig getConfig() {
        return config;
    }
}
