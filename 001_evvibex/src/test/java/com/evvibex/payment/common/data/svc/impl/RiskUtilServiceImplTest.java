/*
 * Traces the lock-out with allowedTimes 2 and a 1-second timeout: the second 00|m1 failure
 * disables that pair, the single failure under channel 01 does not, and after 1.1 s 00|m1 is valid
 * again with a fresh count.
 */
package com.evvibex.payment.common.data.svc.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RiskUtilServiceImplTest {
    @Test
    public void lockOutCountsPerMerchantAndEndsAfterTimeout() throws Exception {
        RiskUtilServiceImpl risk = new RiskUtilServiceImpl();
        risk.disableMncht("00", "m1", 1, 2);
        assertTrue(risk.isMnchtValid("00", "m1"));
        risk.disableMncht("01", "m1", 1, 2);
        assertTrue(risk.isMnchtValid("00", "m1"));
        risk.disableMncht("00", "m1", 1, 2);
        assertFalse(risk.isMnchtValid("00", "m1"));
        assertTrue(risk.isMnchtValid("01", "m1"));
        Thread.sleep(1100);
        assertTrue(risk.isMnchtValid("00", "m1"));
        risk.disableMncht("00", "m1", 1, 2);
        // One failure after the reset stays below the threshold of 2.
        assertTrue(risk.isMnchtValid("00", "m1"));
    }
}
