/*
 * Holds a seed and a position over its 8-byte blocks; CryptoUtil.expandStream reads and advances
 * these package-private fields directly.
 */
package com.evvibex.hsm.utils;

/**
 * 内部游标结构.
 *
 */
final class SeedCursor {
	byte[] seed = null;
	int index = 0;
	int maxIndex = 0;
	int blockSize = 8;
	
	public SeedCursor(byte[] seed) {
		this.seed = seed;
		this.index = 0;
		this.blockSize = 8;
		// Counts only full blocks, so 32 bytes give 4, and index wraps before reaching any
		// trailing partial block.
		this.maxIndex = seed.length / this.blockSize;
	}
	
	@SuppressWarnings("unused")
	private byte[] nextBlock() {
		int from = this.index * this.blockSize;
		int cnt = Math.min(this.blockSize, this.seed.length - from);
		byte[] block = new byte[cnt];
		System.arraycopy(this.seed, from, block, 0, cnt);
		
		this.index ++;
		if (this.index >= this.maxIndex) {
			this.index = 0;
		}
		return block;
	}
}
