package com.evvibex.hsm.keystore;

import com.evvibex.hsm.IKeyStore;
import com.evvibex.hsm.ISecureMachine;
import com.evvibex.hsm.SecureMachineException;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * FileSecureMachine is a SecureMachine implementation of ISecureMachine.
 * 
 * A FileSecureMachine emulates a SecureMachine using a file as its storer.
 * 
 * The master passphrase shall be passed as String. It's up to the app to
 * retrieve/enter the passphrase from/to the user using the platforms
 * capabilities, e.g. user entry from a GUI dialog.
 * 
 * <i>Attention:</i> The application/programmer is responsible to provide and
 * secure the passphrase in a way which is appropriate for the application.
 * 
 * Avoid holding the passphrase as a constant or literal in code.
 * 
 * Avoid transfer of passphrase as a <code>String</code> object.
 */
public final class FileSecureMachine extends AbstractSecureMachine implements ISecureMachine {
	private FileKeyStore keyStore = null;
	private String fileName = null;

	private boolean isReadOnly() {
		return readOnly;
	}

	private void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	private String getFileName() {
		return fileName;
	}

	private void setFileName(String fileName) {
		this.fileName = fileName;
	}

	private boolean readOnly = false;

	public FileSecureMachine() {
	}

	public FileSecureMachine(String fileName, boolean readOnly) {
		this();
		this.fileName = fileName;
		this.readOnly = readOnly;
	}

	/**
	 * KeyStore of FileSecureMachine is allocated on startup.
	 */
	@Override
	protected final IKeyStore getKeyStore() throws SecureMachineException {
		if (keyStore == null)
			throw new SecureMachineException("KeyStore is null");
		return keyStore;
	}

	@Override
	protected final void erase() {
		try {
			if (this.keyStore != null)
				this.keyStore.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			this.keyStore = null;
		}
	}

	@Override
	public final void startup(String password) throws SecureMachineException, IOException {
		this.keyStore = new FileKeyStore(fileName, this.readOnly);
		super.startup(password);
	}

}
