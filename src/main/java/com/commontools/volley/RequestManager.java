/*
 * Holds one app-wide Volley queue and sends form POSTs through it, passing the body or the error
 * to a RequestListener. init must run before post, or queue is null. Volley delivers both
 * callbacks on the main thread.
 */
package com.commontools.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * 全局唯一的 Volley 请求队列
 */
public class RequestManager {
	private static RequestQueue queue;

	public static void init(Context context) {
		queue = Volley.newRequestQueue(context);
	}

	public static void post(String url, Object tag, final RequestParams params,
			final RequestListener listener) {
		StringRequest request = new StringRequest(Request.Method.POST, hostUrl(url),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						listener.requestSuccess(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.requestError(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley reads this when it builds the request body, so params must not be null.
				return params.params;
			}
		};
		request.setTag(tag);
		queue.add(request);
	}

	// 设置了系统属性 api.host（如 http://127.0.0.1:8080）时，改发到该地址，路径不变
	private static String hostUrl(String url) {
		String host = System.getProperty("api.host");
		return host == null ? url : host + url.replaceFirst("^[^:]+://[^/]+", "");
	}
}
