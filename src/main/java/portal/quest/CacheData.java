/*
 * Holds one numbered chunk of user score records for the data store, stamped with its creation
 * time. load and save address it by the key prefix plus "data_" plus the chunk number, and save
 * writes nothing for an empty chunk.
 */
package portal.quest;

import java.util.ArrayList;
import java.util.List;

import portal.util.Utils;
import portal.util.data.IDataUtil;

class CacheData {
    int id;
    long time;
    List<Info> data;

    private CacheData() {
    }

    static CacheData create(int id, int initSize) {
        CacheData o = new CacheData();
        o.id = id;
        o.time = System.currentTimeMillis();
        o.data = new ArrayList<>(initSize);
        return o;
    }

    private static String keyName(String prefix, int id) {
        return prefix + "data_" + id;
    }

    static CacheData load(String prefix, int id, IDataUtil dataUtil) {
        return Utils.loadKey(keyName(prefix, id), CacheData.class, dataUtil);
    }

    void save(String prefix, int timeExpire, IDataUtil dataUtil) {
        if (data.isEmpty())
            return;
        Utils.saveKey(keyName(prefix, id), this, timeExpire, dataUtil);
    }

}
