/*
 * Builds one MyBatis session manager on first use from the Spring dataSource bean and hands out
 * mappers for the key, merchant and channel-merchant tables from it.
 */
package com.evvibex.payment.common.data.svc;

import com.evvibex.payment.common.data.dao.ChnlMchntInfoMapper;
import com.evvibex.payment.common.data.dao.HsmKeysMapper;
import com.evvibex.payment.common.data.dao.MchntInfoMapper;
import com.evvibex.payment.service.spring.BeanUtil;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * MyBatis 数据访问入口：映射器共用一个配置，每次调用各自提交
 */
public final class DAO {
    /**
     * Null until the first mapper request, and guarded by the class lock in sessions().
     */
    private static SqlSessionManager sessions = null;

    private DAO() {
    }

    /**
     * Synchronized so two first callers cannot build two managers; later calls just return the
     * cached one.
     */
    private static synchronized SqlSessionManager sessions() {
        if (sessions == null) {
            // Fetching this bean starts the Spring context through BeanUtil if nothing has started
            // it yet.
            DataSource dataSource = (DataSource) BeanUtil.getBean("dataSource");
            Configuration config = new Configuration(new Environment("security", new JdbcTransactionFactory(), dataSource));
            // Lets a column such as mchnt_st fill a field such as mchntSt without any per-column
            // mapping.
            config.setMapUnderscoreToCamelCase(true);
            // A mapper must be registered here before getMapper is called, or MyBatis rejects it
            // as an unknown type.
            config.addMapper(HsmKeysMapper.class);
            config.addMapper(MchntInfoMapper.class);
            config.addMapper(ChnlMchntInfoMapper.class);
            sessions = SqlSessionManager.newInstance(new SqlSessionFactoryBuilder().build(config));
        }
        return sessions;
    }

    public static HsmKeysMapper getHsmKeysMapper() {
        return sessions().getMapper(HsmKeysMapper.class);
    }

    public static MchntInfoMapper getMchntInfoMapper() {
        return sessions().getMapper(MchntInfoMapper.class);
    }

    public static ChnlMchntInfoMapper getChnlMchntInfoMapper() {
        return sessions().getMapper(ChnlMchntInfoMapper.class);
    }
}
