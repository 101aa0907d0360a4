/*
 * Declares a crypto machine that is started with a password and shut down, keeps keys under ids
 * derived from a category and sub-id, and encrypts or decrypts bytes with a key named by id.
 */
package com.evvibex.hsm;

import java.io.IOException;

public interface ISecureMachine {

	String genKey(int keyLength, String cat, String subId) throws SecureMachineException;
	String importKey(byte[] keyDat, String cat, String subId) throws SecureMachineException;
	String getAsId(String cat, String subId);
	boolean removeKey(String keyId);

	/**
	 * The key is given only by id, and algorithm, transformation and IV are per-call arguments, so
	 * the cipher mode can differ between calls on one key.
	 */
	byte[] encrypt(String keyId, byte[] data, String algorithm, String transformation, byte[] iv)
			throws SecureMachineException;

	/**
	 * Short form with no algorithm, transformation or IV; their defaults are left to the
	 * implementation.
	 */
	byte[] encrypt(String keyId, byte[] data) throws SecureMachineException;

	byte[] decrypt(String keyId, byte[] data, String algorithm, String transformation, byte[] iv)
			throws SecureMachineException;

	/**
	 * Counterpart of the short encrypt form.
	 */
	byte[] decrypt(String keyId, byte[] data) throws SecureMachineException;

	/**
	 * 启动密码机;
	 *
	 */
	void startup(String password) throws SecureMachineException, IOException;
	/**
	 * 关闭密码机;
	 *
	 */
	void shutdown();

}
