/*
 * Three-part key of hsm_keys; HsmKeys extends it so a full row carries its own key, and cat can be
 * set but not read here.
 */
package com.evvibex.payment.common.data.model;

/**
 * hsm_keys 主键
 */
public class HsmKeysKey {
    private String cat;
    private String keyid;
    private String keysubid;

    public void setCat(String cat) {
        this.cat = cat;
    }

    public String getKeyid() {
        return keyid;
    }

    public void setKeyid(String keyid) {
        this.keyid = keyid;
    }

    public String getKeysubid() {
        return keysubid;
    }

    public void setKeysubid(String keysubid) {
        this.keysubid = keysubid;
    }
}
