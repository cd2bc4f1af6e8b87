/*
 * A time-limited set of locked ids, where each lock is a map entry from id to expiry time in epoch
 * milliseconds. A lock is taken only if the id is absent. A scheduled sweep removes entries whose
 * expiry has passed, and only that sweep releases a lock, so an id can stay locked up to
 * periodCheck ms past its expiry. Every LockMap shares one static single-threaded scheduler, so a
 * slow sweep in one map delays the sweeps of the others.
 */
package portal.util.concurrent;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import portal.util.log.Debug;

public class LockMap<K> {
    /**
     * Shared by all instances; each instance schedules its own check task on it.
     */
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentHashMap<K, Long> map = new ConcurrentHashMap<>();
    private long periodCheck;
    private long timeLock;
    private ScheduledFuture<?> future;

    public LockMap(long timeLock, long periodCheck) {
        if (timeLock <= 0) throw new RuntimeException("timeLock <= 0");
        if (periodCheck <= 0) throw new RuntimeException("periodCheck <= 0");
        setTimeLock(timeLock);
        setPeriodCheck(periodCheck);
    }

    public boolean lock(K id) {
        return lockUntil(id, System.currentTimeMillis() + timeLock);
    }

    public boolean lock(K id, long timeLock) {
        return lockUntil(id, System.currentTimeMillis() + timeLock);
    }

    /**
     * Returns true only to the caller whose putIfAbsent inserted the entry. An entry past its
     * expiry still blocks until the next sweep removes it.
     */
    public boolean lockUntil(K id, long timeExpired) {
        return map.putIfAbsent(id, timeExpired) == null;
    }

    public long getPeriodCheck() {
        return periodCheck;
    }

    public long getTimeLock() {
        return timeLock;
    }

    public void setPeriodCheck(long v) {
        // The previous sweep is cancelled so that changing the period does not leave two schedules
        // running; false lets a sweep already in progress finish.
        if (future != null) future.cancel(false);
        periodCheck = v;
        future = executor.scheduleWithFixedDelay(
                this::check, periodCheck, periodCheck, TimeUnit.MILLISECONDS
        );
    }

    public void setTimeLock(long v) {
        timeLock = v;
    }

    public int size() {
        return map.size();
    }

    private void check() {
        try {
            long curTime = System.currentTimeMillis();
            // Removing through the values iterator deletes the whole entry, and ConcurrentHashMap
            // lets this run while other threads lock.
            Iterator<Long> it = map.values().iterator();
            while (it.hasNext()) if (curTime >= it.next()) it.remove();
        } catch (Exception e) {
            Debug.exception(e);
        }
    }
}
