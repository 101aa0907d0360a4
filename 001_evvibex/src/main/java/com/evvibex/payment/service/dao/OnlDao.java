/*
 * Stores and reads a channel virtual terminal's id and work keys in chnl_virtual_term_info, keyed
 * by channel id and channel merchant id.
 */
package com.evvibex.payment.service.dao;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 渠道虚拟终端的工作密钥（chnl_virtual_term_info）
 */
public class OnlDao {
    private final JdbcTemplate jdbc;

    public OnlDao(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Updates only an existing row and returns 0 when none matches, because it never inserts; the
     * data key comes before the MAC key here, the reverse of the query result.
     */
    public int updateChnlVirtualTermInfo(String channelId, String chnlMchntId, String chnlTermId,
            String dataKeyHex, String macKeyHex, String operId) {
        return jdbc.update("update chnl_virtual_term_info set chnl_term_id = ?, data_key = ?, mac_key = ?, oper_id = ?"
                + " where channel_id = ? and chnl_mchnt_id = ?",
                chnlTermId, dataKeyHex, macKeyHex, operId, channelId, chnlMchntId);
    }

    /**
     * @return {chnlTermId, macKeyHex, dataKeyHex}；无记录时为 null
     */
    public String[] queryChnlVirtualTermInfo(String channelId, String chnlMchntId) {
        // A row that exists but has no keys yet gives an array holding nulls, not null.
        return DataAccessUtils.singleResult(jdbc.query(
                "select chnl_term_id, mac_key, data_key from chnl_virtual_term_info where channel_id = ? and chnl_mchnt_id = ?",
                (rs, row) -> new String[] {rs.getString(1), rs.getString(2), rs.getString(3)},
                channelId, chnlMchntId));
    }
}
