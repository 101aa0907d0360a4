/*
 * Authenticates merchant payment requests and protects data with merchant keys. checkMacWithParams
 * checks the request timestamp, the merchant and its MAC key. It then recomputes an MD5 MAC over
 * the sorted parameters with the HSM-decrypted key appended, and compares the result to the
 * supplied one. encrypt and decrypt apply triple-DES CBC under a prefix marker, and sign and
 * verifySign hash data with a fixed prefix and the key bytes. Key lookup, merchant checks, risk
 * reporting and error raising come from the inherited exchange service.
 */
package com.evvibex.payment.service;

import com.evvibex.hsm.utils.CryptoUtil;
import com.evvibex.payment.common.data.model.HsmKeys;
import com.evvibex.payment.common.exception.ChnlBizException;
import com.evvibex.payment.common.utils.Converter;
import com.evvibex.payment.common.utils.EncryptUtil;
import com.evvibex.payment.common.utils.StringUtil;
import com.evvibex.payment.common.utils.Utils;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

public class IcpaySecServiceImpl extends IcpaySecExchangeServiceImpl implements IcpaySecService {
    private Long requestId;
    private SocketAddress requestAddress;

    /**
     * 向量
     */
    private final byte[] iv = new byte[] {125, 78, 92, 54, 24, 8, 111, 101};

    /**
     * 算法
     */
    private final static String algorithm = "DESede";

    /**
     * 加密算法/工作模式/填充方式
     */
    private final static String cipherTransformation = "DESede/CBC/PKCS5Padding";

    /** 一秒 */
    private static final long SECOND_MILLIS = 1000;

    /** 一分钟 */
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;

    /** 一小时 */
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;

    /**
     * 时间误差
     */
    public static final long TimeErrorLow = 3 * HOUR_MILLIS;
    /**
     * The accepted timestamp window runs from 3 hours before now (10,800,000 ms) to 10 minutes
     * after now (600,000 ms).
     */
    public static final long TimeErrorHigh = 10 * MINUTE_MILLIS;

    /**
     * doSign prepends this value to every signed string, so changing it makes existing signatures
     * fail verifySign.
     */
    private static final String signPrefix = "pPay!1357@2018";

    public IcpaySecServiceImpl() {}

    /**
     * Logs the request id and address through the inherited debug helper.
     */
    public IcpaySecServiceImpl(Long requestId, SocketAddress requestAddress) {
        debug("[IcpaySecServiceImpl] reqId=%s, reqAddr=%s ;", requestId, requestAddress);
    }

    @Override
    public boolean checkMac(Map<String, String> req) {
        // Passes null for params.
        return checkMacWithParams(req, null);
    }

    @Override
    public boolean checkMacWithParams(Map<String, String> req, Map<String, String> params) {
        // The institution number is fixed at "00" for every merchant lookup and risk report in
        // this class.
        final String insId = "00";//机构号
        String mchntNo = req.get("merId");
        String orderId = req.get("orderId");
        String bizTypeName = req.get("txnType")
                + req.get("txnSubType");
        String timeStamp = req.get("timeStamp");
        //check time
        if (!checkTimeStamp(req)) {
            //上报风控接口
            riskUtil.disableMncht(insId, mchntNo, RISK_DISABLE_TIMEOUT, ALLOWED_RISK_TIMES);
            String errMsg = String.format("[checkMac][验证失败] 讯息验证码(MAC)验证失败，时戳错误: "
                            + "交易类=%s, 商户号=%s, 订单号=%s, 时\u6413=%s",
                    bizTypeName, mchntNo, orderId, timeStamp);
            getLogger().error("[checkTimeStamp] " + errMsg);
            throw new ChnlBizException("11Z0032", errMsg);
        }
        //check mncht
        checkMerValid(insId, mchntNo);
        checkMer(insId, mchntNo);
        //check macKey
        HsmKeys hsmkeys = queryMacKey(insId, mchntNo);
        checkHsmKeys(insId, mchntNo, hsmkeys, true);

        //check mac
        String macKeyTxt = loadMacKeyHex(hsmkeys);
        // The mac entry is taken out so it is not part of the hashed string, then put back for the
        // caller.
        String mac = req.remove("mac");
        String macchk = calcMac(req, "k", macKeyTxt);
        req.put("mac", mac);
        // A missing mac fails, and MessageDigest.isEqual compares the bytes without stopping at
        // the first difference.
        boolean rightMac = mac != null
                && MessageDigest.isEqual(macchk.getBytes(StandardCharsets.UTF_8), mac.getBytes(StandardCharsets.UTF_8));
        if (rightMac) {
            getLogger().info(String.format("[checkMac] txnType=%s, chnlId=%s, merId=%s, orderId=%s, checkMacResult= %s ; srcMac= %s , checkMac= %s",
                    bizTypeName, insId, mchntNo, orderId, rightMac, mac, macchk));
        } else {
            getLogger().warn(String.format("[checkMac][验证失败] 讯息验证码(MAC)验证失败: txnType=%s, chnlId=%s, merId=%s, orderId=%s, checkMacResult= %s ; srcMac= %s , checkMac= %s",
                    bizTypeName, insId, mchntNo, orderId, rightMac, mac, macchk));
            //上报风控接口
            riskUtil.disableMncht(insId, mchntNo, RISK_DISABLE_TIMEOUT, ALLOWED_RISK_TIMES);
        }
        return rightMac;
    }

    @Override
    public boolean checkTimeStamp(Map<String, String> req) {
        String timeStamp = req.get("timeStamp");
        if (Utils.isEmpty(timeStamp)) {
            return false;
        }
        try {
            // A timestamp that cannot be parsed is logged and treated as invalid.
            long reqTime = Converter.stringToDateTime(timeStamp).getTime();
            long nowTime = System.currentTimeMillis();
            // Both bounds are strict: with now = T, only T - 10,800,000 < reqTime < T + 600,000
            // passes.
            if (reqTime > (nowTime - TimeErrorLow) && reqTime < (nowTime + TimeErrorHigh)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            this.error("[checkTimeStamp] Error :" + e.getMessage() + "; req : " + req, e);
            return false;
        }
    }

    @Override
    public String genMac(Map<String, String> req)  {
        final String insId = "00";//机构号
        final String mchntNo = req.get("merId");

        // Unlike checkMacWithParams, this skips the timestamp and checkMerValid checks.
        checkMer(insId, mchntNo);
        //check macKey
        HsmKeys hsmKeys = queryMacKey(insId, mchntNo);
        checkHsmKeys(insId, mchntNo, hsmKeys, true);

        final String macKeyTxt = loadMacKeyHex(hsmKeys);
        //gen mac
        req.remove("mac");
        String mac = this.calcMac(req, "k", macKeyTxt);
        getLogger().info(String.format("[genMac] merId=%s, mac= %s", mchntNo, mac));
        return mac;
    }

    //***************************  以下为内部方法  ***************************//

    /**
     * 参数查询query串，排序
     */
    protected static String sort(Map<String, String> req) {
        // Keys use String natural order, which is case-sensitive, so "Z" sorts before "a".
        String[] keys = req.keySet().toArray(new String[0]);
        Arrays.sort(keys);                //key排序
        StringBuilder sb = new StringBuilder(); //参数串拼接
        for (String key : keys) {
            String value = req.get(key);
            // A null value still emits its key, as "key=".
            if (value == null) {
                value = "";
            }
            sb.append(key)
                .append("=")
                .append(value)
                .append("&");
        }
        // Drops the trailing '&'; for example {b=2, a=1, c=null} gives "a=1&b=2&c=", and an empty
        // map gives "".
        if (sb.length() > 1) {
            return sb.deleteCharAt(sb.length() - 1).toString();
        } else {
            return "";
        }
    }

    /**
     * 计算mac
     *
     * @param req      待计算mac的参数
     * @param keyName  密钥k
     * @param macKey   密钥内容
     * @return         mac
     */
    protected String calcMac(Map<String, String> req, String keyName, String macKey) {
        // 参数排序
        String paramStr = sort(req);
        // 串接mac密钥
        StringBuilder sb = new StringBuilder();
        // Produces, for example, "a=1&b=2&k=<keyhex>"; for an empty map the string starts with
        // "&k=".
        sb.append(paramStr).append("&").append(keyName).append("=").append(macKey);
        String s = sb.toString();
        getLogger().debug(mask("[calcMac] chkStr= " + s, macKey));
        // md5作摘要
        try {
            // Lower-casing makes the value match the form checkMacWithParams compares against.
            return EncryptUtil.md5(s).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("mac md5 error", e);
        }
    }

    private String loadMacKeyHex(HsmKeys keys) {
        try {
            // The stored key value is hex; it is decrypted by the HSM singleton and returned as
            // hex text for appending to the MAC string.
            byte[] macKey = IcpayDbmKeyHSM.instance().decrypt(Converter.hexStringToBin(keys.getKeyvalue()));
            return Converter.binToHexString(macKey, true);
        } catch (Exception e) {
            // Failures are raised as error code 91Z0001 carrying the exception message.
            this.throwError("91Z0001", e.getMessage());
        }
        return null;
    }

    /**
     * Decrypts the stored key under the given key index and returns the raw bytes used by the
     * cipher and by doSign.
     */
    private byte[] decryptKeyBytes(HsmKeys keys, String macKeyIndex) {
        try {
            return IcpayDbmKeyHSM.instance().decrypt(macKeyIndex, Converter.hexStringToBin(keys.getKeyvalue()));
        } catch (Exception e) {
            this.throwError("91Z0001", e.getMessage());
        }
        return null;
    }

    @Override
    public String encrypt(String insId, String mchntNo, String data, boolean addOnNotFound) {
        // Empty input gives "", and already-prefixed text is returned unchanged, so encrypting
        // encrypted output does nothing.
        if (Utils.isEmpty(data)) {
            return "";
        }
        if (data.startsWith(SYS_ENC_PREFIX)) {
            return data;
        }

        //dataBuff
        byte[] dataBytes = data.getBytes(CHARSET);

        // addOnNotFound is passed straight to the inherited key lookup.
        HsmKeys writeKey = this.queryKeyOrGen(insId, mchntNo, null, addOnNotFound, true);
        byte[] keybuf = decryptKeyBytes(writeKey, db_protected_keyid_01);

        byte[] rs = null;
        try {
            rs = CryptoUtil.encrypt(keybuf, dataBytes, algorithm, cipherTransformation, iv);
            // Output is SYS_ENC_PREFIX followed by the Base64 ciphertext, which is the form
            // decrypt expects.
            return SYS_ENC_PREFIX + Converter.binToBase64String(rs);
        } catch (Exception e) {
            this.throwError("11Z0031", String.format("加密失败(Key:'%s/%s', Data:'%s...')", insId, mchntNo, StringUtil.left(data, 6)), e);
        }
        return null;
    }

    @Override
    public String decrypt(String insId, String mchntNo, String data, boolean addOnNotFound) {
        if (Utils.isEmpty(data)) {
            return "";
        }
        // Text without the prefix is treated as plaintext and returned as is.
        if (!data.startsWith(SYS_ENC_PREFIX)) {
            return data;
        }

        //dataBuff
        String base64Data = removePrefix(data, SYS_ENC_PREFIX);
        byte[] dataBytes = Converter.base64StringToBin(base64Data);

        // This uses the same key lookup and key index as encrypt, so a round trip needs the same
        // insId and mchntNo.
        HsmKeys key = this.queryKeyOrGen(insId, mchntNo, null, addOnNotFound, true);
        byte[] keybuf = decryptKeyBytes(key, db_protected_keyid_01);

        byte[] rs = null;
        try {
            rs = CryptoUtil.decrypt(keybuf, dataBytes, algorithm, cipherTransformation, iv);
            return new String(rs, CHARSET);
        } catch (Exception e) {
            // The error text shows only the first 6 characters of the Base64 data.
            this.throwError("11Z0031", String.format("解密失败(Key:'%s/%s', Data:'%s...')", insId, mchntNo, StringUtil.left(base64Data, 6)), e);
        }

        return null;
    }

    /**
     * Returns data unchanged when the prefix is empty or does not match.
     */
    protected String removePrefix(String data, String prefix) {
        if (Utils.isEmpty(prefix)) {
            return data;
        }
        if (!data.startsWith(prefix)) {
            return data;
        }
        return data.substring(prefix.length());
    }

    @Override
    public String sign(String insId, String mchntNo, String data, boolean addOnNotFound) {
        // Empty data gives "" without any key lookup.
        if (Utils.isEmpty(data)) {
            return "";
        }

        //Key
        HsmKeys key = this.queryKeyOrGen(insId, mchntNo, null, addOnNotFound, true);
        return doSign(insId, mchntNo, data, key);
    }

    @Override
    public boolean verifySign(String insId, String mchntNo, String sign, String data, boolean addOnNotFound) {
        if (Utils.isEmpty(sign)) {
            return false;
        }

        //Key
        HsmKeys key = this.queryKeyOrGen(insId, mchntNo, null, addOnNotFound, true);
        // A missing key fails verification instead of signing with nothing.
        if (key == null) {
            return false;
        }

        String sign2 = doSign(insId, mchntNo, data, key);
        // The freshly computed signature goes first, because equals only null-checks its second
        // argument.
        return equals(sign2, sign);
    }

    protected String doSign(String insId, String mchntNo, String data, HsmKeys key) {
        //keybuf
        byte[] keybuf = decryptKeyBytes(key, db_protected_keyid_01);

        //dataBuff
        String data2Sign = signPrefix + data + Converter.binToBase64String(keybuf);
        // The signed string is signPrefix + data + Base64(key bytes), hashed with MD5 and returned
        // as Base64.
        byte[] signBytes = data2Sign.getBytes(CHARSET);

        byte[] rs = null;
        try {
            rs = CryptoUtil.md5(signBytes);
            return Converter.binToBase64String(rs);
        } catch (Exception e) {
            this.throwError("11Z0031", String.format("签名失败(Key:'%s/%s', Data:'%s...')", insId, mchntNo, StringUtil.left(data, 6)), e);
        }

        return null;
    }

    /**
     * Returns false when sign2 is null; the bytes are compared with MessageDigest.isEqual.
     */
    protected boolean equals(String sign, String sign2) {
        return sign2 != null
                && MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), sign2.getBytes(StandardCharsets.UTF_8));
    }
}
