/*
 * Unchecked exception that carries an error code beside its message, such as 91Z0001 from
 * checkDataError; callers read the code with getCode.
 */
package com.evvibex.payment.common.exception;

/**
 * 业务异常，带错误码
 */
public class BizzException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    public BizzException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
