/*
 * Declares a password-opened key store where keys are created or imported under a category and
 * sub-id, then read, tested or removed by the returned string id.
 */
package com.evvibex.hsm;

import java.io.IOException;

/**
 * 密钥仓库，用于存放、管理密钥；
 */
public interface IKeyStore {

	void open(String password) throws SecureMachineException, IOException;

	void close() throws IOException;

	String genKey(int keyLength, String cat, String subId) throws SecureMachineException;
	String importKey(byte[] keyDat, String cat, String subId) throws SecureMachineException;
	/**
	 * One overload takes a wrapping key and one does not, so callers choose whether key bytes come
	 * back wrapped.
	 */
	byte[] getKey(String keyId, byte[] wrappingKey) throws SecureMachineException;
	byte[] getKey(String keyId) throws SecureMachineException;
	String getAsId(String cat, String subId);
	boolean hasKey(String keyId);
	boolean removeKey(String keyId);
}
