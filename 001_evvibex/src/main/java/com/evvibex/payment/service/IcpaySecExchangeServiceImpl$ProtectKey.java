package com.evvibex.payment.service;

import com.evvibex.payment.common.utils.Converter;
import com.evvibex.payment.common.utils.EncryptUtil;
import com.evvibex.payment.common.utils.StringUtil;

import java.security.GeneralSecurityException;

class IcpaySecExchangeServiceImpl$ProtectKey {
	private byte[] keyBytes = new byte[0];

	private byte[] getKeyBytes() {
		return keyBytes;
	}

	private void setKeyBytes(byte[] keyBytes) {
		this.keyBytes = keyBytes;
	}

	public void genKey(int keyLen) {
		this.keyBytes = EncryptUtil.getRandomBytes(keyLen);
	}

	public String protect(byte[] rawKey) throws GeneralSecurityException {
		byte[] protectedKey = EncryptUtil.xor(rawKey, this.keyBytes);
		return Converter.binToHexString(protectedKey, true);
	}

	public String calcCheckValue(byte[] rawKey) {
		String hex = Converter.binToHexString(
				EncryptUtil.md5(rawKey), true);
		String hex2 = StringUtil.right(hex, 8);
		return hex2;
	}

	// first half of the hex-encoded protect key
	public String getKeyA() {
		int len = keyBytes.length;
		String hex = Converter.binToHexString(this.keyBytes, true);
		String hex2 = StringUtil.left(hex, len);
		return hex2;
	}

	// second half of the hex-encoded protect key
	public String getKeyB() {
		int len = keyBytes.length;
		String hex = Converter.binToHexString(this.keyBytes, true);
		String hex2 = StringUtil.right(hex, len);
		return hex2;
	}
}
