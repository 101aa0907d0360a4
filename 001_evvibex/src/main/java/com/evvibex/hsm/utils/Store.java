/*
 * A serializable map from string names to byte arrays, carrying a version label.
 */
package com.evvibex.hsm.utils;

import java.io.Serializable;
import java.util.HashMap;

public class Store implements Serializable {
    private static final long serialVersionUID = 4905856720652788289L;

    private HashMap<String, byte[]> store = new HashMap<String, byte[]>();

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void put(String key, byte[] value) {
        // An existing name is overwritten, and the array is stored by reference rather than
        // copied.
        store.put(key, value);
    }

    public byte[] get(String key) {
        // Returns null when the name is absent.
        return store.get(key);
    }

    public boolean contains(String key) {
        return store.containsKey(key);
    }

    public byte[] remove(String key) {
        return store.remove(key);
    }

}
