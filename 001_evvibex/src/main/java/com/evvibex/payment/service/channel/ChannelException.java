/*
 * Channel-processing BizzException; the service test expects its code, such as 32Z0030, on the
 * cause.
 */
package com.evvibex.payment.service.channel;

import com.evvibex.payment.common.exception.BizzException;

/**
 * 渠道处理异常
 */
public class ChannelException extends BizzException {
    private static final long serialVersionUID = 1L;

    public ChannelException(String code, String message) {
        super(code, message);
    }
}
