package itom.framework.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries. When one more entry is
 * put, the eldest entry is dropped.
 *
 * @param <K> type of keys
 * @param <V> type of values
 */
public class LimitedSizeMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    /**
     * @param maxSize most entries the map holds
     */
    public LimitedSizeMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap calls this after each put. With maxSize 3, the fourth put drops the first
        // key inserted. Reads do not change the order.
        return size() > maxSize;
    }
}
