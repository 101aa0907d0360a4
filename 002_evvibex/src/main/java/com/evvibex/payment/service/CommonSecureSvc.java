package com.evvibex.payment.service;

public interface CommonSecureSvc {
	/**
	 * These throw java.lang.SecurityException, which is unchecked and unrelated to
	 * SecureMachineException, so callers are never forced to handle it.
	 */
	void setupWorkKeyBin(String workKeyId, byte[] workKeyBin) throws SecurityException;
	/**
	 * Hex string form of setupWorkKeyBin.
	 */
	void setupWorkKey(String workKeyId, String workKeyHex) throws SecurityException;

	byte[] convertEncryptBin(String transKeyId, byte[] data) throws SecurityException;
	String convertEncrypt(String transKeyId, String data) throws SecurityException;

	byte[] genMacBin(String macKeyId, byte[] data) throws SecurityException;
	String genMac(String macKeyId, String data) throws SecurityException;

	boolean verifyMacBin(String macKeyId, byte[] data, byte[] mac) throws SecurityException;
	boolean verifyMac(String macKeyId, String data, String mac) throws SecurityException;
}
