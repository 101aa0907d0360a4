/*
 * Adds message-level operations on top of key exchange: MAC and timestamp checks over parameter
 * maps, and encrypt, decrypt, sign and verify for an institution and merchant.
 */
package com.evvibex.payment.service;

import java.util.Map;

public interface IcpaySecService extends IcpaySecExchangeService {
    String SYS_ENC_PREFIX = "senc.v1::";

    boolean checkMac(Map<String, String> paramMap);
    boolean checkTimeStamp(Map<String, String> paramMap);
    boolean checkMacWithParams(Map<String, String> paramMap, Map<String, String> macParams);
    String genMac(Map<String, String> paramMap);
    /**
     * These four take the institution id and merchant number, which pick the key, plus an
     * addOnNotFound flag that is handled by the implementation.
     */
    String encrypt(String insId, String mchntNo, String data, boolean addOnNotFound);
    String decrypt(String insId, String mchntNo, String data, boolean addOnNotFound);
    String sign(String insId, String mchntNo, String data, boolean addOnNotFound);
    boolean verifySign(String insId, String mchntNo, String sign, String data, boolean addOnNotFound);
}
