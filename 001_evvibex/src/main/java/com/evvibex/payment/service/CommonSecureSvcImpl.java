/*
 * Bridges terminal and channel DES keys for payment traffic. It installs channel work keys that
 * arrive in encrypted form, re-encrypts terminal data for a channel, and computes or checks a
 * channel MAC. Each byte-level entry point parses its JSON parameter string with getStr and
 * resolves the keys it needs. System master keys come from SystemParamCache and are unwrapped
 * through IcpayDbmKeyHSM, channel keys come through OnlDao, and terminal keys come from
 * TerminalKeyCache; the DES work is then done with CryptoUtils. The String methods only hex-decode
 * their input, delegate to the byte versions and hex-encode the output.
 */
package com.evvibex.payment.service;

import co.icpay.pboc.crypto.CryptoUtils;
import co.icpay.secure.HexCodec;

import com.evvibex.payment.common.exception.BizzException;
import com.evvibex.payment.common.utils.EncodeUtils;
import com.evvibex.payment.service.cache.CacheManager;
import com.evvibex.payment.service.cache.SystemParamCache;
import com.evvibex.payment.service.cache.TerminalKeyCache;
import com.evvibex.payment.service.channel.ChannelException;
import com.evvibex.payment.service.dao.OnlDao;
import com.evvibex.payment.service.spring.BeanUtil;

import icp.utils.BytesToken;
import icp.utils.Utils;

import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

@Deprecated
public class CommonSecureSvcImpl implements CommonSecureSvc {
     
     private static final Logger log = Logger.getLogger(CommonSecureSvcImpl.class);
     
     // 获取字段值
     protected String getStr(JSONObject parameter, String field, String defstr) {
          try {
               // With org.json, get throws when the field is absent, so a missing field lands in
               // the catch and yields defstr; a present value is turned into a string.
               Object value = parameter.get(field);
               if (value == null) {
                    return defstr;
               } else {
                    return String.valueOf(value);
               }
          } catch (Exception e) {
               return defstr;
          }
     }
     
     // 数字列表解析
     private static int[] parseIntList(String digitlist) {
          // A blank or non-numeric piece makes parseInt throw, and in setupWorkKeyBin that
          // surfaces as the wrapped SecurityException.
          String[] pieces = digitlist.split(",");
          int[] list = new int[pieces.length];
          for (int ix = 0; ix < pieces.length; ++ix) {
               list[ix] = Integer.parseInt(pieces[ix]);
          }
          return list;
     }
     
     // 配置安全域
     @Override
     public void setupWorkKeyBin(String parameter, byte[] buffer) throws SecurityException {
          try {
               log.info("setupWorkKeyBin: \n" + parameter);
               JSONObject json = new JSONObject(parameter);
               String tmkId = getStr(json, "tmkId", "");
               String channelId = getStr(json, "channel_id", "");
               String chnlMchntId = getStr(json, "chnlMchntId", "");
               String chnlTermId = getStr(json, "chnlTermId", "");
               String pzOperId = getStr(json, "operId", "");
               // The default "16,8,16,8" splits the buffer, in order, into a 16-byte
               // authentication key, its 8-byte check value, a 16-byte data key and its 8-byte
               // check value, 48 bytes in all; a list with fewer than four numbers fails at
               // tokens[3].
               String item = getStr(json, "tokens", "16,8,16,8");
               int[] tokens = parseIntList(item);
               
               BytesToken parser = new BytesToken(buffer);
               // 认证加密密钥
               byte[] pb = parser.token(tokens[0]);
               byte[] vb = parser.token(tokens[1]);
               // 数据加密密钥
               byte[] pk = parser.token(tokens[2]);
               byte[] vk = parser.token(tokens[3]);
               
               // Both keys are verified before anything is stored, so a bad check value leaves the
               // stored channel keys untouched.
               checkKey(tmkId, pb, vb);
               checkKey(tmkId, pk, vk);
               
               OnlDao dao = (OnlDao) BeanUtil.getBean("onlDao");
               // Keys are stored still encrypted under the system key and hex-encoded; the data
               // key is passed before the authentication key.
               dao.updateChnlVirtualTermInfo(channelId, chnlMchntId, chnlTermId, EncodeUtils.hexEncode(pk), EncodeUtils.hexEncode(pb), StringUtils.trimToEmpty(pzOperId));
               log.info("setupWorkKeyBin successfully.");
          } catch (Exception ex) { 
               log.error(ex.getMessage(), ex);
               throw new SecurityException("渠道签到程序异常", ex);
          }
     }
     
     // 校验渠道工作密钥
     protected void checkKey(String tmkId, byte[] key, byte[] check) throws GeneralSecurityException {
          // Eight zero bytes; encrypting this block under the clear work key produces the key
          // check value.
          byte[] iv = new byte[] {
               (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
               (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
          };
          // The work key is first unwrapped with the system key and then used to encrypt the zero
          // block; only the first check.length bytes of the result are compared, so an 8-byte
          // check value compares the whole block.
          byte[] chk = CryptoUtils.desEncrypt(iv, CryptoUtils.desDecrypt(key, getSystemKey(tmkId)));
          if (!prefixEquals(check, chk, check.length)) {
               throw new SecurityException("渠道工作密钥验证失败");
          }
     }
     
     // 前缀字节比较
     private static boolean prefixEquals(byte[] lhs, byte[] rhs, int prefixLen) {
          try {
               // If prefixLen exceeds either array, the index exception is caught and reported as
               // a mismatch rather than thrown.
               for (int ix = 0; ix < prefixLen; ++ix) {
                    if (lhs[ix] != rhs[ix]) {
                         return false;
                    }
               }
               return true;
          } catch (Exception err) {
               err.printStackTrace();
               return false;
          }
     }
     
     protected byte[] getSystemKey(String tmkId) throws GeneralSecurityException {
          // tmkId names a system parameter whose value is the hex form of a master key, itself
          // encrypted under the database key held by IcpayDbmKeyHSM.
          String kv = SystemParamCache.getInstance().get(tmkId);
          if( Utils.isEmpty(kv) ) {
               throw new GeneralSecurityException("Retrive TMK failed.");
          }
          byte[] mk = EncodeUtils.hexDecode(kv);
          return IcpayDbmKeyHSM.instance().decrypt(mk);
     }
     
     protected void checkTermKeyInfo(String[] keys) {
          // genMacBin reads index 1 and convertEncryptBin reads index 2, so both must be present
          // and non-empty.
          if (keys == null || keys.length < 3 || Utils.isEmpty(keys[1]) || Utils.isEmpty(keys[2])) {
               throw new ChannelException("32Z0030", "渠道虚拟终端未签到");
          }
     }
     
     public String[] queryChnlVirtualTermInfo(String channelId, String chnlMchntId) {
          OnlDao dao = (OnlDao) BeanUtil.getBean("onlDao");
          String[] keys = dao.queryChnlVirtualTermInfo(channelId, chnlMchntId);
          checkTermKeyInfo(keys);
          return keys;
     }
     
     // 数据加密
     @Override
     public byte[] convertEncryptBin(String parameter, byte[] buffer) throws SecurityException {
          try {
               log.info("convertEncryptBin: \n" + parameter);
               JSONObject json = new JSONObject(parameter);
               String tmkId = getStr(json, "tmkId", "");
               String termSn = getStr(json, "termSn", "");
               String channelId = getStr(json, "channel_id", "");
               String chnlMchntId = getStr(json, "chnlMchntId", "");
               
               // 查找工作密钥数据加密密钥
               TerminalKeyCache tmc = CacheManager.get(TerminalKeyCache.class);
               // The TMK is hex of a key encrypted under the database key; wkeys[1] is the
               // terminal data key encrypted under that TMK.
               String tmk = tmc.getTmk(termSn);
               String[] wkeys = tmc.getWorkKey(termSn);
               if (wkeys == null) {
                    throw new BizzException("11Z0031", "工作密钥已失效");
               }
               String excEncryptKey = wkeys[1];
               // 解密数据加密密钥
               byte[] mstKey = IcpayDbmKeyHSM.instance().decrypt(EncodeUtils.hexDecode(tmk));
               // This is a two-level unwrap: the HSM yields the clear TMK, which then decrypts the
               // terminal data key used to decrypt the incoming buffer.
               byte[] excKey = CryptoUtils.desDecrypt(EncodeUtils.hexDecode(excEncryptKey), mstKey);
               // 数据解密
               byte[] plain = CryptoUtils.desDecrypt(buffer, excKey);
               // 获取对应渠道数据加密密钥
               String[] chnlWorkKeys = this.queryChnlVirtualTermInfo(channelId, chnlMchntId);
               // The plaintext is re-encrypted under channel key index 2 after that key is
               // unwrapped with the system key, so the terminal's encryption is swapped for the
               // channel's.
               byte[] systemKey = getSystemKey(tmkId);
               byte[] ciphChnData = CryptoUtils.desEncrypt(plain, 
                    CryptoUtils.desDecrypt(EncodeUtils.hexDecode(chnlWorkKeys[2]), systemKey));
               return ciphChnData;
          } catch (Exception ex) { 
               log.error(ex.getMessage(), ex);
               throw new SecurityException("转密程序异常", ex);
          }
     }
     
     // 计算MAC
     @Override
     public byte[] genMacBin(String parameter, byte[] buffer) throws SecurityException {
          try {
               log.info("genMacBin: \n" + parameter);
               JSONObject json = new JSONObject(parameter);
               String tmkId = getStr(json, "tmkId", "");
               String channelId = getStr(json, "channel_id", "");
               String chnlMchntId = getStr(json, "chnlMchntId", "");

               String[] chnlWorkKeys = this.queryChnlVirtualTermInfo(channelId, chnlMchntId);
               byte[] systemKey = getSystemKey(tmkId);
               // The result is the DES encryption of the whole buffer under channel key index 1,
               // returned in full without truncation.
               byte[] mac = CryptoUtils.desEncrypt(buffer, 
                    CryptoUtils.desDecrypt(EncodeUtils.hexDecode(chnlWorkKeys[1]), systemKey));
               return mac;
          } catch (Exception ex) { 
               log.error(ex.getMessage(), ex);
               throw new SecurityException("产生MAC程序异常", ex);
          }
     }
     
     public boolean verifyMacBin(String parameter, byte[] buffer, byte[] macVal) throws SecurityException {
          try {
               log.info("verifyMacBin: \n" + parameter);
               byte[] mac = this.genMacBin(parameter, buffer);
               // Recomputes the MAC with the same parameter and compares it byte for byte; a
               // mismatch returns false, while a key lookup failure throws.
               return Utils.bytesEquals(mac, macVal);
          } catch (Exception ex) { 
               log.error(ex.getMessage(), ex);
               throw new SecurityException("产生MAC程序异常", ex);
          }
     }
     
     // 配置安全域
     public void setupWorkKey(String parameter, String buffer) throws SecurityException {
          // Each of these hex wrappers only converts between hex text and bytes around the
          // matching byte-level method.
          byte[] pb = HexCodec.hexDecode(buffer);
          setupWorkKeyBin(parameter, pb);
     }
     
     // 数据加密
     public String convertEncrypt(String parameter, String buffer) throws SecurityException {
          byte[] db = HexCodec.hexDecode(buffer);
          byte[] dv = convertEncryptBin(parameter, db);
          String ciphData = HexCodec.hexEncode(dv, 0, dv.length);
          return ciphData;
     }
     
     // 计算MAC
     public String genMac(String parameter, String buffer) throws SecurityException {
          byte[] db = HexCodec.hexDecode(buffer);
          byte[] dv = genMacBin(parameter, db);
          String mac = HexCodec.hexEncode(dv, 0, dv.length);
          return mac;
     }
     
     // MAC验签
     public boolean verifyMac(String parameter, String buffer, String macVal) throws SecurityException {
          byte[] db = HexCodec.hexDecode(buffer);
          byte[] mb = HexCodec.hexDecode(macVal);
          return this.verifyMacBin(parameter, db, mb);
     }
}
