/*
 * Machine that opens a ResourceKeyStore for the configured resource name on each startup. Between
 * startup and shutdown all operations go to that store. erase prints a close failure instead of
 * throwing.
 */
package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;
import com.evvibex.hsm.ISecureMachine;
import com.evvibex.hsm.SecureMachineException;

import java.io.IOException;

public class ResourceSecureMachine extends AbstractSecureMachine implements ISecureMachine {
	private IKeyStore keyStore = null;
	private String resName = null;

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public ResourceSecureMachine() {
	}

	public ResourceSecureMachine(String resName) {
		this();
		this.setResName(resName);
	}

	@Override
	protected IKeyStore getKeyStore() throws SecureMachineException {
		if (keyStore == null)
			throw new SecureMachineException("KeyStore is null");
		return keyStore;
	}

	@Override
	protected void erase() {
		try {
			// The reference is cleared only when close succeeds; after a failure it remains set.
			if (this.keyStore != null)
				this.keyStore.close();
			this.keyStore = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startup(String password) throws SecureMachineException, IOException {
		// Each startup builds a new store, so keys added in memory earlier are not carried over.
		this.keyStore = new ResourceKeyStore(getResName());
		super.startup(password);
	}
}
