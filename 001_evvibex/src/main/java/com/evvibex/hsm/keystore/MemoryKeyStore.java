/*
 * Key store kept only in a HashMap of Base64 strings, with no-op load and save, so entries last as
 * long as the object. Encoding happens in put and decoding in get.
 */
package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;

import icp.utils.Converter;

import java.util.HashMap;
import java.util.Map;

/**
 * MemoryKeyStore
 */
public final class MemoryKeyStore extends AbstractKeyStore implements IKeyStore {

	private Map<String, String> store = null;

	public MemoryKeyStore() {
		store = new HashMap<String, String>();
	}

	@Override
	protected final void load() {
	}

	@Override
	protected final void save()  {		
	}

	@Override
	protected final void put(String keyId, byte[] data) {
		this.store.put(keyId, Converter.binToBase64String(data));
	}

	@Override
	protected final byte[] get(String keyId) {
		String sData = this.store.get(keyId);
		// A missing or empty entry is reported as null, which AbstractKeyStore treats as absent: a
		// new data key is generated, or getKey fails.
		if (com.evvibex.hsm.utils.CryptoUtil.isEmpty(sData)) 
			return null;
		return Converter.base64StringToBin(sData);
	}

	@Override
	protected final String defaultId(String name) {
		return getAsId(name, com.evvibex.hsm.utils.CryptoUtil.randomToken());
	}

	private static String keySuffix = "_TPK_0";

	@Override
	protected final void saveKey(String keyName, byte[] data) {
		put(getAsId(keyName, keySuffix), data);
	}

	@Override
	protected final byte[] loadKey(String keyName) {
		return get(getAsId(keyName, keySuffix));
	}

	@SuppressWarnings("unused")
	private String describeStore() {
		return String.format("store= %s", this.store);
	}

	public final boolean hasKey(String keyId) {
		return this.store.containsKey(keyId);
	}

	@Override
	public final boolean removeKey(String keyId) {
		boolean has = hasKey(keyId);
		// Removing an absent id leaves the map unchanged; the result still tells whether it
		// existed.
		this.store.remove(keyId);
		return has;
	}
}
