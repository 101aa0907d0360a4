/*
 * Wraps a keystore resource holding the database master key and exposes it as a lazily created
 * singleton. encrypt and decrypt always use the fixed alias, and callers in this package use
 * decrypt to unwrap stored master keys.
 */
package com.evvibex.payment.service;

import com.evvibex.hsm.SecureMachineException;
import com.evvibex.hsm.keystore.ResourceSecureMachine;

import java.security.GeneralSecurityException;

public class IcpayDbmKeyHSM extends ResourceSecureMachine {
    
     // 数据库主密钥
     private static final String keyAlias = "db#k00";
     
     private static IcpayDbmKeyHSM sharedInstance = null;
     /**
      * Synchronized so that concurrent first calls start the keystore once; after a startup
      * failure the next call tries again from scratch.
      */
     public static synchronized IcpayDbmKeyHSM instance() throws GeneralSecurityException {
          if (sharedInstance == null) {
               sharedInstance = new IcpayDbmKeyHSM();
               
               // 初始化密钥库
               String secureDecryptKey = "KEYSTORE_PASSWORD_PLACEHOLDER";
               try { 
                    sharedInstance.startup(secureDecryptKey); 
               } catch (Exception saex) {
                    saex.printStackTrace();
                    // 启动失败时不保留未初始化的实例
                    sharedInstance = null;
                    throw new GeneralSecurityException(saex.getMessage(), saex);
               }
          }
          return sharedInstance;
     }
     
     private IcpayDbmKeyHSM() {
          super("icpay-db-mk.ks");
     }
     
     public byte[] encrypt(byte[] data) throws SecureMachineException {
          return super.encrypt(keyAlias, data);
     }
     
     public byte[] decrypt(byte[] buf) throws SecureMachineException {
          // Delegates to the inherited two-argument decrypt with the fixed alias.
          return decrypt(keyAlias, buf);
     }
}
