/*
 * Checks a response for an explicit isLogin false; a missing key counts as logged in.
 */
package com.ixtalix.doctormanager.service;

import org.json.JSONObject;

/**
 * 登录失效处理：账号在别处登录后，服务器对旧token返回 "isLogin": false
 */
public class LoginUnuseHandle {

	public static boolean isLoginUser(JSONObject result, OnResultListener listener) {
		if (result.optBoolean("isLogin", true)) {
			return true;
		}
		// Clears the session before reporting, so a caller that returns on false leaves Consts
		// empty.
		UserService.clearUserInfo();
		listener.onError("登录已失效，请重新登录");
		return false;
	}
}
