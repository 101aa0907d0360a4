/*
 * Looks up sys_param values by key through the Spring jdbcTemplate and keeps no cache of its own;
 * its single instance comes from CacheManager.
 */
package com.evvibex.payment.service.cache;

import com.evvibex.payment.service.spring.BeanUtil;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 系统参数（sys_param），每次从数据库读取
 */
public class SystemParamCache {
    private final JdbcTemplate jdbc = (JdbcTemplate) BeanUtil.getBean("jdbcTemplate");

    public static SystemParamCache getInstance() {
        return CacheManager.get(SystemParamCache.class);
    }

    /**
     * Null when the key is absent; more than one row throws
     * IncorrectResultSizeDataAccessException.
     */
    public String get(String key) {
        return DataAccessUtils.singleResult(
                jdbc.queryForList("select param_value from sys_param where param_key = ?", String.class, key));
    }
}
