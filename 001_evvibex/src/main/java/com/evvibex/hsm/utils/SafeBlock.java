/*
 * Keeps a secret only in the 9-bytes-per-byte scattered form made by CryptoUtil.packSeed, unpacks
 * it on request and zeroes the packed bytes on erase or finalization.
 */
package com.evvibex.hsm.utils;

import java.security.GeneralSecurityException;

/**
 * 安全数据块，用于存放关键的数据，比如密钥、口令字。
 * 经过打散存放。
 *
 */
public class SafeBlock {
	private static final long serialVersionUID = 2857924569834500433L;
	private byte[] block = null;
	
	public SafeBlock() {}
	public SafeBlock(byte[] data) {
		try {
			setData(data);
		} catch (GeneralSecurityException e) {
			// If packing fails, the block is wiped and left null, so hasData reports false.
			erase();
		}
	}
	
	public void setData(byte[] data) throws GeneralSecurityException {
		block = CryptoUtil.packSeed(data);
	}
	public byte[] getData() {
		if (block == null) {
			return null;
		}
		
		// Each call returns a newly unpacked array that the caller owns and may wipe.
		return CryptoUtil.unpackSeed(block);
	}
	
	@Override
	public void finalize() {
		erase();
	}
	
	public void erase() {
		CryptoUtil.wipe(block);
		block = null;
	}
	
	public boolean hasData() {
		// Fewer than 9 bytes cannot hold even one packed group.
		if (block == null || block.length < 9) {
			return false;
		}
		return true;
	}
}
