/*
 * Tests the channel key service against the database from security-context.xml. Each test seeds a
 * TMK in sys_param and a keyless chnl_virtual_term_info row, then signs in with work keys made
 * under that TMK. It then checks the stored keys, MAC generation and verification, and
 * re-encryption of terminal data. Failures come out as SecurityException wrapping a coded
 * ChannelException or BizzException.
 */
package com.evvibex.payment.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import co.icpay.pboc.crypto.CryptoUtils;

import com.evvibex.hsm.utils.CryptoUtil;
import com.evvibex.payment.common.exception.BizzException;
import com.evvibex.payment.service.channel.ChannelException;
import com.evvibex.payment.service.dao.OnlDao;
import com.evvibex.payment.service.spring.BeanUtil;

import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class CommonSecureSvcImplTest {
    private static final JdbcTemplate jdbc = (JdbcTemplate) BeanUtil.getBean("jdbcTemplate");
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final CommonSecureSvcImpl svc = new CommonSecureSvcImpl();
    /**
     * JUnit builds a new instance for each test, so each test gets its own merchant id and its own
     * rows.
     */
    private final String chnlMchntId = "CM" + System.nanoTime();
    private final byte[] tmk = CryptoUtil.getRandomBytes(16);
    private final byte[] macKey = CryptoUtil.getRandomBytes(16);
    private final byte[] dataKey = CryptoUtil.getRandomBytes(16);
    /**
     * tmkId names the sys_param key that addChannel fills.
     */
    private final JSONObject request = new JSONObject().put("tmkId", "TMK." + chnlMchntId).put("channel_id", "01")
            .put("chnlMchntId", chnlMchntId).put("chnlTermId", "T001").put("operId", "op1");

    @Before
    public void addChannel() throws Exception {
        // The TMK is stored as upper-case hex of its encryption under the database master key.
        jdbc.update("insert into sys_param (param_key, param_value) values (?, ?)",
                "TMK." + chnlMchntId, HEX.formatHex(IcpayDbmKeyHSM.instance().encrypt(tmk)));
        // The row starts without keys, so setupWorkKey has to update it.
        jdbc.update("insert into chnl_virtual_term_info (channel_id, chnl_mchnt_id) values ('01', ?)", chnlMchntId);
    }

    /** Each work key under the TMK, followed by its check value: the key encrypting eight zero bytes. */
    private String signInData() throws Exception {
        // For each key: 32 hex characters of the 16-byte key under the TMK, then 16 of its check
        // value, giving 96 characters in all.
        return HEX.formatHex(CryptoUtils.desEncrypt(macKey, tmk)) + HEX.formatHex(CryptoUtils.desEncrypt(new byte[8], macKey))
                + HEX.formatHex(CryptoUtils.desEncrypt(dataKey, tmk)) + HEX.formatHex(CryptoUtils.desEncrypt(new byte[8], dataKey));
    }

    private String[] storedKeys() {
        return ((OnlDao) BeanUtil.getBean("onlDao")).queryChnlVirtualTermInfo("01", chnlMchntId);
    }

    @Test
    public void setupWorkKeyStoresTheChannelKeys() throws Exception {
        svc.setupWorkKey(request.toString(), signInData());
        String[] keys = storedKeys();
        assertEquals("T001", keys[0]);
        assertEquals(HEX.formatHex(CryptoUtils.desEncrypt(macKey, tmk)), keys[1]);
        assertEquals(HEX.formatHex(CryptoUtils.desEncrypt(dataKey, tmk)), keys[2]);
    }

    @Test
    public void setupWorkKeyRefusesAWrongCheckValue() throws Exception {
        String data = signInData();
        // Index 32 is the first character of the MAC key's check value; it becomes 0, or 1 if it
        // was already 0.
        String wrong = data.substring(0, 32) + (data.charAt(32) == '0' ? '1' : '0') + data.substring(33);
        assertThrows(SecurityException.class, () -> svc.setupWorkKey(request.toString(), wrong));
        // Both keys stay null, so a failed check writes nothing.
        assertNull(storedKeys()[1]);
        assertNull(storedKeys()[2]);
    }

    @Test
    public void macNeedsSignInThenUsesTheChannelMacKey() throws Exception {
        byte[] data = CryptoUtil.getRandomBytes(16);
        SecurityException before = assertThrows(SecurityException.class, () -> svc.genMac(request.toString(), HEX.formatHex(data)));
        // Before sign-in, genMac fails with a ChannelException cause carrying code 32Z0030.
        assertEquals("32Z0030", ((ChannelException) before.getCause()).getCode());
        SecurityException verifyBefore = assertThrows(SecurityException.class, () -> svc.verifyMac(request.toString(), HEX.formatHex(data), "00"));
        // verifyMac wraps the ChannelException one level deeper.
        assertTrue(verifyBefore.getCause().getCause() instanceof ChannelException);

        // The binary sign-in takes the same 48 bytes that the hex form spells out.
        svc.setupWorkKeyBin(request.toString(), HEX.parseHex(signInData()));
        // The expected MAC is the plain ECB encryption of the 16 data bytes under the MAC key.
        byte[] mac = CryptoUtils.desEncrypt(data, macKey);
        assertEquals(HEX.formatHex(mac), svc.genMac(request.toString(), HEX.formatHex(data)));
        assertArrayEquals(mac, svc.genMacBin(request.toString(), data));
        assertTrue(svc.verifyMac(request.toString(), HEX.formatHex(data), HEX.formatHex(mac)));
        // Flipping one bit makes verification fail.
        mac[0] ^= 1;
        assertFalse(svc.verifyMacBin(request.toString(), data, mac));
    }

    @Test
    public void convertEncryptMovesTerminalDataToTheChannelDataKey() throws Exception {
        byte[] terminalTmk = CryptoUtil.getRandomBytes(16);
        byte[] terminalDataKey = CryptoUtil.getRandomBytes(16);
        // The terminal row reuses the merchant id as its serial; its TMK is stored under the
        // database master key and its data key under that TMK.
        jdbc.update("insert into term_key_info (term_sn, tmk, data_key) values (?, ?, ?)", chnlMchntId,
                HEX.formatHex(IcpayDbmKeyHSM.instance().encrypt(terminalTmk)),
                HEX.formatHex(CryptoUtils.desEncrypt(terminalDataKey, terminalTmk)));
        svc.setupWorkKey(request.toString(), signInData());
        // termSn is added after sign-in and names the terminal whose data key decrypts the input.
        request.put("termSn", chnlMchntId);

        byte[] plain = CryptoUtil.getRandomBytes(16);
        String converted = svc.convertEncrypt(request.toString(), HEX.formatHex(CryptoUtils.desEncrypt(plain, terminalDataKey)));
        // The output is the same plain bytes encrypted under the channel data key.
        assertEquals(HEX.formatHex(CryptoUtils.desEncrypt(plain, dataKey)), converted);
    }

    @Test
    public void convertEncryptRefusesTerminalWithoutWorkKeys() throws Exception {
        // This terminal row has a TMK but no data_key.
        jdbc.update("insert into term_key_info (term_sn, tmk) values (?, ?)", chnlMchntId,
                HEX.formatHex(IcpayDbmKeyHSM.instance().encrypt(CryptoUtil.getRandomBytes(16))));
        svc.setupWorkKey(request.toString(), signInData());
        request.put("termSn", chnlMchntId);
        SecurityException refused = assertThrows(SecurityException.class, () -> svc.convertEncrypt(request.toString(), "0000000000000000"));
        // The refusal carries code 11Z0031 on its BizzException cause.
        assertEquals("11Z0031", ((BizzException) refused.getCause()).getCode());
    }
}
