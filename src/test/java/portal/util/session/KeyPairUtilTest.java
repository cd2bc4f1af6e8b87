/*
 * Checks KeyPairUtil's key generation, key files, signing and key parsing. main with two paths
 * writes a 2048-bit pair whose signature verifies. With one path, run in a separate JVM, it exits
 * 1, prints usage and writes no file. Verification fails for another key or changed data.
 */
package portal.util.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyPairUtilTest {
    @Test
    void mainWritesKeyFilesThatSignAndVerify(@TempDir Path dir) throws Exception {
        Path privateKey = dir.resolve("private.key");
        Path publicKey = dir.resolve("public.key");
        // main is called in-process here; the one-path case runs in a child JVM because its exit
        // with code 1 would end the test JVM.
        KeyPairUtil.main(privateKey.toString(), publicKey.toString());

        // The private key file holds its text on a single line.
        assertEquals(1, Files.readAllLines(privateKey).size());
        RSAPublicKey key = (RSAPublicKey) KeyPairUtil.readFilePublicKey(publicKey);
        assertEquals(2048, key.getModulus().bitLength());
        String signature = KeyPairUtil.sign("data", KeyPairUtil.readFilePrivateKey(privateKey));
        assertTrue(KeyPairUtil.verify("data", signature, key));
    }

    @Test
    void mainWithoutBothPathsPrintsUsageAndExitsOne(@TempDir Path dir) throws Exception {
        // Same java binary and class path as the tests, run in the temp dir, so any file it wrote
        // would show there; stderr is merged into the output read below.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), KeyPairUtil.class.getName(), "only.key")
                .directory(dir.toFile()).redirectErrorStream(true).start();

        assertEquals(1, process.waitFor());
        assertTrue(new String(process.getInputStream().readAllBytes()).startsWith("Param:"));
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void verifyFailsForWrongKeyChangedDataAndBadKeyText() throws Exception {
        KeyPair pair = KeyPairUtil.generate();
        String signature = KeyPairUtil.sign("data", pair.getPrivate());

        assertFalse(KeyPairUtil.verify("data", signature, KeyPairUtil.generate().getPublic()));
        assertFalse(KeyPairUtil.verify("date", signature, pair.getPublic()));
        assertEquals(pair.getPublic(), KeyPairUtil.getPublicKey(KeyPairUtil.toString(pair.getPublic())));
        // getPrivateKey returns null, rather than throwing, for text that holds a public key.
        assertNull(KeyPairUtil.getPrivateKey(KeyPairUtil.toString(pair.getPublic())));
    }
}
