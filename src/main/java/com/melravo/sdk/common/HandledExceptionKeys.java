package com.melravo.sdk.common;

/**
 * Keys under which handled exceptions are reported by DiagnosticsLog.
 */
public enum HandledExceptionKeys {
	UNEXPECTED_EXCEPTION,
	REPORTED_EXCEPTION,
	ILLEGAL_STATE,
	FAILED_PARSING_MI,
	FAILED_LOADING_ADD,
	FAILED_SHOWING_ADD,
	IVAS_ILLEGAL_STATE
}
