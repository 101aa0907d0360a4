/*
 * Issues, reissues and exports per-merchant MAC keys and system DES keys kept in the HSM key
 * table, and validates merchants and key records before handing keys out. A stored key is looked
 * up by category, key id and sub id. If no record exists, a random key is generated, encrypted
 * through IcpayDbmKeyHSM, and inserted. Lookups that may create a key re-check the table under a
 * named lock, so concurrent callers share one new record. Every key handed out passes through
 * exportKey, which decrypts it and re-wraps it under a fresh random XOR mask.
 */
package com.evvibex.payment.service;

import com.evvibex.payment.common.data.dao.ChnlMchntInfoMapper;
import com.evvibex.payment.common.data.dao.HsmKeysMapper;
import com.evvibex.payment.common.data.dao.MchntInfoMapper;
import com.evvibex.payment.common.data.model.ChnlMchntInfo;
import com.evvibex.payment.common.data.model.ChnlMchntInfoKey;
import com.evvibex.payment.common.data.model.HsmKeys;
import com.evvibex.payment.common.data.model.HsmKeysKey;
import com.evvibex.payment.common.data.model.MchntInfo;
import com.evvibex.payment.common.data.svc.DAO;
import com.evvibex.payment.common.data.svc.RiskUtilService;
import com.evvibex.payment.common.data.svc.impl.DataSvcBase;
import com.evvibex.payment.common.data.svc.impl.RiskUtilServiceImpl;
import com.evvibex.payment.common.data.utils.LockUtils;
import com.evvibex.payment.common.utils.Converter;
import com.evvibex.payment.common.utils.EncryptUtil;
import com.evvibex.payment.common.utils.StringUtil;
import com.evvibex.payment.common.utils.Utils;
import com.evvibex.payment.service.bo.ExchangeKeyInfo;
import com.evvibex.utils.locker.ILocker;

import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.apache.log4j.Logger;

public class IcpaySecExchangeServiceImpl extends DataSvcBase implements
		IcpaySecExchangeService {

	private Logger log = Logger.getLogger(IcpaySecExchangeServiceImpl.class);

	private Long requestId; // 请求ID

	/**
	 * 请求地址
	 */
	private SocketAddress requestAddress; // 请求地址

	public IcpaySecExchangeServiceImpl() {
		super();
	}

	/**
	 * @param requestId
	 * @param requestAddress
	 */
	public IcpaySecExchangeServiceImpl(Long requestId,
			SocketAddress requestAddress) {
		super();

		debug("[IcpaySecServiceImpl] reqId=%s, reqAddr=%s ;", requestId,
				requestAddress);
	}

	/**
	 * Each DAO getter fetches its mapper from DAO on first use and caches it on this instance.
	 */
	private HsmKeysMapper keysDao = null;

	protected HsmKeysMapper getKeysDao() {
		if (null == keysDao) {
			keysDao = DAO.getHsmKeysMapper();
		}
		return keysDao;
	}

	private MchntInfoMapper merDao = null;

	protected MchntInfoMapper getMerDao() {
		if (null == merDao) {
			merDao = DAO.getMchntInfoMapper();
		}
		return merDao;
	}

	private ChnlMchntInfoMapper chnlMerDao = null;

	protected ChnlMchntInfoMapper getChnlMerDao() {
		if (null == chnlMerDao) {
			chnlMerDao = DAO.getChnlMchntInfoMapper();
		}
		return chnlMerDao;
	}

	private static String channelPlaceholder = "@CHNL@";
	private static String merchantPlaceholder = "@MER@";

	protected void throwMerError(String errorCode, String msgFormat,
			String channelId, String merchantId) {
		String text = msgFormat.replaceAll(channelPlaceholder, channelId)
				.replaceAll(merchantPlaceholder, merchantId);
		throwError(errorCode, text);
	}

	protected void throwMerError(String channelId, String merchantId) {
		throwMerError("31Z0007", "无效商户：" + channelPlaceholder + "-"
				+ merchantPlaceholder, channelId, merchantId);
	}

	/**
	 * Rejects merchants that the shared risk service reports as not valid, such as ones disabled
	 * for security reasons, with the same error code as an unknown merchant.
	 */
	protected void checkMerValid(String channelId, String merchantId) {
		if (!riskUtil.isMnchtValid(channelId, merchantId)) {
			log.warn(String.format("[checkMer] 商户 %s 因安全问题暂时被禁用！", merchantId));
			throwMerError("31Z0007", "禁用商户：" + channelPlaceholder + "-"
					+ merchantPlaceholder, channelId, merchantId);
		}
	}

	/**
	 * Channel "00" is checked against the merchant table; any other channel is checked against the
	 * channel-merchant table keyed by both ids. In both cases a missing row or a state other than
	 * "1" is rejected.
	 */
	protected void checkMer(String channelId, String merchantId) {
		if ("00".equals(channelId)) {
			MchntInfo merchant = getMerDao().selectByPrimaryKey(merchantId);
			if (null == merchant) {
				throwMerError(channelId, merchantId);
			}
			if (!"1".equals(merchant.getMchntSt())) {
				throwMerError(channelId, merchantId);
			}
		} else {
			ChnlMchntInfo merchant = getChnlMerDao().selectByPrimaryKey(
					new ChnlMchntInfoKey(channelId, merchantId));
			if (null == merchant) {
				throwMerError(channelId, merchantId);
			}
			if (!"1".equals(merchant.getState())) {
				throwMerError(channelId, merchantId);
			}
		}
	}

	/**
	 * Status "1" marks an active key, and a null expiry time means the key has no expiry. An
	 * existing key that is inactive or past its expiry always raises 11Z0031. A missing key raises
	 * only when ifThrow is set, so callers can create the key instead.
	 */
	protected void checkHsmKeys(String channelId, String merchantId,
			HsmKeys key, boolean ifThrow) {
		if (null != key) {
			if (!"1".equals(key.getStatus())) {
				throwMerError("11Z0031", "商户密钥已失效：" + channelPlaceholder + "-"
						+ merchantPlaceholder, channelId, merchantId);
			}

			Date expiretime = key.getExpiretime();
			Date now = new Date();
			if (null != expiretime) {
				if (expiretime.getTime() < now.getTime()) {
					throwMerError("11Z0031", "商户密钥已失效：" + channelPlaceholder
							+ "-" + merchantPlaceholder, channelId, merchantId);
				}
			}
		} else {
			if (ifThrow) {
				throwMerError("11Z0031", "查无此商户密钥：" + channelPlaceholder + "-"
						+ merchantPlaceholder, channelId, merchantId);
			}
		}
	}

	protected static final String db_protected_keyid = "db#k00";
	protected static final String db_protected_keyid_01 = "db#k01";

	public static int MAK_LENGTH = 16;
	public static int DES_LENGTH = 24;

	/**
	 * Builds the MAC key's primary key: category CAT_MAK plus channel, key id as channel followed
	 * by merchant, and sub id "00". For example, channel "00" and merchant "M1" give key id
	 * "00M1".
	 */
	protected HsmKeys queryMacKey(String channelId, String merchantId) {
		if (Utils.isEmpty(channelId)) {
			channelId = "00";
		}

		HsmKeysKey key = new HsmKeysKey();
		key.setCat(CAT_MAK + channelId);
		key.setKeyid(channelId + merchantId);
		key.setKeysubid("00");

		return this.getKeysDao().selectByPrimaryKey(key);
	}

	/**
	 * An empty sub id is looked up as "00". With ifThrow set, a missing key and a key whose status
	 * is not "1" are reported separately.
	 */
	protected HsmKeys queryKey(String cat, String keyid, String keysubid,
			boolean ifThrow) {
		if (Utils.isEmpty(keysubid)) {
			keysubid = "00";
		}

		HsmKeysKey key = new HsmKeysKey();
		key.setCat(cat);
		key.setKeyid(keyid);
		key.setKeysubid(keysubid);

		HsmKeys hsmKeys = this.getKeysDao().selectByPrimaryKey(key);
		if (ifThrow) {
			if (null == hsmKeys) {
				throwError("11Z0031", String.format("无此密钥(%s/%s/%s)", cat, keyid,
						keysubid));
			} else if (!"1".equals(hsmKeys.getStatus())) {
				throwError("11Z0031", String.format("密钥无效(%s/%s/%s)", cat, keyid,
						keysubid));
			}
		}
		return hsmKeys;
	}

	/**
	 * When autoGen is set, double-checked creation is used. A lock-free lookup comes first. On a
	 * miss, the lookup repeats under the lock for this key, so a key inserted meanwhile by another
	 * caller is reused rather than duplicated. The unlock sits in finally so a failed generation
	 * still releases the lock.
	 */
	protected HsmKeys queryKeyOrGen(String cat, String keyid, String keysubid,
			boolean autoGen, boolean ifThrow) {
		if (!autoGen) {
			return queryKey(cat, keyid, keysubid, ifThrow);
		} else {
			HsmKeys hsmKeys = queryKey(cat, keyid, keysubid, false);
			if (null == hsmKeys) {
				ILocker locker = LockUtils.lock(getLockId(cat, keyid, keysubid));
				try {
					hsmKeys = queryKey(cat, keyid, keysubid, false);
					if (null == hsmKeys) {
						hsmKeys = doGenSysDesKey(cat, keyid, Utils.isEmpty(keysubid) ? "00" : keysubid);
					}
				} finally {
					LockUtils.unlock(locker);
				}
			}
			if (ifThrow) {
				if (null == hsmKeys) {
					throwError(
							"11Z0031",
							String.format("获取或建立密钥失败(%s/%s/%s)", cat, keyid,
									keysubid));
				} else if (!"1".equals(hsmKeys.getStatus())) {
					throwError("11Z0031",
							String.format("密钥无效(%s/%s/%s)", cat, keyid, keysubid));
				}
			}
			return hsmKeys;
		}
	}

	/**
	 * The risk service instance is static and shared by all instances of this class.
	 */
	static RiskUtilService riskUtil = new RiskUtilServiceImpl();

	protected static final int RISK_DISABLE_TIMEOUT = 60;
	protected static final int ALLOWED_RISK_TIMES = 3;

	protected static final String DesKeyGenLockerId = "SEC.senc.gen.";

	/**
	 * For example, cat "X", keyid "K" and subid "00" give the lock name "SEC.senc.gen.X|K|00".
	 */
	protected String getLockId(String cat, String keyid, String keysubid) {
		return DesKeyGenLockerId + cat + "|" + keyid + "|" + keysubid;
	}

	/**
	 * An active key is exported directly. A present but inactive or expired key raises an error. A
	 * missing key is created under the same lock pattern used in queryKeyOrGen.
	 */
	public ExchangeKeyInfo getMacKey(String channelId, String merchantId) {
		checkMer(channelId, merchantId);

		if (Utils.isEmpty(channelId)) {
			channelId = "00";
		}

		HsmKeys hsmKey = queryMacKey(channelId, merchantId);
		checkHsmKeys(channelId, merchantId, hsmKey, false);
		if (null == hsmKey) {
			ILocker locker = LockUtils.lock(getLockId(CAT_MAK + channelId, channelId + merchantId, "00"));
			try {
				hsmKey = queryMacKey(channelId, merchantId);
				return null == hsmKey ? doGenMacKey(channelId, merchantId) : this.exportKey(hsmKey);
			} finally {
				LockUtils.unlock(locker);
			}
		} else {
			return this.exportKey(hsmKey);
		}
	}

	/**
	 * Decrypts the stored hex value, then generates a random mask of the same byte length. The key
	 * is returned as key XOR mask, together with both halves of the mask, so the recipient
	 * recovers the key by XORing it again. Any failure is reported as 91Z0001.
	 */
	protected ExchangeKeyInfo exportKey(HsmKeys key) {
		try {
			byte[] keydata = IcpayDbmKeyHSM.instance().decrypt(
					Converter.hexStringToBin(key.getKeyvalue()));

			getLogger().debug(
					"[exportKey][rawKey] length=" + keydata.length);

			ProtectKey pkey = new ProtectKey();
			pkey.genKey(keydata.length);

			String prokey = pkey.protect(keydata);
			String chkval = pkey.calcCheckValue(keydata);

			ExchangeKeyInfo exkey = new ExchangeKeyInfo();
			exkey.setKeyId(key.getKeyid());
			exkey.setKeySubId(key.getKeysubid());
			exkey.setKeyValue(prokey);
			exkey.setKeyCheckValue(chkval);
			exkey.setKeyType(key.getKeytype());

			exkey.setProtectAlgorithm("xor");
			exkey.setProtectKeyA(pkey.getKeyA());
			exkey.setProtectKeyB(pkey.getKeyB());
			exkey.setSecVer("icp3-1.0");
			exkey.setSecMode("perm");

			getLogger().debug(
					"[exportKey] keyId=" + key.getKeyid() + ", keySubId="
							+ key.getKeysubid());
			return exkey;
		} catch (Exception e) {
			throwError("91Z0001", e.getMessage());
			return null;
		}
	}

	/**
	 * Forces a new MAC key: any existing record under the same primary key is deleted first, then
	 * a fresh key is generated and exported.
	 */
	public ExchangeKeyInfo genMacKey(String channelId, String merchantId) {
		checkMer(channelId, merchantId);

		if (Utils.isEmpty(channelId)) {
			channelId = "00";
		}

		HsmKeysKey delkey = new HsmKeysKey();
		delkey.setCat(CAT_MAK + channelId);
		delkey.setKeyid(channelId + merchantId);
		delkey.setKeysubid("00");
		int nrows = getKeysDao().deleteByPrimaryKey(delkey);
		if (nrows > 0) {
			getLogger().info(
					String.format("[deleteKey] 密钥已成功删除： %s", delkey));
		}
		return doGenMacKey(channelId, merchantId);
	}

	/**
	 * Same delete-then-create sequence as genMacKey, for a DES key stored under sub id "00".
	 */
	public void genSysEncKey(String cat, String keyid) {
		HsmKeysKey delkey = new HsmKeysKey();
		delkey.setCat(cat);
		delkey.setKeyid(keyid);
		delkey.setKeysubid("00");
		int nrows = getKeysDao().deleteByPrimaryKey(delkey);
		if (nrows > 0) {
			getLogger().info(
					String.format("[deleteKey] 密钥已成功删除： %s", delkey));
		}
		doGenSysDesKey(cat, keyid, "00");
	}

	/**
	 * 86,400,000 ms. The expiry below is 365 * 10 = 3650 days after creation, and the long
	 * constant keeps the product in long arithmetic.
	 */
	private static long ONE_DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Generates 24 random bytes, stores them encrypted under "db#k01" as hex, and records that
	 * protect id with the key. The insert count is passed to checkDataError with a failure
	 * message.
	 */
	protected HsmKeys doGenSysDesKey(String cat, String keyid, String keysubid) {
		Date enabletime = new Date();
		Date expiretime = new Date(enabletime.getTime() + 365 * ONE_DAY * 10);

		byte[] keydata = null;
		String keyvalue = null;
		try {
			keydata = EncryptUtil.getRandomBytes(DES_LENGTH);
			keyvalue = Converter.binToHexString(IcpayDbmKeyHSM
					.instance()
					.encrypt(db_protected_keyid_01, keydata), true);
		} catch (Exception e) {
			throwError("91Z0001", e.getMessage());
			return null;
		}

		HsmKeys key = new HsmKeys();
		key.setCat(cat);
		key.setKeyid(keyid);
		key.setKeysubid(keysubid);
		key.setEnabletime(enabletime);
		key.setKeyprotect(db_protected_keyid_01);
		key.setKeytype("des");
		key.setKeyvalue(keyvalue);
		key.setExpiretime(expiretime);
		key.setStatus("1");
		key.setComment("DES加密密钥");

		int nrows = this.getKeysDao().insertSelective(key);
		checkDataError(nrows,
				String.format("建立DES密钥失败(%s/%s/%s)", cat, keyid, keysubid));

		getLogger().info(
				String.format("[insertKey] 建立DES密钥成功: %s", key));
		return key;
	}

	/**
	 * Masks the segment with StringUtil.mask (offset 2, length minus 4, fill 'x'), then
	 * substitutes the result for each match in the text. replaceAll treats the segment as a
	 * regular expression.
	 */
	protected String mask(String text, String segment) {
		String ns = StringUtil.mask(segment, 2, segment.length() - 4, 'x');
		return text.replaceAll(segment, ns);
	}

	/**
	 * 建立MAC密钥
	 * 
	 * @param channelId
	 * @param merchantId
	 */
	protected ExchangeKeyInfo doGenMacKey(String channelId, String merchantId) {
		// Generates a 16-byte key and records its protect id as "db#k00". The new record is
		// returned in exported form, like an existing key from getMacKey.
		if (Utils.isEmpty(channelId)) {
			channelId = "00";
		}

		Date enabletime = new Date();
		Date expiretime = new Date(enabletime.getTime() + 365 * ONE_DAY * 10);

		byte[] keydata = null;
		String keyvalue = null;
		try {
			keydata = EncryptUtil.getRandomBytes(MAK_LENGTH);
			keyvalue = Converter.binToHexString(IcpayDbmKeyHSM
					.instance()
					.encrypt(keydata), true);
		} catch (Exception e) {
			throwError("91Z0001", e.getMessage());
			return null;
		}

		HsmKeys key = new HsmKeys();
		key.setCat(CAT_MAK + channelId);
		key.setKeyid(channelId + merchantId);
		key.setKeysubid("00");
		key.setEnabletime(enabletime);
		key.setKeyprotect(db_protected_keyid);
		key.setKeytype("mak");
		key.setKeyvalue(keyvalue);
		key.setExpiretime(expiretime);
		key.setStatus("1");
		key.setComment(String.format("商户MAC密钥：(%s,%s)", channelId, merchantId));

		int nrows = this.getKeysDao().insertSelective(key);
		checkDataError(nrows,
				String.format("建立商户(%s,%s)MAC密钥失败", channelId, merchantId));

		if (nrows > 0) {
			getLogger().info(
					String.format("[insertKey] 密钥已成功建立： %s", key));
		}
		return this.exportKey(key);
	}

	/**
	 * Holds a one-time random mask used to wrap a raw key for export. keyBytes starts empty, so
	 * genKey must run before protect, getKeyA or getKeyB.
	 */
	static class ProtectKey {
		private byte[] keyBytes = new byte[0];

		private byte[] getKeyBytes() {
			return keyBytes;
		}

		private void setKeyBytes(byte[] keyBytes) {
			this.keyBytes = keyBytes;
		}

		public void genKey(int keyLen) {
			this.keyBytes = EncryptUtil.getRandomBytes(keyLen);
		}

		public String protect(byte[] rawKey) throws GeneralSecurityException {
			byte[] protectedKey = EncryptUtil.xor(rawKey, this.keyBytes);
			return Converter.binToHexString(protectedKey, true);
		}

		/**
		 * The check value is the last 8 hex characters of the MD5 of the raw key. The recipient
		 * can verify the unwrapped key against it without the key itself being sent in clear.
		 */
		public String calcCheckValue(byte[] rawKey) {
			String hex = Converter.binToHexString(
					EncryptUtil.md5(rawKey), true);
			return StringUtil.right(hex, 8);
		}

		// first half of the hex-encoded protect key
		public String getKeyA() {
			// The hex string is twice the byte count, so taking len characters yields exactly
			// half. For example, a 16-byte mask gives 32 hex characters, and KeyA is the first 16.
			int len = keyBytes.length;
			String hex = Converter.binToHexString(this.keyBytes, true);
			return StringUtil.left(hex, len);
		}

		// second half of the hex-encoded protect key
		public String getKeyB() {
			// The mirror of getKeyA: for a 16-byte mask, KeyB is the last 16 of the 32 hex
			// characters.
			int len = keyBytes.length;
			String hex = Converter.binToHexString(this.keyBytes, true);
			return StringUtil.right(hex, len);
		}
	}
}
