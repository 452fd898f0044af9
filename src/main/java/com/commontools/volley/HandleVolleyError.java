/*
 * Maps a Volley error to a message for the user by checking its subclass in order, falling back to
 * a generic message.
 */
package com.commontools.volley;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * 将网络错误转为给用户看的提示
 */
public class HandleVolleyError {

	public static String handlerError(VolleyError error) {
		if (error instanceof TimeoutError) {
			return "网络请求超时，请稍后重试";
		}
		if (error instanceof NoConnectionError) {
			return "网络连接失败，请检查网络";
		}
		// A ServerError that has no response falls through to the generic message.
		if (error instanceof ServerError && error.networkResponse != null) {
			return "服务器错误（" + error.networkResponse.statusCode + "）";
		}
		return "网络请求失败";
	}
}
