/*
 * Tests strings for emptiness by delegating to CryptoUtil.isEmpty.
 */
package com.evvibex.payment.common.utils;

import com.evvibex.hsm.utils.CryptoUtil;

public final class Utils {
    private Utils() {
    }

    public static boolean isEmpty(String text) {
        return CryptoUtil.isEmpty(text);
    }
}
