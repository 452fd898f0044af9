/*
 * Copies the fields of a user JSON object into public strings. optString gives an empty string for
 * a missing key and the text form of a non-string value, so a missing key never leaves a field
 * null, and a number such as 30 becomes "30". Times, capacity and flags are kept as text and are
 * not parsed.
 */
package com.ixtalix.doctormanager.model;

import org.json.JSONObject;

/**
 * 服务器返回的用户信息
 */
public class MUser {
	public String userId;
	public String mobile;
	public String realname;
	public String idCard;
	public String idPatientArchive;
	public String workDay;
	public String startTime;
	public String endTime;
	public String startTime2;
	public String endTime2;
	public String capacity;
	public String schedule;
	public String isAccept;
	public String receiveMessageFlag;

	public MUser(JSONObject jo) {
		userId = jo.optString("userId");
		mobile = jo.optString("mobile");
		realname = jo.optString("realname");
		idCard = jo.optString("idCard");
		idPatientArchive = jo.optString("idPatientArchive");
		workDay = jo.optString("workDay");
		startTime = jo.optString("startTime");
		endTime = jo.optString("endTime");
		startTime2 = jo.optString("startTime2");
		endTime2 = jo.optString("endTime2");
		capacity = jo.optString("capacity");
		schedule = jo.optString("schedule");
		isAccept = jo.optString("isAccept");
		receiveMessageFlag = jo.optString("receiveMessageFlag");
	}
}
