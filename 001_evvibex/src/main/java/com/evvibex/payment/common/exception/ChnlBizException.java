/*
 * Channel subtype of BizzException that adds nothing beyond the code and message.
 */
package com.evvibex.payment.common.exception;

/**
 * 渠道业务异常
 */
public class ChnlBizException extends BizzException {
    private static final long serialVersionUID = 1L;

    public ChnlBizException(String code, String message) {
        super(code, message);
    }
}
