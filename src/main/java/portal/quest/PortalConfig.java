/*
 * Carries the settings the quest client reads: save and send timing and batch sizes, API endpoint,
 * portal names, timeouts, key pair, cache key prefix, data store and session refresh timing.
 * Instances come only from Builder.build, which validates the builder's values, copies them into a
 * fresh object and derives the key hash, cache key prefix and parsed keys. The serverLive and
 * serverPrivate factories differ only in the API endpoint they set, and their Path overloads first
 * read the key strings from files.
 */
package portal.quest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import portal.quest.request.GetSession;
import portal.util.Json;
import portal.util.data.IDataUtil;
import portal.util.session.KeyPairUtil;

public class PortalConfig {
    private static final String LOG_TAG = "PortalConfig";

    public static final String API_PRIVATE = "https://dev-api.example/api/mod/";
    public static final String API_LIVE = "https://live-api.example:8443/api/mod/";
    /**
     * Durations here are in seconds: an hour is 3,600, a day 86,400, and the 30-day cap on
     * saveTimeExpire is 2,592,000.
     */
    private static final int SECOND_IN_MINUTE = 60;
    private static final int SECOND_IN_HOUR = SECOND_IN_MINUTE * 60;
    private static final int SECOND_IN_DAY = SECOND_IN_HOUR * 24;
    private static final int MAX_TIME_EXPIRE = SECOND_IN_DAY * 30;

    /**
     * With a single worker thread, PortalQuest's save and send tasks run one after another and
     * never overlap, so a long save delays the next send.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * PortalQuest uses this as both the initial delay and the fixed delay of its save task.
     */
    private int savePeriod = 5 * SECOND_IN_MINUTE; // second, default 5mins
    /**
     * Records per stored chunk; with this default, a save of 120,000 pending records writes chunks
     * of 50,000, 50,000 and 20,000.
     */
    private int saveMaxSize = 50_000;
    /**
     * Passed as the expiry of every stored key; Builder rejects values above 30 days.
     */
    private int saveTimeExpire = SECOND_IN_DAY * 7; // second, default 7 days

    /**
     * The send task polls ten times per period, every 100 ms for the default of 1 s, and sends
     * once the period has passed or a full batch is waiting.
     */
    private int sendPeriod = 1; // second update, default 1s
    /**
     * Caps the records polled into one send, and is also the pending count that triggers a send
     * before the period ends.
     */
    private int sendMaxSize = 1_000;

    private String api;

    private String portalAppName;
    private String portalModule;
    /**
     * When non-empty it is appended to the cache key prefix; build does not check it, so null is
     * accepted.
     */
    private String productServiceId = ""; // optionally

    private int timeoutConnect = 2;
    private int timeoutRequest = 30;

    /**
     * build takes it from the public key string, which must have at least 32 characters or
     * substring throws.
     */
    private transient String keyHash; // the first 32 characters of public key
    private transient byte[] keyHashBytes; // the first 32 characters of public key
    private String keyPrefix; // prefix of cache keys
    /**
     * Null turns caching off: PortalQuest then neither loads nor saves.
     */
    private IDataUtil dataUtil; // an external data-store

    private transient String sPrivateKey;
    private transient String sPublicKey;
    private transient PrivateKey privateKey;
    private transient PublicKey publicKey;

    /**
     * build does not copy it, so it stays null until setSession is called.
     */
    private String session;
    /**
     * The setter below accepts any value, without the positivity check that build applies.
     */
    private int periodUpdateSession = SECOND_IN_HOUR;
    private int timeRetryUpdateSession = 10;
    private transient GetSession.Callback callbackGetSession;

    private boolean useQuickCheck = true;

    private PortalConfig() {
    }

    public static PortalConfig serverLive(String portalAppName, String portalModule, Path privateKey, Path publicKey)
            throws Exception {
        // Passes no product service id and no data store, so caching is off.
        return serverLive(portalAppName, portalModule, privateKey, publicKey, "", null);
    }

    public static PortalConfig serverLive(String portalAppName, String portalModule, Path privateKey, Path publicKey,
            String productServiceId, IDataUtil dataUtil) throws Exception {
        // KeyPairUtil.readFile may throw, hence the declared Exception.
        return serverLive(portalAppName, portalModule, //
                KeyPairUtil.readFile(privateKey), KeyPairUtil.readFile(publicKey), //
                productServiceId, dataUtil);
    }

    public static PortalConfig serverLive(String portalAppName, String portalModule, String privateKey,
            String publicKey) {
        return serverLive(portalAppName, portalModule, privateKey, publicKey, "", null);
    }

    public static PortalConfig serverLive(String portalAppName, String portalModule, String privateKey,
            String publicKey, String productServiceId, IDataUtil dataUtil) {
        // Same chain as serverPrivate except for the API endpoint.
        return new Builder().setPortalAppName(portalAppName)//
                .setPortalModule(portalModule)//
                .setPrivateKey(privateKey)//
                .setPublicKey(publicKey)//
                .setProductServiceId(productServiceId) //
                .setApi(API_LIVE) //
                .setDataUtil(dataUtil)//
                .build();
    }

    public static PortalConfig serverPrivate(String portalAppName, String portalModule, Path privateKey, Path publicKey)
            throws Exception {
        return serverPrivate(portalAppName, portalModule, privateKey, publicKey, "", null);
    }

    public static PortalConfig serverPrivate(String portalAppName, String portalModule, Path privateKey,
            Path publicKey, String productServiceId, IDataUtil dataUtil) throws Exception {
        return serverPrivate(portalAppName, portalModule, //
                KeyPairUtil.readFile(privateKey), KeyPairUtil.readFile(publicKey), //
                productServiceId, dataUtil);
    }

    public static PortalConfig serverPrivate(String portalAppName, String portalModule, String privateKey,
            String publicKey) {
        return serverPrivate(portalAppName, portalModule, privateKey, publicKey, "", null);
    }

    public static PortalConfig serverPrivate(String portalAppName, String portalModule, String privateKey,
            String publicKey, String productServiceId, IDataUtil dataUtil) {
        return new Builder().setPortalAppName(portalAppName)//
                .setPortalModule(portalModule)//
                .setPrivateKey(privateKey)//
                .setPublicKey(publicKey)//
                .setProductServiceId(productServiceId) //
                .setApi(API_PRIVATE) //
                .setDataUtil(dataUtil)//
                .build();
    }

    public static class Builder {
        /**
         * Scratch config that holds the defaults and the setter values; build copies out of it, so
         * one builder can produce several configs.
         */
        private PortalConfig config = new PortalConfig();

        /**
         * Checks fields in order and throws on the first one that is not a positive number or a
         * non-empty string, so api, both names and both key strings must be set. productServiceId,
         * the callback and the quick-check flag are copied unchecked.
         */
        public PortalConfig build() {
            PortalConfig res = new PortalConfig();

            res.savePeriod = check(config.savePeriod);
            res.saveMaxSize = check(config.saveMaxSize);
            res.saveTimeExpire = check(config.saveTimeExpire);

            res.sendPeriod = check(config.sendPeriod);
            res.sendMaxSize = check(config.sendMaxSize);

            res.api = check(config.api);

            res.portalAppName = check(config.portalAppName);
            res.portalModule = check(config.portalModule);
            res.productServiceId = config.productServiceId;

            res.timeoutConnect = check(config.timeoutConnect);
            res.timeoutRequest = check(config.timeoutRequest);

            res.dataUtil = check(config.dataUtil);

            res.sPrivateKey = check(config.sPrivateKey);
            res.sPublicKey = check(config.sPublicKey);

            res.callbackGetSession = config.callbackGetSession;
            res.useQuickCheck = config.useQuickCheck;
            res.periodUpdateSession = check(config.periodUpdateSession);
            res.timeRetryUpdateSession = check(config.timeRetryUpdateSession);

            // Derived values are computed after validation, so the public key and the names are
            // known to be non-empty. Example: app "game", module "shop" and service "p1" give the
            // prefix "game_shop_PQ_p1_", so the cache keys become "game_shop_PQ_p1_info" and
            // "game_shop_PQ_p1_data_0".
            res.keyHash = res.sPublicKey.substring(0, 32);
            res.keyHashBytes = res.keyHash.getBytes(StandardCharsets.UTF_8);
            res.keyPrefix = res.portalAppName + "_" + res.portalModule + "_PQ_";
            // A null or empty service id adds nothing, which leaves "game_shop_PQ_".
            if (res.productServiceId != null && res.productServiceId.length() > 0) {
                res.keyPrefix += res.productServiceId + "_";
            }

            // The key strings are parsed last, after every check has passed.
            res.privateKey = KeyPairUtil.getPrivateKey(res.sPrivateKey);
            res.publicKey = KeyPairUtil.getPublicKey(res.sPublicKey);

            // Logs the finished config as pretty JSON, but only when info logging is on.
            if (Log.useInfo()) {
                Log.info(LOG_TAG, Json.toJsonPretty(res));
            }
            return res;
        }

        public Builder setSavePeriod(int value) {
            config.savePeriod = value;
            return this;
        }

        public Builder setSaveMaxSize(int value) {
            config.saveMaxSize = value;
            return this;
        }

        /**
         * The only setter that validates right away: 2,592,000 seconds is accepted, 2,592,001
         * throws.
         */
        public Builder setSaveTimeExpire(int value) {
            if (value > MAX_TIME_EXPIRE) {
                throw new RuntimeException("Time expire must less than " + MAX_TIME_EXPIRE);
            }
            config.saveTimeExpire = value;
            return this;
        }

        public Builder setSendPeriod(int value) {
            config.sendPeriod = value;
            return this;
        }

        public Builder setSendMaxSize(int value) {
            config.sendMaxSize = value;
            return this;
        }

        public Builder setApi(String value) {
            config.api = value;
            return this;
        }

        public Builder setPortalAppName(String value) {
            config.portalAppName = value;
            return this;
        }

        public Builder setPortalModule(String value) {
            config.portalModule = value;
            return this;
        }

        public Builder setProductServiceId(String value) {
            config.productServiceId = value;
            return this;
        }

        public Builder setTimeoutConnect(int value) {
            config.timeoutConnect = value;
            return this;

        }

        public Builder setTimeoutRequest(int value) {
            config.timeoutRequest = value;
            return this;
        }

        public Builder setDataUtil(IDataUtil value) {
            config.dataUtil = value;
            return this;
        }

        public Builder setPrivateKey(String value) {
            config.sPrivateKey = value;
            return this;
        }

        public Builder setPublicKey(String value) {
            config.sPublicKey = value;
            return this;
        }

        public Builder setCallbackGetSession(GetSession.Callback value) {
            config.callbackGetSession = value;
            return this;
        }

        public Builder setQuickCheck(boolean value) {
            config.useQuickCheck = value;
            return this;
        }

        /**
         * Zero counts as invalid, so every period, size, expiry and timeout checked here must be
         * at least 1.
         */
        private static int check(int value) {
            if (value <= 0) {
                throw new RuntimeException("Invalid value: " + value);
            }
            return value;
        }

        /**
         * Rejects null and the empty string alike.
         */
        private static String check(String value) {
            if (value == null || value.isEmpty()) {
                throw new RuntimeException("Invalid value: " + value);
            }
            return value;
        }

        /**
         * Never throws: a null store is only logged, because caching is optional.
         */
        private static IDataUtil check(IDataUtil value) {
            if (value == null) {
                Log.info("IDataUtil is null. Disable cache future");
            }
            return value;
        }
    }

    public int getSavePeriod() {
        return savePeriod;
    }

    public int getSaveMaxSize() {
        return saveMaxSize;
    }

    public int getSaveTimeExpire() {
        return saveTimeExpire;
    }

    public int getSendPeriod() {
        return sendPeriod;
    }

    public int getSendMaxSize() {
        return sendMaxSize;
    }

    public String getApi() {
        return api;
    }

    public String getPortalAppName() {
        return portalAppName;
    }

    public String getPortalModule() {
        return portalModule;
    }

    public String getProductServiceId() {
        return productServiceId;
    }

    public String getKeyHash() {
        return keyHash;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public byte[] getKeyHashBytes() {
        return keyHashBytes;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public int getTimeoutConnect() {
        return timeoutConnect;
    }

    public int getTimeoutRequest() {
        return timeoutRequest;
    }

    public IDataUtil getDataUtil() {
        return dataUtil;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public int getPeriodUpdateSession() {
        return periodUpdateSession;
    }

    /**
     * Accepts any value; build's check does not run here.
     */
    public void setPeriodUpdateSession(int seconds) {
        this.periodUpdateSession = seconds;
    }

    public int getTimeRetryUpdateSession() {
        return timeRetryUpdateSession;
    }

    public void setTimeRetryUpdateSession(int seconds) {
        this.timeRetryUpdateSession = seconds;
    }

    public GetSession.Callback getCallbackGetSession() {
        return callbackGetSession;
    }

    public boolean useQuickCheck() {
        return useQuickCheck;
    }
}
