/*
 * Reads the state of one channel merchant by channel id and merchant id; MyBatis returns null when
 * no row matches.
 */
package com.evvibex.payment.common.data.dao;

import com.evvibex.payment.common.data.model.ChnlMchntInfo;
import com.evvibex.payment.common.data.model.ChnlMchntInfoKey;

import org.apache.ibatis.annotations.Select;

public interface ChnlMchntInfoMapper {
    @Select("select state from chnl_mchnt_info where channel_id = #{channelId} and merchant_id = #{merchantId}")
    ChnlMchntInfo selectByPrimaryKey(ChnlMchntInfoKey key);
}
