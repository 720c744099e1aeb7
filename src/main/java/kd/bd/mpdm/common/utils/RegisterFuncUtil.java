/*
 * Registers the formula functions with the engine only once.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.formula.platform.engine.FormulaEngine;

/**
 * 向公式引擎注册自定义函数（只注册一次）
 */
public class RegisterFuncUtil {

	private static volatile boolean registered;

	public static void registerFunc(MPDMCustFormulaFuntions funcs) {
		// Because registered is volatile, this unlocked check sees a registration made by another
		// thread, and the lock is only taken before the first success.
		if (registered) {
			return;
		}
		synchronized (RegisterFuncUtil.class) {
			// Checking again inside the lock means two racing threads register only once; later
			// calls, even with other funcs objects, change nothing.
			if (!registered) {
				FormulaEngine.registerFunctions(funcs);
				registered = true;
			}
		}
	}
}
