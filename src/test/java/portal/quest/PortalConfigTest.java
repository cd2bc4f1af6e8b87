/*
 * Checks PortalConfig.Builder and PortalConfig.serverPrivate against one RSA key pair made once
 * for the class. builder() gives a valid base config, and each test changes one setting on it.
 * PortalQuestTest reuses both builder() and pair, so the signatures checked there use these same
 * keys.
 */
package portal.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portal.util.session.KeyPairUtil;

class PortalConfigTest {
    /**
     * Shared with PortalQuestTest, which verifies session signatures against its public key.
     */
    static final KeyPair pair = generate();

    /**
     * Wraps the checked exception from KeyPairUtil.generate so that it can serve as a static field
     * initializer.
     */
    private static KeyPair generate() {
        try {
            return KeyPairUtil.generate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static PortalConfig.Builder builder() {
        return new PortalConfig.Builder().setPortalAppName("app").setPortalModule("mod")
                .setApi("http://127.0.0.1/api/")
                .setPrivateKey(KeyPairUtil.toString(pair.getPrivate()))
                .setPublicKey(KeyPairUtil.toString(pair.getPublic()));
    }

    @Test
    void buildParsesKeysAndNamesCacheKeys() {
        PortalConfig config = builder().build();

        assertEquals(pair.getPrivate(), config.getPrivateKey());
        // The expected key hash is the first 32 characters of the public key's text form.
        assertEquals(KeyPairUtil.toString(pair.getPublic()).substring(0, 32), config.getKeyHash());
        // The prefix is app name, module and PQ joined by underscores; a product service id adds
        // one more part before the trailing underscore, as the next line shows.
        assertEquals("app_mod_PQ_", config.getKeyPrefix());
        assertEquals("app_mod_PQ_shop_", builder().setProductServiceId("shop").build().getKeyPrefix());
    }

    @Test
    void buildRejectsInvalidSettings() {
        assertThrows(RuntimeException.class, () -> builder().setSendMaxSize(0).build());
        assertThrows(RuntimeException.class, () -> builder().setTimeoutRequest(-1).build());
        assertThrows(RuntimeException.class, () -> builder().setPortalModule("").build());
        // No build() call here: setSaveTimeExpire throws on its own for 30 days plus one second.
        assertThrows(RuntimeException.class, () -> builder().setSaveTimeExpire(30 * 24 * 3600 + 1));
        // A public key text that cannot be parsed is rejected when build runs.
        assertThrows(RuntimeException.class, () -> builder().setPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA").build());
    }

    @Test
    void serverPrivateReadsKeyFiles(@TempDir Path dir) throws Exception {
        Path privateKey = dir.resolve("private.key");
        Path publicKey = dir.resolve("public.key");
        KeyPairUtil.writeFile(pair.getPrivate(), privateKey);
        KeyPairUtil.writeFile(pair.getPublic(), publicKey);

        // serverPrivate reads both keys from the files and sets the API to API_PRIVATE.
        PortalConfig config = PortalConfig.serverPrivate("app", "mod", privateKey, publicKey);
        assertEquals(PortalConfig.API_PRIVATE, config.getApi());
        assertEquals(pair.getPrivate(), config.getPrivateKey());
    }
}
