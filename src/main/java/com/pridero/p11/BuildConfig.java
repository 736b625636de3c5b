package com.pridero.p11;

/** 自动生成的帮助类 APP配置信息 */
public final class BuildConfig {
	/** 是否是调试版 */
	public final static boolean DEBUG = true;
}
