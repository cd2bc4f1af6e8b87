/*
 * Implements IDataUtil by forwarding set and get to the shared DataController. Every exception is
 * logged with the key, so set fails silently and get returns null.
 */
package portal.util.data;

import bitzero.util.datacontroller.business.DataController;

import portal.util.log.Debug;

public class DataUtil implements IDataUtil {
    @Override
    public void set(String key, byte[] bytes, int timeExpire) {
        try {
            DataController.getController().set(key, bytes, timeExpire);
        } catch (Exception e) {
            Debug.exception(e, "saveKey", key);
        }
    }

    @Override
    public Object get(String key) {
        try {
            return DataController.getController().get(key);
        } catch (Exception e) {
            Debug.exception(e, "saveKey", key);
        }
        return null;
    }
}
