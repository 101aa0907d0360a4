/*
 * Declares key distribution: getting or generating a MAC key for a channel and merchant, and
 * generating a system encryption key. The constants build category strings and fix UTF-8 as the
 * charset.
 */
package com.evvibex.payment.service;

import com.evvibex.payment.service.bo.ExchangeKeyInfo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 密钥分发（下发）处理；
 *
 */
public interface IcpaySecExchangeService {
    String CAT_DEFAULT = "00";
    String CAT_MAK = "mer.mak.";
    /**
     * Evaluates to "mer.mak.00": the merchant MAC prefix plus the default suffix "00".
     */
    String CAT_MER_MAK = "mer.mak." + CAT_DEFAULT;
    Charset CHARSET = StandardCharsets.UTF_8;
    String CAT_ENK = "mer.enk.";
    String CAT_SYS_ENK = "sys.enk";
    String DEFAULT_SUBKEYID = "00";

    ExchangeKeyInfo getMacKey(String channelId, String merchantId);

    ExchangeKeyInfo genMacKey(String channelId, String merchantId);

    void genSysEncKey(String cat, String keyid);
}
