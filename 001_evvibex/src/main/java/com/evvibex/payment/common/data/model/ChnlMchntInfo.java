/*
 * Result of ChnlMchntInfoMapper, carrying only the state column that query selects.
 */
package com.evvibex.payment.common.data.model;

/**
 * chnl_mchnt_info 记录；状态 "1" 为有效
 */
public class ChnlMchntInfo {
    private String state;

    public String getState() {
        return state;
    }
}
