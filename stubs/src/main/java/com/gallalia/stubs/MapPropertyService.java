// Mixin's global properties for the stand-in loader: a map, as no launcher blackboard is there.
package com.gallalia.stubs;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/**
 * Each name gets one key object, made on its first lookup and returned for it on every later one,
 * and values are held per key; a missing or null value gives the default passed in.
 */
public final class MapPropertyService implements IGlobalPropertyService {
    private final Map<String, IPropertyKey> keys = new HashMap<>();
    private final Map<IPropertyKey, Object> values = new HashMap<>();

    @Override
    public synchronized IPropertyKey resolveKey(String name) {
        IPropertyKey key = keys.get(name);
        if (key == null) {
            key = new IPropertyKey() {
            };
            keys.put(name, key);
        }
        return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getProperty(IPropertyKey key) {
        return (T) values.get(key);
    }

    @Override
    public synchronized void setProperty(IPropertyKey key, Object value) {
        values.put(key, value);
    }

    @Override
    public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
        T value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value.toString();
    }
}
