/*
 * Stores each value beside an absolute expiry time; get removes an entry lazily once that time is
 * reached.
 */
package net.dorrilin.common.util;

import java.util.HashMap;
import java.util.Map;

// A thread-safe map whose entries expire after the time given to put.
public class TempCache<K, V>
{
    private final Map<K, V> values = new HashMap<>();
    private final Map<K, Long> expiries = new HashMap<>();

    public synchronized V get(K key)
    {
        Long expiry = expiries.get(key);
        if (expiry == null)
            return null;

        // Expiry is inclusive: put with ttl 1000 at time 5000 expires at 6000, so a get at 6000
        // returns null.
        if (System.currentTimeMillis() >= expiry)
        {
            values.remove(key);
            expiries.remove(key);
            return null;
        }
        return values.get(key);
    }

    public synchronized void put(K key, V value, long ttlMillis)
    {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + ttlMillis);
    }
}
