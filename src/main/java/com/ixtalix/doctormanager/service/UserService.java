/*
 * Wraps the user-related server calls: each request method builds a RequestParams form, posts it
 * through RequestManager, and parses the JSON reply, whose boolean "success" selects either the
 * "result" payload or an error message for the stored OnResultListener. Session data lives in
 * static fields of Consts, which login, registration and authentication fill in. insert writes
 * userId, token and realName to the "user_info" preferences, replace reads them back, and
 * clearUserInfo wipes them. Most later requests read Consts.userId and Consts.token, so a session
 * must be loaded or established first, and setResultListener must be called before a reply
 * arrives.
 */
package com.ixtalix.doctormanager.service;

import com.android.volley.VolleyError;
import com.commontools.utils.PreferenceUtils;
import com.commontools.volley.HandleVolleyError;
import com.commontools.volley.RequestListener;
import com.commontools.volley.RequestManager;
import com.commontools.volley.RequestParams;
import com.ixtalix.doctormanager.common.Consts;
import com.ixtalix.doctormanager.model.MUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * <b>用户相关的service.</b>
 * </p>
 * <ul>
 * <li>用户登录</li>
 * <li>用户注册</li>
 * <li>个人信息相关</li>
 * </ul>
 * 
 */
public class UserService {
	/**
	 * Read by the request callbacks only when a reply arrives, so each response goes to whatever
	 * listener is set at that moment; getSecurityCode is the one method that checks it for null,
	 * and the second submitPersonalInfo overload ignores it.
	 */
	private OnResultListener listener;

	/**
	 * Replacing the listener while a request is pending redirects that request's result too,
	 * because the callbacks look up the field rather than capturing it.
	 */
	public void setResultListener(OnResultListener listener){
		this.listener = listener; 
	}

	/**
	 * 发送用户登录的请求
	 * 
	 * @param phone
	 * @param password
	 */
		public void userLogin(final String phone, String password) {
			String url = "https://api.example/healthy/user/user_loginByDoctor.action";
			RequestParams params = new RequestParams();
			params.put("username", phone);
			params.put("password", password);
			// The reply is handled later in this callback, so userLogin returns before Consts
			// changes; the outcome reaches callers only through the listener.
			RequestManager.post(url, "Login", params, new RequestListener() {
				@Override
				public void requestSuccess(String result) {
					// Any exception in this block, such as a non-JSON body or a missing "success",
					// "result", "token", "userId" or "name" key, is reported as the same fixed
					// parse-error message.
					try {
						JSONObject jo = new JSONObject(result);
						boolean success = jo.getBoolean("success");
						if (success) {
							JSONObject jobj = jo.getJSONObject("result");
							// Token, userId and name come from the nested result object, while the
							// phone is the captured final argument, since the reply is not read
							// for it.
							Consts.token = jobj.getString("token");
							Consts.userId = jobj.getString("userId");
							Consts.realName = jobj.getString("name");
							Consts.phone = phone;
							// insert copies the static Consts fields rather than the reply, so it
							// must come after these assignments; it persists only userId, token
							// and realName, and the phone stays in memory.
							insert();
							listener.onSuccess(null);
						} else {
							// On failure the "result" key holds a message string rather than an
							// object.
							listener.onError(jo.getString("result"));
						}
					} catch (Exception e) {
						listener.onError("解析出错");
					}
				}

				@Override
				public void requestError(VolleyError error) {
					// HandleVolleyError turns transport failures into a message, which then takes
					// the same onError path as server-side failures.
					listener.onError(HandleVolleyError.handlerError(error));
				}
			});
		}
	
	/**
	 * 注册接口
	 * 
	 * @param userId
	 * @param password
	 * @param confirmPassword
	 * @param securityCode
	 */
	public void userRegister(final String userId, String password,
			String confirmPassword, String securityCode) {
		String url = "https://api.example/healthy/user/user_addUser.action";
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("password", password);
		params.put("confirmPassword", confirmPassword);
		params.put("verificationCode", securityCode);
		RequestManager.post(url, "RegisterPassword", params, new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if(success) {
						//解析成功
						JSONObject jobj = jo.getJSONObject("result");
						// Unlike login, userId is the argument and the phone comes from the
						// reply's "mobile" field; realName is not assigned, so insert stores
						// whatever value Consts already held.
						Consts.userId = userId;
						Consts.token = jobj.getString("token");
						Consts.phone = jobj.getString("mobile");
						// Registration sets the flag to 0 and authentication sets it to 1; insert
						// does not write it, so the flag lives only in memory.
						Consts.authenticationFlag = 0;
						insert();
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					listener.onError("服务器错误");
				}
			}

			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
	}

	// 将用户信息放到配置文件中
	public static void insert() {
		PreferenceUtils shared = PreferenceUtils.getInstance("user_info");
		shared.setPrefString("userId", Consts.userId);
		shared.setPrefString("token", Consts.token);
		shared.setPrefString("realName", Consts.realName);
	}

	// 从配置文件读取用户信息，返回是否已登录
	public static boolean replace() {
		PreferenceUtils shared = PreferenceUtils.getInstance("user_info");
		// Each read defaults to null, so a store with nothing saved leaves all three fields null.
		Consts.userId = shared.getPrefString("userId", null);
		Consts.token = shared.getPrefString("token", null);
		Consts.realName = shared.getPrefString("realName", null);
		// realName is not required: a stored userId and token alone count as logged in, so after a
		// registration that never set realName this still returns true.
		if (Consts.userId != null && Consts.token != null) {
			return true;
		}
		return false;
	}

	/**
	 * 清除用户数据
	 */
	public static void clearUserInfo() {
		PreferenceUtils shared = PreferenceUtils.getInstance("user_info");
		shared.clearPreference();
		// Reloading after the clear resets the Consts fields from the emptied store, so the
		// in-memory session matches it and the old token is not kept.
		replace();
	}

	/**
	 * 获得验证码的接口
	 * 
	 * @param phone
	 * @param codeType
	 */
	public void getSecurityCode(final String phone, int codeType) {
		String url = "https://api.example/healthy/user/user_getPhoneCode.action";
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		// codeType is sent as its decimal string, so 1 becomes "1".
		params.put("type", String.valueOf(codeType));
		// Before registration Consts.userId may still be null; it is put into the form as it is.
		params.put("userId", Consts.userId);
		params.put("roleType", "2");
		RequestManager.post(url, "RegisterSecurityCode", params, new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if (success) {
						JSONObject jobj = jo.getJSONObject("result");
						// Apart from getUserInfoById, this is the only request that hands a parsed
						// MUser to onSuccess.
						MUser user = new MUser(jobj);
						if (listener != null)
							listener.onSuccess(user);
					} else {
						if (listener != null)
							listener.onError(jo.getString("result"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null)
						listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError error) {
				if (listener != null)
					listener.onError(HandleVolleyError.handlerError(error));
			}
		});
	}

	/**
	 * 验证码校验接口（空实现）
	 * @param userId
	 * @param securityCode
	 */
	public void checkSecurityCode(final String userId, final String securityCode) {
	}
	
	/**
	 * 完善个人信息接口
	 * @param realName
	 * @param itemNo
	 * @param idCard
	 */
	public void authentication(final String realName, final String itemNo, final String idCard) {
		String url = "https://api.example/healthy/user/user_authentication.action";
		RequestParams params = new RequestParams();
		// Both userId and token come from Consts, so this needs a logged-in session; itemNo is
		// sent under the name idPatientArchive.
		params.put("userId", Consts.userId);
		params.put("idPatientArchive", itemNo);
		params.put("realname", realName);
		params.put("idCard", idCard);
		params.put("token", Consts.token);
		RequestManager.post(url, "CompletePersonalInfo", params, new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if(success) {
						JSONObject job = jo.getJSONObject("result");
						// The success branch runs only when LoginUnuseHandle.isLoginUser returns
						// true for the result object; that call also receives the listener, and
						// when it returns false this callback reports nothing itself.
						if (LoginUnuseHandle.isLoginUser(job, listener)) {
							// Only after that check are the flag, realName and idPatientArchive
							// updated; insert then persists realName together with userId and
							// token.
							Consts.authenticationFlag = 1;
							Consts.realName = realName;
							Consts.idPatientArchive = itemNo;
							insert();
							listener.onSuccess(null);
						}
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch(Exception e) {
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
	
	}
	
	/**
	 * 用户反馈接口
	 */
	public void submitSuggestion(String suggestionCotent) {
		String url = "https://api.example/healthy/feedback/feedback_doFeedback.action";
		RequestParams params = new RequestParams();
		params.put("feedbackContent",suggestionCotent);
		// userId is attached only when it is set, so feedback can be sent before login; no token
		// is sent.
		if (Consts.userId != null)
			params.put("userId", Consts.userId);
		RequestManager.post(url, "Suggestion", params, new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if(success) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch(Exception e) {
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
	}
	
	/**
	 * 获得userId的个人信息接口
	 */
	public void getUserInfoById(String userId) {
		String url = "https://api.example/healthy/user/user_getUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		// The queried userId is the argument and need not equal Consts.userId, but the token
		// always comes from the current session.
		params.put("userId", userId);
		params.put("token", Consts.token);
		
		RequestManager.post(url, "PersonalInfo", params, new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if(success) {
						JSONObject job = jo.getJSONObject("result");
						// As in authentication, the listener is called only when isLoginUser
						// accepts the result, and the same result object then becomes the MUser.
						if (LoginUnuseHandle.isLoginUser(job, listener)) {
							MUser user = new MUser(job);
							listener.onSuccess(user);
						}
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch(Exception e) {
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
	}
	
	/**
	 *	提交供号信息接口
	 */
	public void submitPersonalInfo(String workDay, String startTime, String endTime, String startTime2, String endTime2, String capacity,String schedule) {
		String url = "https://api.example/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		// The values are sent as given, with no check for null or empty strings; the same endpoint
		// also serves the schedule-only overload and the two flag updates below.
		params.put("workDay", workDay);
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		params.put("startTime2", startTime2);
		params.put("endTime2", endTime2);
		params.put("schedule", schedule);
		params.put("capacity", capacity);
		params.put("userId", Consts.userId);
		params.put("token", Consts.token);
		params.put("schedule", schedule);
		RequestManager.post(url, "PersonalInfo", params, new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if(success) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
		
	}
	
	/**
	 * 提交个人信息
	 * @param schedule
	 * @param listener
	 */
	public void submitPersonalInfo(String schedule, final OnResultListener listener) {
		// This overload takes its own listener, which shadows the field, so its callbacks report
		// to the argument no matter what setResultListener last stored.
		String url = "https://api.example/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		params.put("schedule", schedule);
		params.put("userId", Consts.userId);
		params.put("token", Consts.token);
		params.put("schedule", schedule);
		RequestManager.post(url, "PersonalInfo", params, new RequestListener() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if(success) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}

			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
		
	}

	/**
     * 
     * 功能描述:修改手机号码接口
     *
     * @param newMobile 新手机号
     * @param verificationCode
     */
	public void changeMobile(String newMobile, String verificationCode) {
		String url = "https://api.example/healthy/user/user_changeMobileByDoc.action";
		RequestParams params = new RequestParams();
		// The new number goes with userId and the verification code; on success no Consts field
		// changes and the listener receives null.
		params.put("userId", Consts.userId);
		params.put("newMobile", newMobile);
		params.put("verificationCode", verificationCode);
		RequestManager.post(url, "RegisterSecurityCode", params, new RequestListener() {
			
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if (success) {
						listener.onSuccess(null);
					} else {
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				} 
			}
			
			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
	}
	
	/**
     * 
     * 功能描述:是否接受消息接口
     * @param acceptFlag 是否接受消息
     */
	public void updateAccept(String acceptFlag) {
		
		String url = "https://api.example/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		params.put("userId", Consts.userId);
		params.put("token", Consts.token);
		// Posts to the shared update endpoint with only the isAccept field besides the session
		// credentials; acceptFlag is passed through exactly as the caller formats it.
		params.put("isAccept", acceptFlag);
		RequestManager.post(url, "Personal", params, new RequestListener() {
				
				@Override
				public void requestSuccess(String result) {
					try {
						JSONObject jo = new JSONObject(result);
						boolean success = jo.getBoolean("success");
						if (success) {
							
							listener.onSuccess(null);
						} else{
							listener.onError(jo.getString("result"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onError("解析出错");
					}
				}
				
				@Override
				public void requestError(VolleyError error) {
					listener.onError(HandleVolleyError.handlerError(error));
				}
			});
	}
	
	/**
     * 
     * 功能描述:是否接收通告消息接口
     * @param receiveMessageFlag 是否接收通告消息
     */
	public void updateReceiveMessage(String receiveMessageFlag) {

		String url = "https://api.example/healthy/user/user_updateUserInfoByDoc.action";
		RequestParams params = new RequestParams();
		params.put("userId", Consts.userId);
		params.put("token", Consts.token);
		// Follows the same pattern as updateAccept and differs only in the field name
		// receiveMessageFlag.
		params.put("receiveMessageFlag", receiveMessageFlag);
		RequestManager.post(url, "Personal", params, new RequestListener() {
			
			@Override
			public void requestSuccess(String result) {
				try {
					JSONObject jo = new JSONObject(result);
					boolean success = jo.getBoolean("success");
					if (success) {
						
						listener.onSuccess(null);
					} else{
						listener.onError(jo.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError("解析出错");
				}
			}
			
			@Override
			public void requestError(VolleyError error) {
				listener.onError(HandleVolleyError.handlerError(error));
			}
		});
	}
	
}
