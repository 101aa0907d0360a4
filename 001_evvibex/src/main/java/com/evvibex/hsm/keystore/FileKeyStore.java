/*
 * Backs AbstractKeyStore with one Store object that holds both key entries and encrypted data
 * keys, and persists it to a file with Java serialization. load replaces the in-memory Store only
 * after a full read, and save writes the whole Store back. A missing file is treated as a new,
 * empty store unless read-only, where it is an error. Without a file name the store lives only in
 * memory.
 */
package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;
import com.evvibex.hsm.utils.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * FileKeyStore
 */
public final class FileKeyStore extends AbstractKeyStore implements IKeyStore {
	private Store store = null;
	private String fileName = null;

	private boolean isReadOnly() {
		return readOnly;
	}

	private void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	private String getFileName() {
		return fileName;
	}

	private void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Read by load and save; set only through the constructor or the setter.
	 */
	private boolean readOnly = false;

	public FileKeyStore() {
		store = new Store();
	}

	public FileKeyStore(String fileName, boolean readOnly) {
		this();
		this.fileName = fileName;
		this.readOnly = readOnly;
	}

	private static boolean isEmpty(Object value) {
		// Null, or a value whose text is empty, counts as empty.
		return value == null || (value.toString().length() == 0);
	}

	@Override
	protected final void load() throws IOException {
		if (isEmpty(fileName))
			return;
		if (!new File(this.fileName).exists()) {
			// A read-only store has nothing to create, so a missing file fails open.
			if (readOnly)
				throw new IOException(String.format("File '%s' not exists.", this.fileName));
			return;
		}
		FileInputStream fin = null;
		ObjectInputStream ois = null;
		Store store2;		
		try
		{
			fin = new FileInputStream(this.fileName);
			ois = new ObjectInputStream(fin);
			// store2 is assigned only after the read succeeds, so a failure keeps the previous
			// Store.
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
		// Read-only stores never write back, so keys created during the session are not kept.
		if (readOnly || isEmpty(fileName))
			return;		
		FileOutputStream fout = null;
		ObjectOutputStream out = null;		
		try
		{
			// Opening the output stream replaces any existing file content with the full Store.
			fout = new FileOutputStream(fileName);
			out = new ObjectOutputStream(fout);
			out.writeObject(this.store);
		} finally {		
			if (out != null) {
				out.close();
				out = null;
			}
			if (fout != null) {
				fout.close();
				fout = null;
			}
		}		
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
		// A random token as the version gives each versionless import a fresh id.
		return getAsId(name, com.evvibex.hsm.utils.CryptoUtil.randomToken());
	}

	/**
	 * Version used for the data-key entry, e.g. name "pin" is stored as "pin#_TPK_0".
	 */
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
		return this.store.contains(keyId);
	}

	@Override
	public final boolean removeKey(String keyId) {
		// Returns whether the id existed before the call.
		boolean has = hasKey(keyId);
		if (has)
			this.store.remove(keyId);
		return has;
	}
}
