/*
 * Merchant row from MchntInfoMapper; mchnt_id and mchnt_st fill mchntId and mchntSt.
 */
package com.evvibex.payment.common.data.model;

/**
 * mchnt_info 记录；商户状态 "1" 为有效
 */
public class MchntInfo {
    private String mchntId;
    private String mchntSt;

    public String getMchntSt() {
        return mchntSt;
    }
}
