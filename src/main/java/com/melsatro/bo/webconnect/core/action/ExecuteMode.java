/*
 * Records which entry point started a run; it is stored under CONTEXT_EXECUTE_MODE.
 */
package com.melsatro.bo.webconnect.core.action;

/**
 * 执行模式，execute为SYNC模式，executeAsync为ASYNC模式
 * 
 */
public enum ExecuteMode {

	SYNC, ASYNC
}
