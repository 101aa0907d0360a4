/*
 * Tests IcpaySecServiceImpl's MAC keys, MAC checks, system encryption and signatures against a
 * database reached through a Spring JdbcTemplate. Each test instance gets a merchant id built from
 * System.nanoTime and inserts it into mchnt_info before the test runs. The helpers play the
 * merchant's side: rawKey unmasks a handed-out key, merchantMac signs a field map with it, and
 * signedRequest builds a timestamped request for checkMac. Failures are checked through the code
 * carried by the thrown BizzException or ChnlBizException.
 */
package com.evvibex.payment.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvibex.hsm.utils.CryptoUtil;
import com.evvibex.payment.common.data.model.HsmKeys;
import com.evvibex.payment.common.exception.BizzException;
import com.evvibex.payment.common.exception.ChnlBizException;
import com.evvibex.payment.service.bo.ExchangeKeyInfo;
import com.evvibex.payment.service.spring.BeanUtil;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class IcpaySecServiceImplTest {
    /**
     * Looked up once from the Spring context when the class loads, so that context must already be
     * available.
     */
    private static final JdbcTemplate jdbc = (JdbcTemplate) BeanUtil.getBean("jdbcTemplate");

    private final IcpaySecServiceImpl service = new IcpaySecServiceImpl();
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own merchant id.
     */
    private final String merchant = "M" + System.nanoTime();

    @Before
    public void addMerchant() {
        jdbc.update("insert into mchnt_info (mchnt_id, mchnt_st) values (?, '1')", merchant);
    }

    private static byte[] rawKey(ExchangeKeyInfo info) throws Exception {
        HexFormat hex = HexFormat.of();
        // The key value and the concatenated protect-key halves are both hex, and XORing them
        // gives the raw key; the tests expect it to be 16 bytes.
        return CryptoUtil.xor(hex.parseHex(info.getKeyValue()), hex.parseHex(info.getProtectKeyA() + info.getProtectKeyB()));
    }

    /** The MAC as a merchant computes it with its raw key. */
    private static String merchantMac(Map<String, String> fields, byte[] rawKey) throws Exception {
        // Fields are sorted by key through a TreeMap and joined as key=value&, then k= and the raw
        // key in uppercase hex are appended. For {b=2, a=1} the text is "a=1&b=2&k=<KEY>", and its
        // MD5 is returned as lowercase hex.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<String, String>(fields).entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        text.append("k=").append(HexFormat.of().withUpperCase().formatHex(rawKey));
        return HexFormat.of().formatHex(CryptoUtil.md5(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, String> signedRequest(byte[] rawKey, Date time) throws Exception {
        Map<String, String> req = new HashMap<String, String>();
        req.put("merId", merchant);
        req.put("orderId", "O1");
        req.put("txnType", "01");
        req.put("txnSubType", "00");
        req.put("txnAmt", "100");
        // The timestamp is formatted in local time, because checkMac compares it against a time
        // window.
        req.put("timeStamp", new SimpleDateFormat("yyyyMMddHHmmss").format(time));
        // The MAC is computed before the mac entry is added, so the mac field itself is not part
        // of the signed text.
        req.put("mac", merchantMac(req, rawKey));
        return req;
    }

    @Test
    public void macKeyIsHandedOutUnderXorProtectKeyAndRenewed() throws Exception {
        ExchangeKeyInfo first = service.getMacKey("00", merchant);
        byte[] raw = rawKey(first);
        assertEquals(16, raw.length);
        // The key check value must be a suffix of the uppercase hex MD5 of the raw key.
        assertTrue(HexFormat.of().withUpperCase().formatHex(CryptoUtil.md5(raw)).endsWith(first.getKeyCheckValue()));

        ExchangeKeyInfo second = service.getMacKey("00", merchant);
        // A second fetch comes under a different mask, yet unmasks to the same raw key.
        assertNotEquals(first.getProtectKeyA() + first.getProtectKeyB(), second.getProtectKeyA() + second.getProtectKeyB());
        assertArrayEquals(raw, rawKey(second));

        // genMacKey replaces the key, and later getMacKey calls hand out the new one.
        byte[] renewed = rawKey(service.genMacKey("00", merchant));
        assertFalse(java.util.Arrays.equals(raw, renewed));
        assertArrayEquals(renewed, rawKey(service.getMacKey("00", merchant)));
    }

    @Test
    public void macKeyIsRefusedToUnknownAndInactiveMerchants() throws Exception {
        jdbc.update("insert into chnl_mchnt_info (channel_id, merchant_id, state) values ('01', ?, '1')", merchant);
        jdbc.update("insert into chnl_mchnt_info (channel_id, merchant_id, state) values ('02', ?, '0')", merchant);
        // An active row for channel 01 is accepted; channel 00 needs only the mchnt_info row.
        assertEquals(16, rawKey(service.getMacKey("01", merchant)).length);

        // An unknown merchant, an inactive channel row (02) and a channel with no row (03) are all
        // refused with 31Z0007.
        assertEquals("31Z0007", assertThrows(BizzException.class, () -> service.getMacKey("00", "unknown" + merchant)).getCode());
        assertEquals("31Z0007", assertThrows(BizzException.class, () -> service.getMacKey("02", merchant)).getCode());
        assertEquals("31Z0007", assertThrows(BizzException.class, () -> service.getMacKey("03", merchant)).getCode());
    }

    @Test
    public void checkMacAcceptsTheMerchantsMacAndLocksOutAfterThreeFailures() throws Exception {
        byte[] raw = rawKey(service.getMacKey("00", merchant));
        assertTrue(service.checkMac(signedRequest(raw, new Date())));

        Map<String, String> changed = signedRequest(raw, new Date());
        // Changing a field after signing breaks the MAC.
        changed.put("txnAmt", "1");
        assertFalse(service.checkMac(changed));
        assertFalse(service.checkMac(changed));
        assertFalse(service.checkMac(changed));

        Map<String, String> valid = signedRequest(raw, new Date());
        // After three failed checks, even a correctly signed request is refused with 31Z0007.
        assertEquals("31Z0007", assertThrows(BizzException.class, () -> service.checkMac(valid)).getCode());
    }

    @Test
    public void checkMacRefusesTimestampOutsideTheWindow() throws Exception {
        byte[] raw = rawKey(service.getMacKey("00", merchant));
        // The timestamp lies one minute past TimeErrorLow in the past.
        Map<String, String> late = signedRequest(raw, new Date(System.currentTimeMillis() - IcpaySecServiceImpl.TimeErrorLow - 60000));
        assertEquals("11Z0032", assertThrows(ChnlBizException.class, () -> service.checkMac(late)).getCode());
    }

    @Test
    public void genMacGivesWhatTheMerchantComputes() throws Exception {
        byte[] raw = rawKey(service.getMacKey("00", merchant));
        Map<String, String> response = new HashMap<String, String>();
        response.put("merId", merchant);
        response.put("respCode", "00");
        // The expected MAC below is computed without the mac entry, so it matches only if genMac
        // leaves the stale value out.
        response.put("mac", "old");
        String mac = service.genMac(response);
        response.remove("mac");
        assertEquals(merchantMac(response, raw), mac);
    }

    @Test
    public void systemEncryptionRoundTripsAndChangesWithANewKey() {
        String cipher = service.encrypt("sys.enk", merchant, "card 6222 0000", true);
        assertTrue(cipher.startsWith(IcpaySecService.SYS_ENC_PREFIX));
        assertEquals("card 6222 0000", service.decrypt("sys.enk", merchant, cipher, false));
        // Text that already has the prefix comes back unchanged, empty text stays empty, and
        // decrypt returns unprefixed text as it is.
        assertEquals(cipher, service.encrypt("sys.enk", merchant, cipher, false));
        assertEquals("", service.encrypt("sys.enk", merchant, "", false));
        assertEquals("plain", service.decrypt("sys.enk", merchant, "plain", false));

        service.genSysEncKey("sys.enk", merchant);
        String again;
        // After a new key the old ciphertext may fail to decrypt or may decrypt to other text; the
        // test accepts either, as long as the plaintext is not recovered.
        try {
            again = service.decrypt("sys.enk", merchant, cipher, false);
        } catch (BizzException e) {
            again = null;
        }
        assertNotEquals("card 6222 0000", again);
    }

    @Test
    public void systemEncryptionWithoutKeyIsRefusedUnlessGenerated() {
        String none = "none" + merchant;
        // With no stored key and the last flag false, both encrypt and decrypt fail with 11Z0031.
        assertEquals("11Z0031", assertThrows(BizzException.class, () -> service.encrypt("sys.enk", none, "x", false)).getCode());
        assertEquals("11Z0031", assertThrows(BizzException.class,
                () -> service.decrypt("sys.enk", none, IcpaySecService.SYS_ENC_PREFIX + "AAAAAAAAAAA=", false)).getCode());
    }

    @Test
    public void generatedKeyIsStoredUnderTheRequestedSubId() {
        HsmKeys key = service.queryKeyOrGen("sys.enk", merchant, "01", true, true);
        assertEquals("01", key.getKeysubid());
        // The second call returns the same key value, so the stored key is reused rather than
        // generated again.
        assertEquals(key.getKeyvalue(), service.queryKeyOrGen("sys.enk", merchant, "01", true, true).getKeyvalue());
    }

    @Test
    public void signatureVerifiesOnlyForItsData() {
        String sign = service.sign("sys.enk", merchant, "order O1 100", true);
        assertTrue(service.verifySign("sys.enk", merchant, sign, "order O1 100", false));
        // Changing a single character of the data makes verification fail.
        assertFalse(service.verifySign("sys.enk", merchant, sign, "order O1 101", false));
    }
}
