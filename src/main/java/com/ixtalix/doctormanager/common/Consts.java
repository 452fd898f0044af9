/*
 * Static session fields shared by the whole process; they are lost with the process and restored
 * by UserService.replace.
 */
package com.ixtalix.doctormanager.common;

/**
 * 当前登录用户的会话信息
 */
public class Consts {
	public static String token;
	public static String userId;
	public static String realName;
	public static String phone;
	public static String idPatientArchive;
	/** 0 未认证，1 已认证 */
	public static int authenticationFlag;
}
