/*
 * Serializable bean holding one exchanged key: its id and sub-id, its value and check value, two
 * protect-key parts with their algorithm, and the key type, security version and mode. Every field
 * is a String with a plain getter and setter. Fields are null by default and nothing is validated,
 * so a receiver must check which fields a sender filled.
 */
package com.evvibex.payment.service.bo;

import java.io.Serializable;

public class ExchangeKeyInfo implements Serializable {
    /**
     * An explicit value stops Java serialization from computing one from the class shape. Changing
     * it makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 6812904247799921126L;

    /**
     * Stored next to keyValue. The bean never checks that the two match.
     */
    private String keyCheckValue;
    private String keyId;
    private String keySubId;
    private String keyValue;
    /**
     * Parts A and B are kept as separate fields. Nothing here combines or compares them.
     */
    private String protectKeyA;
    private String protectKeyB;
    private String protectAlgorithm;
    private String keyType;
    private String secVer;
    private String secMode;

    public String getKeyCheckValue() {
        return keyCheckValue;
    }

    public void setKeyCheckValue(String keyCheckValue) {
        this.keyCheckValue = keyCheckValue;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeySubId() {
        return keySubId;
    }

    public void setKeySubId(String keySubId) {
        this.keySubId = keySubId;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getProtectKeyA() {
        return protectKeyA;
    }

    public void setProtectKeyA(String protectKeyA) {
        this.protectKeyA = protectKeyA;
    }

    public String getProtectKeyB() {
        return protectKeyB;
    }

    public void setProtectKeyB(String protectKeyB) {
        this.protectKeyB = protectKeyB;
    }

    public String getProtectAlgorithm() {
        return protectAlgorithm;
    }

    public void setProtectAlgorithm(String protectAlgorithm) {
        this.protectAlgorithm = protectAlgorithm;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getSecVer() {
        return secVer;
    }

    public void setSecVer(String secVer) {
        this.secVer = secVer;
    }

    public String getSecMode() {
        return secMode;
    }

    public void setSecMode(String secMode) {
        this.secMode = secMode;
    }
}
