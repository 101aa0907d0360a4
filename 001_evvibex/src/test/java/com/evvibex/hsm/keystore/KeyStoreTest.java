/*
 * Exercises the memory, file and classpath keystores: open with a password, import or generate
 * keys under a category and name, read them back plain or wrapped, remove them, and check whether
 * they persist across close and reopen.
 */
package com.evvibex.hsm.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvibex.hsm.SecureMachineException;
import com.evvibex.hsm.utils.CryptoUtil;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreTest {
    private static final String PASSWORD = "test-password";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void memoryKeyStoreGivesKeysBackPlainAndWrapped() throws Exception {
        MemoryKeyStore store = new MemoryKeyStore();
        store.open(PASSWORD);
        byte[] key = CryptoUtil.getRandomBytes(24);
        // The id joins category and name with #, so mem and k1 give mem#k1.
        String keyId = store.importKey(key, "mem", "k1");
        assertEquals("mem#k1", keyId);
        assertArrayEquals(key, store.getKey(keyId));
        byte[] wrappingKey = CryptoUtil.getRandomBytes(24);
        // The two-argument getKey returns the key encrypted under the given triple DES key, which
        // decryptDesEde reverses.
        assertArrayEquals(key, CryptoUtil.decryptDesEde(wrappingKey, store.getKey(keyId, wrappingKey)));

        // A null name still yields an id in the mem category, here holding a 16-byte key.
        String generated = store.genKey(16, "mem", null);
        assertTrue(generated.startsWith("mem#"));
        assertEquals(16, store.getKey(generated).length);

        assertTrue(store.hasKey(keyId));
        assertTrue(store.removeKey(keyId));
        assertFalse(store.hasKey(keyId));
        // A second removal of the same id reports false.
        assertFalse(store.removeKey(keyId));
    }

    @Test
    public void callsBeforeOpenAndUnknownKeysFail() throws Exception {
        MemoryKeyStore store = new MemoryKeyStore();
        // Before open, any call fails with the message Invalid password.
        SecureMachineException closed = assertThrows(SecureMachineException.class, () -> store.genKey(24, "mem", "k1"));
        assertEquals("Invalid password.", closed.getMessage());
        store.open(PASSWORD);
        SecureMachineException unknown = assertThrows(SecureMachineException.class, () -> store.getKey("mem#none"));
        // An unknown id fails with that id in the message.
        assertTrue(unknown.getMessage().contains("mem#none"));
    }

    @Test
    public void fileKeyStoreKeepsKeysAcrossCloseAndReopen() throws Exception {
        String file = new File(folder.getRoot(), "keys.ks").getPath();
        FileKeyStore store = new FileKeyStore(file, false);
        store.open(PASSWORD);
        String keyId = store.genKey(24, "file", "k1");
        byte[] key = store.getKey(keyId);
        // Closing writes the keys out, and the reopened store depends on that.
        store.close();

        // Reopened with true, the mode in which open refuses a missing file, the store still reads
        // the key that close saved.
        FileKeyStore reopened = new FileKeyStore(file, true);
        reopened.open(PASSWORD);
        assertArrayEquals(key, reopened.getKey(keyId));
    }

    @Test
    public void readOnlyFileKeyStoreRefusesMissingFile() {
        FileKeyStore store = new FileKeyStore(new File(folder.getRoot(), "missing.ks").getPath(), true);
        assertThrows(IOException.class, () -> store.open(PASSWORD));
    }

    @Test
    public void resourceKeyStoreReadsClasspathAndNeverWritesBack() throws Exception {
        // Resolves the test classpath root, so a file written there can be found by
        // ResourceKeyStore under its bare name.
        File classpathRoot = new File(KeyStoreTest.class.getClassLoader().getResource("").toURI());
        FileKeyStore file = new FileKeyStore(new File(classpathRoot, "resource-test.ks").getPath(), false);
        file.open(PASSWORD);
        String keyId = file.genKey(24, "res", "k1");
        byte[] key = file.getKey(keyId);
        file.close();

        ResourceKeyStore store = new ResourceKeyStore("resource-test.ks");
        store.open(PASSWORD);
        assertArrayEquals(key, store.getKey(keyId));
        // Removal works in memory, but after close and open the key is back because the resource
        // is never rewritten.
        assertTrue(store.removeKey(keyId));
        store.close();
        store.open(PASSWORD);
        assertTrue(store.hasKey(keyId));
    }
}
