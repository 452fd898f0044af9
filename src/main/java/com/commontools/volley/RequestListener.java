/*
 * RequestManager.post passes Volley's string response or its error to these methods.
 */
package com.commontools.volley;

import com.android.volley.VolleyError;

/**
 * 网络请求回调
 */
public interface RequestListener {
	void requestSuccess(String result);

	void requestError(VolleyError error);
}
