/*
 * Declares work-key setup, encryption conversion, and MAC generation and verification, each
 * selected by a string parameter and offered in a byte-array form and a string form.
 */
package com.evvibex.payment.service;

public interface CommonSecureSvc {
	/**
	 * Work keys come either as raw bytes or as hex text, matching the Bin and plain pairs below.
	 */
	void setupWorkKeyBin(String parameter, byte[] workKeyBin) throws SecurityException;
	void setupWorkKey(String parameter, String workKeyHex) throws SecurityException;

	byte[] convertEncryptBin(String parameter, byte[] data) throws SecurityException;
	String convertEncrypt(String parameter, String data) throws SecurityException;

	byte[] genMacBin(String parameter, byte[] data) throws SecurityException;
	String genMac(String parameter, String data) throws SecurityException;

	boolean verifyMacBin(String parameter, byte[] data, byte[] mac) throws SecurityException;
	boolean verifyMac(String parameter, String data, String mac) throws SecurityException;
}
