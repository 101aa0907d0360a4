/*
 * A full hsm_keys row: the three key columns live in HsmKeysKey and the rest here, so one select *
 * fills both levels and the insert reads both.
 */
package com.evvibex.payment.common.data.model;

import java.util.Date;

/**
 * hsm_keys 记录：密钥值为数据库主密钥保护下的十六进制
 */
public class HsmKeys extends HsmKeysKey {
    private String keyvalue;
    private String keytype;
    private String keyprotect;
    private String status;
    private Date enabletime;
    private Date expiretime;
    private String comment;

    public String getKeyvalue() {
        return keyvalue;
    }

    public void setKeyvalue(String keyvalue) {
        this.keyvalue = keyvalue;
    }

    public String getKeytype() {
        return keytype;
    }

    public void setKeytype(String keytype) {
        this.keytype = keytype;
    }

    /**
     * keyprotect, enabletime and comment have setters but no getters; they are filled before
     * insertSelective, which binds the fields by name.
     */
    public void setKeyprotect(String keyprotect) {
        this.keyprotect = keyprotect;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEnabletime(Date enabletime) {
        this.enabletime = enabletime;
    }

    public Date getExpiretime() {
        return expiretime;
    }

    public void setExpiretime(Date expiretime) {
        this.expiretime = expiretime;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
