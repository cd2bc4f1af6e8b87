/*
 * Records how many data chunks a save wrote, under the key prefix plus "info", so a later load
 * knows to read chunks 0 to numKey - 1. create stamps the current time and starts the count at 0.
 */
package portal.quest;

import portal.util.Utils;
import portal.util.data.IDataUtil;

class CacheInfo {
    long time;
    int numKey;

    private CacheInfo() {
    }

    static CacheInfo create() {
        CacheInfo o = new CacheInfo();
        o.time = System.currentTimeMillis();
        return o;
    }

    private static String keyName(String prefix) {
        return prefix + "info";
    }

    static CacheInfo load(String prefix, IDataUtil dataUtil) {
        return Utils.loadKey(keyName(prefix), CacheInfo.class, dataUtil);
    }

    void save(String prefix, int timeExpire, IDataUtil dataUtil) {
        Utils.saveKey(keyName(prefix), this, timeExpire, dataUtil);
    }

}
