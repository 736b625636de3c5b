/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.pridero.p11;

/** 自动生成的帮助类 权限信息 */
public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.pridero.p11.permission.JPUSH_MESSAGE";
	}
}
