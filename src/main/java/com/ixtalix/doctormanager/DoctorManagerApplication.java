/*
 * Sets up preferences and the request queue when the process starts, then restores any saved login
 * into Consts.
 */
package com.ixtalix.doctormanager;

import android.app.Application;

import com.commontools.utils.PreferenceUtils;
import com.commontools.volley.RequestManager;
import com.ixtalix.doctormanager.service.UserService;

/**
 * 应用入口：初始化配置文件与网络请求，并恢复已保存的登录信息
 */
public class DoctorManagerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PreferenceUtils.init(this);
		RequestManager.init(this);
		// Runs after both init calls; its boolean result is ignored.
		UserService.replace();
	}
}
