/*
 * Adapts a caller-supplied IKeyStore to the machine interface. Every operation fails until a store
 * is given. erase closes the store and drops it even if close throws, so the machine cannot be
 * reused after shutdown.
 */
package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;
import com.evvibex.hsm.ISecureMachine;
import com.evvibex.hsm.SecureMachineException;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class KeyStoreMachine extends AbstractSecureMachine implements ISecureMachine {
	private IKeyStore keyStore = null;

	public KeyStoreMachine() {
	}
	
	public KeyStoreMachine(IKeyStore keyStore) {
		this();
		this.keyStore = keyStore;
	}
	
	private void setKeyStore(IKeyStore value) {
		this.keyStore = value;
	}	

	@Override
	protected final IKeyStore getKeyStore()
			throws SecureMachineException {
		if (keyStore == null)
			throw new SecureMachineException("KeyStore is null");
		return keyStore;
	}

	@Override
	protected final void erase() {
		try {
			if (this.keyStore != null) {
				this.keyStore.close();
			}
		} catch (IOException e) {
			// Wrapped unchecked because erase cannot declare IOException.
			throw new UncheckedIOException(e);
		} finally {
			this.keyStore = null;
		}
	}
}
