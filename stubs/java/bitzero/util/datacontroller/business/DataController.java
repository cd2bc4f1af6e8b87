package bitzero.util.datacontroller.business;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the data store of the game server framework that hosts this library, which no
 * registry serves. It keeps every value in this process's memory and ignores timeExpire; the host
 * brings the real store, so the jar leaves this class out.
 */
public class DataController {
    private static final DataController controller = new DataController();
    private final ConcurrentHashMap<String, byte[]> map = new ConcurrentHashMap<>();

    public static DataController getController() {
        return controller;
    }

    public void set(String key, byte[] value, int timeExpire) {
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }
}
