/*
 * Checks that LockMap refuses a held key until its lock runs out: a key taken by lock is free
 * again after 500 ms, while lockUntil holds a key to its explicit deadline.
 */
package portal.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LockMapTest {
    @Test
    void keyIsHeldUntilItsDeadlineThenFreed() throws Exception {
        LockMap<String> locks = new LockMap<>(200, 20);
        assertTrue(locks.lock("a"));
        assertFalse(locks.lock("a"));
        assertTrue(locks.lockUntil("b", System.currentTimeMillis() + 60_000));

        Thread.sleep(500);
        assertTrue(locks.lock("a"));
        assertFalse(locks.lock("b"));
    }
}
