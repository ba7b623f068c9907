/*
 * Part of the stand-in for the native recognition-and-conversion library (see Rac).
 */
package racstub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The objects behind the library's handles. 0 is no handle; any thread may use them.
 */
final class Handles {
    private static final Map<Long, Object> sObjects = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong sLast = new AtomicLong();

    static long put(Object o) {
        long h = sLast.incrementAndGet();
        sObjects.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long h) {
        return h == 0 ? null : (T) sObjects.get(h);
    }

    static void remove(long h) {
        sObjects.remove(h);
    }
}
