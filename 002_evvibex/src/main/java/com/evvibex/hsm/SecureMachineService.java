package com.evvibex.hsm;

import java.util.Map;

/**
 * 密钥服务接口；
 *
 */
public interface SecureMachineService {

	/**
	 * 执行密码指令；
	 *
	 * @param cmdCode 指令编码；
	 * @param workKeyId 工作密钥标识；
	 * @param params 输入参数；
	 * @param outParams 输出参数；
	 */
	Map<String, String> procCmd(String cmdCode, String workKeyId,
								Map<String, String> params, Map<String, String> outParams);

	/**
	 * Returns only a flag; what cmd accepts is left to the implementation.
	 */
	boolean test(String cmd);

}
