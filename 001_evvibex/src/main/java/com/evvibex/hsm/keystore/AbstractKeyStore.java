/*
 * Keeps each stored key encrypted under a per-name data key, and each data key encrypted under a
 * master key derived from the open password. Subclasses supply raw byte storage (put/get),
 * persistence (load/save), the id used when no version is given (defaultId) and where data keys
 * live (saveKey/loadKey). open must run before importKey or getKey because it sets the master
 * block that checkOpened tests. close saves, then erases every cached data key and the master. The
 * name part of an id is the text before the first '#', so all versions of one name share one data
 * key.
 */
package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;
import com.evvibex.hsm.SecureMachineException;
import com.evvibex.hsm.utils.CryptoUtil;
import com.evvibex.hsm.utils.SafeBlock;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * AbstractKeyStore
 */
public abstract class AbstractKeyStore implements IKeyStore {

	/**
	 * Master key between open and close; null before open and after close.
	 */
	private SafeBlock masterBlock = null;
	/**
	 * Decrypted data keys by key name, created on first use and erased and dropped by close.
	 */
	private Map<String, SafeBlock> blockCache = null;

	protected abstract void load() throws IOException;

	protected abstract void save() throws IOException;

	protected abstract void put(String keyId, byte[] data);

	protected abstract byte[] get(String keyId);

	protected abstract String defaultId(String name);

	protected abstract void saveKey(String keyName, byte[] key);

	protected abstract byte[] loadKey(String keyName);

	private static String Key_Id_Splitor = "#";

	@Override
	public String getAsId(String name, String version) {
		// Example: ("pin", "2") gives "pin#2"; a null version gives "pin#".
		return name + Key_Id_Splitor + (version == null ? "" : version);
	}

	/**
	 * Returns the name part of an id: "pin#2" gives "pin", and a null id gives null.
	 */
	private static String extractKeyName(String keyId) {
		if (keyId == null)
			return null;
		String[] values;
		if ((values = keyId.split(Key_Id_Splitor)) == null)
			return "";
		if (values.length == 0)
			return "";
		return values[0];
	}

	/**
	 * A missing or empty master means open has not succeeded or close has already run.
	 */
	private void checkOpened() throws SecureMachineException {
		if ((masterBlock == null) || (!masterBlock.hasData()))
			throw new SecureMachineException("Invalid password.");
	}

	private byte[] encryptWithDerivedKey(String keyId, byte[] data) throws NoSuchAlgorithmException, GeneralSecurityException {
		byte[] key = deriveKey(extractKeyName(keyId));
		byte[] newData = CryptoUtil.encryptDesEde(key, data);
		CryptoUtil.wipe(key);
		return newData;
	}

	/**
	 * Decrypts a stored entry with the data key of its name. With a null wrapping key the plain
	 * key bytes are returned. Otherwise they are re-encrypted under the wrapping key, and the
	 * plain copy is wiped.
	 */
	private byte[] wrapKey(String keyId, byte[] data, byte[] wrappingKey) throws NoSuchAlgorithmException, GeneralSecurityException {
		byte[] key = deriveKey(extractKeyName(keyId));
		byte[] newData = CryptoUtil.decryptDesEde(key, data);
		CryptoUtil.wipe(key);
		if (wrappingKey != null) {
			byte[] wrappedData = CryptoUtil.encryptDesEde(wrappingKey, newData);
			CryptoUtil.wipe(newData);
			newData = wrappedData;
		}
		return newData;
	}

	private byte[] encryptWithMaster(byte[] data) throws NoSuchAlgorithmException, GeneralSecurityException {
		// The master bytes are fetched for each call and wiped right after use.
		byte[] masterKey = masterBlock.getData();
		byte[] newData = CryptoUtil.encryptDesEde(masterKey, data);
		CryptoUtil.wipe(masterKey);
		return newData;
	}

	private byte[] decryptWithMaster(byte[] data) throws NoSuchAlgorithmException, GeneralSecurityException {
		byte[] masterKey = masterBlock.getData();
		byte[] newData = CryptoUtil.decryptDesEde(masterKey, data);
		CryptoUtil.wipe(masterKey);
		return newData;
	}

	private Map<String, SafeBlock> getBlockCache() {
		if (blockCache == null)
			blockCache = new HashMap<String, SafeBlock>();
		return blockCache;
	}

	/**
	 * Looks in the cache first. On a miss, loadKey either yields a stored data key, which is
	 * decrypted with the master, or yields null. In that case 24 random bytes become the new data
	 * key and are saved encrypted under the master. Either way the key is cached. Callers wipe the
	 * returned bytes.
	 */
	private byte[] deriveKey(String keyId) throws NoSuchAlgorithmException, GeneralSecurityException {
		SafeBlock block = getBlockCache().get(keyId);
		if (block == null) {
			byte[] key = null;
			byte[] keyData = null;
			if ((keyData = loadKey(keyId)) == null) {
				key = generateRandomBytes();
				byte[] encryptedData = encryptWithMaster(key);
				saveKey(keyId, encryptedData);
			} else {
				key = decryptWithMaster(keyData);
			}
			block = new SafeBlock(key);
			getBlockCache().put(keyId, block);
		}
		return block.getData();
	}

	private byte[] loadOrCreateKey(String keyId) throws NoSuchAlgorithmException, GeneralSecurityException {
		byte[] key = null;
		byte[] keyData = null;
		if ((keyData = loadKey(keyId)) == null) {
			key = generateRandomBytes();
			byte[] encryptedData = encryptWithMaster(key);
			saveKey(keyId, encryptedData);
		} else {
			key = decryptWithMaster(keyData);
		}
		return key;
	}

	private static byte[] generateRandomBytes() {
		// 24 bytes is the DESede key size that CryptoUtil.encryptDesEde is used with here.
		return CryptoUtil.getRandomBytes(24);
	}

	@Override
	public void open(String password) throws SecureMachineException, IOException {
		try {
			byte[] master = CryptoUtil.deriveKey(password);
			// The local array is wiped once the block holds the master, and load only runs after
			// that.
			this.masterBlock = new SafeBlock(master);
			CryptoUtil.wipe(master);
			load();
		} catch (IOException e) {
			// Rethrown with the message only, so callers see a plain IOException.
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			throw new SecureMachineException("Key generation error.", e);
		}

	}

	@Override
	public void close() throws IOException {
		try {
			// Save happens first; the finally block erases keys even when saving throws.
			save();
		} finally {
			if (blockCache != null)
				for (Object keySet : blockCache.keySet()) {
					SafeBlock safeBlock = blockCache.get(keySet);
					safeBlock.erase();
				}
			blockCache = null;
			this.masterBlock.erase();
			this.masterBlock = null;
		}
	}

	@Override
	public String genKey(int length, String name, String version) throws SecureMachineException {
		// Length is in bytes; importKey performs the open check.
		byte[] data = CryptoUtil.getRandomBytes(length);
		return importKey(data, name, version);
	}

	@Override
	public String importKey(byte[] data, String name, String version) throws SecureMachineException {
		checkOpened();
		// A null or empty version lets the subclass choose the id through defaultId.
		String keyId = (version == null || version.length() == 0) ? defaultId(name) : getAsId(name, version);
		try {
			byte[] dk = deriveKey(extractKeyName(keyId));
			byte[] ek = CryptoUtil.encryptDesEde(dk, data);
			CryptoUtil.wipe(dk);
			put(keyId, ek);
		} catch (Exception e) {
			throw new SecureMachineException(e.getMessage(), e);
		}
		return keyId;
	}

	/**
	 * The data key is picked from the id's name part, so "pin#2" is decrypted with the data key of
	 * "pin".
	 */
	public byte[] getKey(String keyId, byte[] wrappingKey) throws SecureMachineException {
		checkOpened();
		byte[] data = get(keyId);
		if (data == null)
			throw new SecureMachineException(String.format("No such key with id '%s'. ", keyId));
		try {
			data = wrapKey(keyId, data, wrappingKey);
		} catch (Exception e) {
			throw new SecureMachineException(e.getMessage(), e);
		}
		return data;
	}

	@Override
	public byte[] getKey(String keyId) throws SecureMachineException {
		return getKey(keyId, null);
	}
}
