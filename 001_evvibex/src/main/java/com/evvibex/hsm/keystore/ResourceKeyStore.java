/*
 * Loads a serialized Store from a class-path resource and never writes it back, because save is
 * empty. Keys imported or data keys generated after open exist only in memory until the object is
 * dropped. Unlike the file-backed store, a missing resource fails load instead of starting empty.
 */
package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;
import com.evvibex.hsm.utils.Store;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * ResourceKeyStore
 */
public final class ResourceKeyStore extends AbstractKeyStore implements IKeyStore {

	private Store store = null;
	private String resName = null;

	private String getResName() {
		return resName;
	}

	private void setResName(String resName) {
		this.resName = resName;
	}

	public ResourceKeyStore() {
		store = new Store();
	}

	public ResourceKeyStore(String resName) {
		this();
		this.resName = resName;
	}

	private static boolean isEmpty(Object value) {
		return value == null || (value.toString().length() == 0);
	}

	@Override
	protected final void load() throws IOException {
		// Without a resource name the store stays empty and memory-only.
		if (isEmpty(resName))
			return;
		InputStream fin = null;
		ObjectInputStream ois = null;
		Store store2;
		try {
			// Resolved through this class's class loader, so the name is a class-path path.
			fin = this.getClass().getClassLoader().getResourceAsStream(this.resName);
			if (fin == null)
				throw new IOException(String.format("Resource '%s' not exists.", this.resName));
			ois = new ObjectInputStream(fin);
			// store2 is assigned only after a full read, so on failure the earlier Store remains.
			store2 = (Store) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (ois != null) {
				ois.close();
				ois = null;
			}
			if (fin != null) {
				fin.close();
				fin = null;
			}
		}
		store = store2;
	}

	@Override
	protected final void save() throws IOException {
	}

	@Override
	protected final void put(String keyId, byte[] data) {
		this.store.put(keyId, data);
	}

	@Override
	protected final byte[] get(String keyId) {
		return this.store.get(keyId);
	}

	@Override
	protected final String defaultId(String name) {
		return getAsId(name, com.evvibex.hsm.utils.CryptoUtil.randomToken());
	}

	private static String keySuffix = "_TPK_0";

	@Override
	protected final void saveKey(String keyName, byte[] data) {
		// Data keys use the fixed version suffix, e.g. "pin" becomes "pin#_TPK_0".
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
		return this.store.contains(keyId);
	}

	@Override
	public final boolean removeKey(String keyId) {
		boolean has = hasKey(keyId);
		if (has)
			this.store.remove(keyId);
		return has;
	}
}
