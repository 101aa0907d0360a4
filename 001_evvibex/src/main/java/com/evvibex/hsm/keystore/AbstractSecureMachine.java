package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;
import com.evvibex.hsm.ISecureMachine;
import com.evvibex.hsm.SecureMachineException;
import com.evvibex.hsm.utils.CryptoUtil;

import java.io.IOException;

/**
 * AbstractSecureMachine.
 */
public abstract class AbstractSecureMachine implements ISecureMachine {

	/**
	 * Destructor, calls <code>shutdown</code>.
	 */
	@Override
	public void finalize() {
		shutdown();
	}

	protected abstract IKeyStore getKeyStore() throws SecureMachineException;

	/**
	 * Closes and releases the key store of this machine.
	 */
	protected abstract void erase();

	protected static String Key_Id_Splitor = "#";

	/**
	 * Generates a new key.
	 * 
	 * The newly generated key is stored in the secure machine.
	 * 
	 * @param keyLength
	 *            Key length in bytes.
	 * @param name
	 * @param revision
	 * @return The <code>keyId</code> identifying the newly generated key.
	 * @throws SecureMachineException
	 */

	public String genKey(int keyLength, String name, String revision) throws SecureMachineException {
		return getKeyStore().genKey(keyLength, name, revision);
	}

	public String importKey(byte[] keyBits, String name, String revision) throws SecureMachineException {
		return getKeyStore().importKey(keyBits, name, revision);
	}

	public String getAsId(String name, String version) {
		try {
			return getKeyStore().getAsId(name, version);
		} catch (SecureMachineException e) {
			return name + Key_Id_Splitor + (version == null ? "" : version);
		}
	}

	public boolean removeKey(String keyId) {
		try {
			return getKeyStore().removeKey(keyId);
		} catch (SecureMachineException e) {
			return false;
		}
	}

	// Encrypt/Decrypt service

	/**
	 * Encrypts the <code>data</code> with the key identified by
	 * <code>keyId</code> using a cipher as specified by
	 * <code>transformation</code>.
	 * <p>
	 * <code>transformation</code> is a compatible Java-Transformation-String
	 * such as "DESede/ECB/NoPadding".
	 * 
	 * 
	 * @param keyId
	 *            Id of key to encrypt data
	 * 
	 * @param data
	 *            Data to encrypt
	 * @param algorithm
	 *            Algorithm used for encrypting
	 * @param transformation
	 *            Transformation such as "DESede/ECB/NoPadding"
	 * @param iv
	 *            Optional initialization vector
	 * 
	 * @return Encrypted data
	 * @throws SecureMachineException
	 */

	public byte[] encrypt(String keyId, byte[] data, String algorithm, String transformation, byte[] iv)
			throws SecureMachineException {
		byte[] key = null;
		try {
			IKeyStore store = getKeyStore();
			key = store.getKey(keyId);
			return CryptoUtil.encrypt(key, data, algorithm, transformation, iv);
		} catch (Exception e) {
			throw new SecureMachineException(e.getMessage(), e);
		} finally {
			CryptoUtil.wipe(key);
		}

	}

	/**
	 * Default encryption method <code>encrypt
	 *  (keyId, data,
	 * "DESede", "DESede/ECB/NoPadding", null)</code>
	 * 
	 * @param keyId
	 *            Id of key to encrypt data
	 * @param data
	 *            Data to encrypt
	 * 
	 * @return Encrypted data
	 * @throws SecureMachineException
	 */

	public byte[] encrypt(String keyId, byte[] data) throws SecureMachineException {
		return encrypt(keyId, data, "DESede", "DESede/ECB/NoPadding", null);
	}

	/**
	 * Decrypts the <code>data</code> with the key identified by
	 * <code>keyId</code> using a cipher as specified by
	 * <code>transformation</code>. <code>transformation</code>
	 * is a compatible Java-Transformation-String such as
	 * "DESede/ECB/NoPadding".
	 * 
	 * 
	 * @param keyId
	 *            Id of key to decrypt data
	 * @param data
	 *            Data to decrypt
	 * @param algorithm
	 *            Algorithm used for decrypting
	 * @param transformation
	 *            Transformation such as "DESede/ECB/NoPadding"
	 * @param iv
	 *            Optional initialization vector
	 * 
	 * @return Decrypted data
	 */

	public byte[] decrypt(String keyId, byte[] data, String algorithm, String transformation, byte[] iv)
			throws SecureMachineException {
		byte[] key = null;
		try {
			IKeyStore store = getKeyStore();
			key = store.getKey(keyId);
			return CryptoUtil.decrypt(key, data, algorithm, transformation, iv);
		} catch (Exception e) {
			throw new SecureMachineException(e.getMessage(), e);
		} finally {
			CryptoUtil.wipe(key);
		}

	}

	/**
	 * Default decryption method <code>decrypt
	 *  (keyId, data,
	 * "DESede", "DESede/ECB/NoPadding", null)</code>
	 * 
	 * @param keyId
	 *            Id of key to decrypt data
	 * @param data
	 *            Data to decrypt
	 * 
	 * @return Decrypted data
	 * @throws SecureMachineException
	 */

	public byte[] decrypt(String keyId, byte[] data) throws SecureMachineException {
		return decrypt(keyId, data, "DESede", "DESede/ECB/NoPadding", null);
	}

	/**
	 * Opens the key store with the given password.
	 * 
	 * @throws SecureMachineException
	 */
	public void startup(String password) throws SecureMachineException, IOException {
		getKeyStore().open(password);
	}

	/**
	 * Erases this machine.
	 */
	public void shutdown() {
		erase();
	}

}
