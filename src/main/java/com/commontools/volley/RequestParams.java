/*
 * Collects POST form fields in a HashMap that RequestManager reads directly; a repeated key keeps
 * the last value.
 */
package com.commontools.volley;

import java.util.HashMap;
import java.util.Map;

/**
 * POST 表单参数
 */
public class RequestParams {
	final Map<String, String> params = new HashMap<String, String>();

	// 值为null的参数不发送
	public void put(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
	}
}
