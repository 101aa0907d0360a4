/*
 * Unified security service with map-based MAC check and generation and sign-in, plus two
 * channel-specific groups of byte-level operations for PIN conversion, MAC handling and key check
 * values.
 */
package com.evvibex.payment.service;

import java.util.Map;

/**
 * 密钥服务接口（统一）
 *
 *
 */
public interface SecService {
    /** 银联8583报文签名模式； */
    String SIGN_MODE_UMS8 = "UMS8";
    /** 默认签名模式； */
    String SIGN_MODE_DEFAULT = "DEFAULT";

    /**
     * Returns nothing, unlike the boolean checks below, so callers get no pass or fail value from
     * it.
     */
    void checkMac(Map<String, String> params);

    String genMac(Map<String, String> params);

    /**
     * 签到处理；
     *
     */
    Map<String, String> signIn(Map<String, String> params);

    ////// [Begin] For TVorchPay //////
    byte[] convertPinForTVPay(String qsn, byte[] pinBlock, String appCode);
    byte[] genMacForTVPay(byte[] payData, String sp);
    boolean checkMacForTVPay(byte[] mac, String sp);
    /**
     * The MAK and PIK checks compare given key data against given check-value bytes and return the
     * result as a boolean.
     */
    boolean checkMakCvForTVPay(byte[] data, byte[] checkValue);
    boolean checkPikCvForTVPay(byte[] data, byte[] checkValue);
    ////// [End] For TVorchPay //////

    ////// [Begin] For UmsPay //////
    boolean setWorkKeysForUMS(String keyKind);
    byte[] convertPinForUMS(String pinScheme, byte[] inBlock, String pan);
    byte[] genMacForUMS(byte[] msg8583);
    /**
     * Takes the 8583 message with its MAC already in it, while genMacForUMS takes the message
     * alone.
     */
    boolean checkMacForUMS(byte[] msgWithMac8583);
    ///// [End] For UmsPay //////
}
