/*
 * A deprecated implementation of SecService in which every method is empty. checkMac does nothing,
 * methods returning objects or byte arrays return null, and methods returning boolean return
 * false.
 */
package com.evvibex.payment.service;

import java.util.Map;

@Deprecated
public class SecServiceImpl implements SecService{

    /**
     * Returns normally for any request, including null, because the body is empty.
     */
    @Override
    public void checkMac(Map<String, String> req) {
    }

    @Override
    public String genMac(Map<String, String> userDefault) {
        return null;
    }

    @Override
    public Map<String, String> signIn(Map<String, String> req) {
        return null;
    }

    @Override
    public byte[] convertPinForTVPay(String pan, byte[] pinBlock, String termId) {
        return null;
    }

    @Override
    public byte[] genMacForTVPay(byte[] data, String termId) {
        return null;
    }

    @Override
    public boolean checkMacForTVPay(byte[] data, String termId) {
        return false;
    }

    /**
     * Both check-value methods report false for every input.
     */
    @Override
    public boolean checkMakCvForTVPay(byte[] makKey, byte[] checkValue) {
        return false;
    }

    @Override
    public boolean checkPikCvForTVPay(byte[] pikKey, byte[] checkValue) {
        return false;
    }

    @Override
    public boolean setWorkKeysForUMS(String workKeys) {
        return false;
    }

    @Override
    public byte[] convertPinForUMS(String pan, byte[] pinBlock, String termId) {
        return null;
    }

    @Override
    public byte[] genMacForUMS(byte[] data) {
        return null;
    }

    @Override
    public boolean checkMacForUMS(byte[] data) {
        return false;
    }

}
