/*
 * Extends the command-based key service with MAC generation and checking, each by key id and tuned
 * through a string parameter map.
 */
package com.evvibex.hsm;

import java.util.Map;

/**
 * 内部使用的密码服务接口；
 *
 * @see SecureMachineService 密钥服务标准接口
 */
public interface IcpaySecureMachineService extends SecureMachineService {

	String genMac(String keyId, Map<String, String> params);

	String genMac(String keyId, String data, String algorithm, Map<String, String> params);

	boolean checkMac(String keyId, String data, String mac, Map<String, String> params);

}
