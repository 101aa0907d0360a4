/*
 * Runs a keystore-backed secure machine through key generation, encryption, decryption, shutdown
 * and restart, then does one round trip through the system data encryption service.
 */
package com.evvibex.example;

import com.evvibex.hsm.keystore.FileSecureMachine;
import com.evvibex.payment.common.utils.Converter;
import com.evvibex.payment.service.IcpaySecService;
import com.evvibex.payment.service.IcpaySecServiceImpl;

/**
 * Example of the library as a caller uses it: a file-backed secure machine, then system data
 * encryption with a key that the library makes on first use.
 */
public class SecurityExample {
    public static void main(String[] args) throws Exception {
        String password = "example-password";
        FileSecureMachine machine = new FileSecureMachine("example.ks", false);
        machine.startup(password);
        // Makes a 24-byte key under category example and name k1; every later call names the
        // returned id.
        String keyId = machine.genKey(24, "example", "k1");
        // Sixteen ASCII characters, so the data fills two whole 8-byte blocks.
        byte[] block = "16-byte block!!!".getBytes(IcpaySecService.CHARSET);
        byte[] cipher = machine.encrypt(keyId, block);
        System.out.println("key id:          " + keyId);
        System.out.println("encrypted:       " + Converter.binToHexString(cipher, true));
        System.out.println("decrypted:       " + new String(machine.decrypt(keyId, cipher), IcpaySecService.CHARSET));
        machine.shutdown();

        // Starting again with the same password reloads the keystore file, so ciphertext made
        // before the shutdown still decrypts under the same key id.
        machine.startup(password);
        System.out.println("after restart:   " + new String(machine.decrypt(keyId, cipher), IcpaySecService.CHARSET));
        machine.shutdown();

        IcpaySecService service = new IcpaySecServiceImpl();
        String secret = service.encrypt(IcpaySecService.CAT_SYS_ENK, "example", "card 6222 0000 1234 5678", true);
        System.out.println("system encrypt:  " + secret);
        // Decrypt takes the same category, name and flag as encrypt, so the text round-trips.
        System.out.println("system decrypt:  " + service.decrypt(IcpaySecService.CAT_SYS_ENK, "example", secret, true));
    }
}
