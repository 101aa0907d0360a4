/*
 * Base for data services, giving each subclass a logger named after its concrete class and helpers
 * that raise BizzException with an error code.
 */
package com.evvibex.payment.common.data.svc.impl;

import com.evvibex.payment.common.exception.BizzException;

import org.apache.log4j.Logger;

/**
 * 数据服务基类：日志与错误处理
 */
public abstract class DataSvcBase {
    private final Logger logger = Logger.getLogger(getClass());

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Formats only when debug is on, so disabled logging skips the String.format work.
     */
    protected void debug(String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(format, args));
        }
    }

    protected void error(String message, Throwable cause) {
        logger.error(message, cause);
    }

    protected void throwError(String code, String message) {
        throw new BizzException(code, message);
    }

    /**
     * BizzException has no constructor that takes a cause, so the cause is attached with initCause
     * on the new exception.
     */
    protected void throwError(String code, String message, Throwable cause) {
        BizzException error = new BizzException(code, message);
        error.initCause(cause);
        throw error;
    }

    /**
     * 未写入任何记录时报错
     */
    protected void checkDataError(int rows, String message) {
        // For example, an update that matched no row returns 0 and raises code 91Z0001 with the
        // given message.
        if (rows <= 0) {
            throwError("91Z0001", message);
        }
    }
}
