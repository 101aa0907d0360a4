/*
 * Set only through its constructor; its two fields feed the channelId and merchantId parameters of
 * the mapper query.
 */
package com.evvibex.payment.common.data.model;

/**
 * chnl_mchnt_info 主键
 */
public class ChnlMchntInfoKey {
    private String channelId;
    private String merchantId;

    public ChnlMchntInfoKey(String channelId, String merchantId) {
        this.channelId = channelId;
        this.merchantId = merchantId;
    }
}
