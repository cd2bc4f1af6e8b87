/*
 * Checks Utils' MD5, SHA-256 and MAC helpers against fixed expected values, and round-trips an
 * object through saveKey and loadKey in a DataUtil.
 */
package portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import portal.util.data.DataUtil;

class UtilsTest {
    static class Item {
        String name;
        int count;
    }

    @Test
    void hashesMatchKnownValues() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.sha256("abc"));
        // RFC 4231 case 2: the app name is put before the data.
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                Utils.calculateMac("what do ya ", "Jefe", "want for nothing?"));
    }

    @Test
    void saveKeyAndLoadKeyGoThroughDataUtil() {
        DataUtil store = new DataUtil();
        Item item = new Item();
        item.name = "sword";
        item.count = 3;
        // The third argument is the expire time, 60; the object is loaded again right away.
        Utils.saveKey("UtilsTest_item", item, 60, store);

        Item loaded = Utils.loadKey("UtilsTest_item", Item.class, store);
        assertEquals("sword", loaded.name);
        assertEquals(3, loaded.count);
        // loadKey returns null both for a key that was never saved and when no DataUtil is passed.
        assertNull(Utils.loadKey("UtilsTest_missing", Item.class, store));
        assertNull(Utils.loadKey("UtilsTest_item", Item.class, null));
    }
}
