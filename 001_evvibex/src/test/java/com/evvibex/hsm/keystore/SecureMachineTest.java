/*
 * Drives secure machines end to end: a file-backed machine across a restart and across a failed
 * save, a machine over an in-memory store compared with direct CryptoUtil results, and the
 * database master-key machine with its default and named keys.
 */
package com.evvibex.hsm.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvibex.hsm.SecureMachineException;
import com.evvibex.hsm.utils.CryptoUtil;
import com.evvibex.payment.service.IcpayDbmKeyHSM;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureMachineTest {
    private static final String PASSWORD = "test-password";
    /**
     * Sixteen ASCII bytes make two 8-byte blocks, so the data suits ciphers without padding.
     */
    private static final byte[] BLOCK = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final String CBC = "DESede/CBC/PKCS5Padding";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileSecureMachineDecryptsAfterRestart() throws Exception {
        FileSecureMachine machine = new FileSecureMachine(new File(folder.getRoot(), "hsm.ks").getPath(), false);
        machine.startup(PASSWORD);
        String keyId = machine.genKey(24, "file", "k1");
        byte[] cipher = machine.encrypt(keyId, BLOCK);
        // Checks that the ciphertext differs from the plain block before it checks the round trip.
        assertFalse(Arrays.equals(BLOCK, cipher));
        assertArrayEquals(BLOCK, machine.decrypt(keyId, cipher));
        machine.shutdown();

        // The same instance restarts with the same password and reads the key back from its file.
        machine.startup(PASSWORD);
        assertArrayEquals(BLOCK, machine.decrypt(keyId, cipher));
        machine.shutdown();
    }

    @Test
    public void failedSaveOnShutdownIsReportedAndTheMachineStops() throws Exception {
        // The parent directory does not exist, so startup and genKey work in memory but the save
        // on shutdown fails.
        FileSecureMachine machine = new FileSecureMachine(new File(folder.getRoot(), "no-such-dir/hsm.ks").getPath(), false);
        machine.startup(PASSWORD);
        String keyId = machine.genKey(24, "file", "k1");
        assertThrows(UncheckedIOException.class, machine::shutdown);
        SecureMachineException stopped = assertThrows(SecureMachineException.class, () -> machine.encrypt(keyId, BLOCK));
        // Even after the failed save the machine has dropped its store, so later calls report
        // KeyStore is null.
        assertEquals("KeyStore is null", stopped.getMessage());
    }

    @Test
    public void keyStoreMachineEncryptsWithStoredKeysUntilRemovedOrShutDown() throws Exception {
        KeyStoreMachine machine = new KeyStoreMachine(new MemoryKeyStore());
        machine.startup(PASSWORD);
        byte[] key = CryptoUtil.getRandomBytes(24);
        String keyId = machine.importKey(key, "mem", "k1");
        // The two-argument encrypt gives the same result as CryptoUtil.encryptDesEde with the
        // stored key.
        assertArrayEquals(CryptoUtil.encryptDesEde(key, BLOCK), machine.encrypt(keyId, BLOCK));

        byte[] iv = CryptoUtil.getRandomBytes(8);
        // Eighteen bytes, not a multiple of 8, which the CBC form with PKCS5Padding accepts.
        byte[] data = "any length of data".getBytes(StandardCharsets.US_ASCII);
        byte[] cipher = machine.encrypt(keyId, data, "DESede", CBC, iv);
        assertArrayEquals(CryptoUtil.encrypt(key, data, "DESede", CBC, iv), cipher);
        assertArrayEquals(data, machine.decrypt(keyId, cipher, "DESede", CBC, iv));

        assertTrue(machine.removeKey(keyId));
        // Once the key is removed, its id no longer encrypts.
        assertThrows(SecureMachineException.class, () -> machine.encrypt(keyId, BLOCK));
        machine.shutdown();
        SecureMachineException stopped = assertThrows(SecureMachineException.class, () -> machine.genKey(24, "mem", "k2"));
        assertEquals("KeyStore is null", stopped.getMessage());
    }

    @Test
    public void databaseMasterKeyMachineRoundTrips() throws Exception {
        IcpayDbmKeyHSM hsm = IcpayDbmKeyHSM.instance();
        byte[] cipher = hsm.encrypt(BLOCK);
        // Encrypt without an id equals encrypt under db#k00, so db#k00 is the default.
        assertArrayEquals(hsm.encrypt("db#k00", BLOCK), cipher);
        assertArrayEquals(BLOCK, hsm.decrypt(cipher));
        assertArrayEquals(BLOCK, hsm.decrypt("db#k01", hsm.encrypt("db#k01", BLOCK)));
    }
}
