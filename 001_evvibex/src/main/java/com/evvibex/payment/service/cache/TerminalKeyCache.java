/*
 * Reads a terminal's master key and work keys from term_key_info by serial number, going to the
 * database on every call.
 */
package com.evvibex.payment.service.cache;

import com.evvibex.payment.service.spring.BeanUtil;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 终端密钥（term_key_info），每次从数据库读取
 */
public class TerminalKeyCache {
    private final JdbcTemplate jdbc = (JdbcTemplate) BeanUtil.getBean("jdbcTemplate");

    /**
     * @return 数据库主密钥保护下的终端主密钥（十六进制）
     */
    public String getTmk(String termSn) {
        // Null for an unknown serial; duplicate rows throw IncorrectResultSizeDataAccessException.
        return DataAccessUtils.singleResult(
                jdbc.queryForList("select tmk from term_key_info where term_sn = ?", String.class, termSn));
    }

    /**
     * @return {macKeyHex, dataKeyHex}，均在终端主密钥下；终端无工作密钥时为 null
     */
    public String[] getWorkKey(String termSn) {
        // The data_key is not null filter makes a terminal row without work keys look the same as
        // a missing row.
        return DataAccessUtils.singleResult(jdbc.query(
                "select mac_key, data_key from term_key_info where term_sn = ? and data_key is not null",
                (rs, row) -> new String[] {rs.getString(1), rs.getString(2)}, termSn));
    }
}
