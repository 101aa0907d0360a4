/*
 * Checked exception for key store and crypto machine failures; as a GeneralSecurityException
 * subtype it is caught by handlers of that type, and its four constructors pass through to the
 * superclass.
 */
package com.evvibex.hsm;

import java.security.GeneralSecurityException;

public class SecureMachineException extends GeneralSecurityException {
	private static final long serialVersionUID = 2794817657696949098L;

	public SecureMachineException() {
	}

	public SecureMachineException(String message) {
		super(message);
	}

	public SecureMachineException(Throwable cause) {
		super(cause);
	}

	public SecureMachineException(String message, Throwable cause) {
		super(message, cause);
	}

}
