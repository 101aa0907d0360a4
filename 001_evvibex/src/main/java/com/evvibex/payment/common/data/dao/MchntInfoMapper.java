/*
 * Looks up one merchant's id and status by merchant id; underscore columns map onto camel-case
 * fields.
 */
package com.evvibex.payment.common.data.dao;

import com.evvibex.payment.common.data.model.MchntInfo;

import org.apache.ibatis.annotations.Select;

public interface MchntInfoMapper {
    @Select("select mchnt_id, mchnt_st from mchnt_info where mchnt_id = #{merchantId}")
    MchntInfo selectByPrimaryKey(String merchantId);
}
