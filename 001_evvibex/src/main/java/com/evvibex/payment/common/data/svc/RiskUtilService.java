package com.evvibex.payment.common.data.svc;

/**
 * 风控服务：商户失败计数与临时禁用
 */
public interface RiskUtilService {
    boolean isMnchtValid(String channelId, String merchantId);

    /**
     * 记一次失败；失败达到 allowedTimes 次时禁用商户 timeout 秒
     */
    void disableMncht(String channelId, String merchantId, int timeout, int allowedTimes);
}
