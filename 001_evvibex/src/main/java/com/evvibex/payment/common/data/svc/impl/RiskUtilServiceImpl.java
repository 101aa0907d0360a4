/*
 * Counts failures per channel and merchant pair and, when the threshold is reached, records an
 * until-time that isMnchtValid checks; both maps belong to this instance, and both methods share
 * its lock.
 */
package com.evvibex.payment.common.data.svc.impl;

import com.evvibex.payment.common.data.svc.RiskUtilService;

import java.util.HashMap;
import java.util.Map;

/**
 * 内存中的风控计数
 */
public class RiskUtilServiceImpl implements RiskUtilService {
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final Map<String, Long> disabledUntil = new HashMap<String, Long>();

    /**
     * Channel 00 and merchant m1 give 00|m1, so the same merchant under another channel is counted
     * separately.
     */
    private static String merchantKey(String channelId, String merchantId) {
        return channelId + "|" + merchantId;
    }

    @Override
    public synchronized boolean isMnchtValid(String channelId, String merchantId) {
        String key = merchantKey(channelId, merchantId);
        Long until = disabledUntil.get(key);
        if (until == null) {
            return true;
        }
        if (until > System.currentTimeMillis()) {
            return false;
        }
        // An expired entry is dropped when it is read.
        disabledUntil.remove(key);
        return true;
    }

    @Override
    public synchronized void disableMncht(String channelId, String merchantId, int timeout, int allowedTimes) {
        String key = merchantKey(channelId, merchantId);
        // The counter resets only when it reaches allowedTimes, never with time; allowedTimes 2
        // disables on the second call, and 1 or less disables on the first.
        int count = failures.merge(key, 1, Integer::sum);
        if (count >= allowedTimes) {
            failures.remove(key);
            // The long literal keeps timeout * 1000 from overflowing int for timeouts above
            // 2147483 seconds.
            disabledUntil.put(key, System.currentTimeMillis() + timeout * 1000L);
        }
    }
}
