/*
 * Keeps a HashMap paired with a reverse value-to-key BiMap, each referring to the other, so
 * lookups work both ways. Public mutators update both sides, while the private inverse helpers
 * change one side only.
 */
package net.dorrilin.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BiMap<K, V> extends HashMap<K, V>
{
    private BiMap<V, K> inverseMap;

    public BiMap()
    {
        inverseMap = new BiMap<V, K>(this);
    }

    private BiMap(BiMap<V, K> inverseMap)
    {
        this.inverseMap = inverseMap;
    }

    public V forcePut(K key, V value)
    {
        // need to force remove any existing binding of that value to another key
        K oldKey = this.inverseMap.get(value);
        if (oldKey != null && !oldKey.equals(key))
        {
            // this removes both sides of the old binding
            this.remove(oldKey);
        }
        this.inverseMap.inverseRemove(this.get(key));
        this.inverseMap.inversePut(value, key);
        return super.put(key, value);
    }

    public BiMap<V, K> inverse()
    {
        return inverseMap;
    }

    public K inverseGet(V value)
    {
        return inverseMap.get(value);
    }

    /**
     * Calls HashMap directly so only this side changes, avoiding recursion through the overridden
     * put.
     */
    private V inversePut(K key, V value)
    {
        return super.put(key, value);
    }

    private V inverseRemove(K key)
    {
        // A key that had no previous value arrives as null and is skipped.
        return key == null ? null : super.remove(key);
    }

    @Override
    public V put(K key, V value)
    {
        K oldKey = this.inverseMap.get(value);
        if (oldKey != null && !oldKey.equals(key))
        {
            throw new IllegalArgumentException("Value already present in map");
        }
        // Drops the key's previous value from the inverse: rebinding k from v1 to v2 leaves only
        // v2 mapped back to k.
        this.inverseMap.inverseRemove(this.get(key));
        this.inverseMap.inversePut(value, key);
        return super.put(key, value);
    }

    @Override
    public V remove(Object key)
    {
        V value = super.remove(key);
        this.inverseMap.inverseRemove(value);
        return value;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map)
    {
        for (Entry<? extends K, ? extends V> entry : map.entrySet())
        {
            // Goes through put, so a clashing value throws and leaves earlier entries added.
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Set<V> values()
    {
        return this.inverseMap.keySet();
    }
}
