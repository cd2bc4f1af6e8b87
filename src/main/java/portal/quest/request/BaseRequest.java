/*
 * Builds the JSON envelope posted to every portal endpoint: app name, time in seconds, payload
 * string, session and library version, plus either a signature or a MAC. Both are computed over
 * the same string: keyHash followed by appName, time, data and session, with null parts left out.
 * The config overload of create pulls all of these values from PortalConfig, including the session
 * that GetSession stores there. toString and toJsonPretty serialize the whole object.
 */
package portal.quest.request;

import java.security.PrivateKey;

import portal.quest.PortalConfig;
import portal.util.Json;
import portal.util.Utils;
import portal.util.session.KeyPairUtil;

public class BaseRequest
{

    /**
     * Read from the package manifest; getImplementationVersion returns null when no version is
     * recorded there.
     */
    public static final String VERSION = BaseRequest.class.getPackage().getImplementationVersion();

    public String appName;
    public int time;
    public String data;
    public String session;
    public String mac;
    public String sign;
    public String version;

    private BaseRequest()
    {
    }

    public static BaseRequest create(String data, boolean useSign, PortalConfig config)
    {
        return create(data, useSign, config.getPortalAppName(), config.getSession(), config.getKeyHash(), config.getPrivateKey());
    }

    public static BaseRequest create(String data, boolean useSign, String appName, String session, String keyHash, PrivateKey privateKey)
    {
        final BaseRequest result = new BaseRequest();
        result.appName = appName;
        result.time = curTime();
        result.data = data;
        result.session = session;
        result.version = VERSION;
        final String input = toString(keyHash, result.appName, result.time, result.data, result.session);
        // GetSession passes true and gets a private-key signature, while the other requests pass
        // false and get a SHA-256 MAC. Only one of sign or mac is set.
        if (useSign) {
            result.sign = KeyPairUtil.sign(input, privateKey);
        } else {
            result.mac = Utils.sha256(input);
        }
        return result;
    }

    public static int curTime()
    {
        // Example: 12,345,678 ms truncates to 12,345 seconds. The int cast holds values up to
        // 2,147,483,647 seconds.
        return (int)(System.currentTimeMillis()/1000L);
    }

    @Override
    public String toString()
    {
        return Json.toJson(this);
    }

    public String toJsonPretty()
    {
        return Json.toJsonPretty(this);
    }

    public static String toString(Object ... objects)
    {
        final StringBuilder builder = new StringBuilder();
        // Nulls are skipped rather than appended as "null", so toString("k", null, 5) gives "k5".
        for(Object obj : objects) {
            if (obj != null) {
                builder.append(obj);
            }
        }
        return builder.toString();
    }
}
