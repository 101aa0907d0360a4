/*
 * Reads, deletes and inserts hsm_keys rows, each addressed by the three columns cat, keyid and
 * keysubid.
 */
package com.evvibex.payment.common.data.dao;

import com.evvibex.payment.common.data.model.HsmKeys;
import com.evvibex.payment.common.data.model.HsmKeysKey;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

public interface HsmKeysMapper {
    @Select("select * from hsm_keys where cat = #{cat} and keyid = #{keyid} and keysubid = #{keysubid}")
    HsmKeys selectByPrimaryKey(HsmKeysKey key);

    /**
     * Returns the count of deleted rows; a 0 is what DataSvcBase.checkDataError turns into error
     * 91Z0001.
     */
    @Delete("delete from hsm_keys where cat = #{cat} and keyid = #{keyid} and keysubid = #{keysubid}")
    int deleteByPrimaryKey(HsmKeysKey key);

    /**
     * Writes all ten columns with nulls included, so any field left unset goes in as NULL.
     */
    @Insert("insert into hsm_keys (cat, keyid, keysubid, keyvalue, keytype, keyprotect, status, enabletime, expiretime, comment)"
            + " values (#{cat}, #{keyid}, #{keysubid}, #{keyvalue}, #{keytype}, #{keyprotect}, #{status},"
            + " #{enabletime}, #{expiretime}, #{comment})")
    int insertSelective(HsmKeys key);
}
