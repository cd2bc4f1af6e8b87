/*
 * Key-value store of byte arrays with expiry, used by Utils.saveKey and loadKey.
 */
package portal.util.data;

public interface IDataUtil {
    void set(String key, byte[] bytes, int timeExpire);

    Object get(String key);
}
