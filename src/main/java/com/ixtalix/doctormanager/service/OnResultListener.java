/*
 * UserService reports each request's outcome through one of these two methods.
 */
package com.ixtalix.doctormanager.service;

/**
 * 请求结果回调
 */
public interface OnResultListener {
	/** @param result null 或 MUser */
	void onSuccess(Object result);

	void onError(String message);
}
