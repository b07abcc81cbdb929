/*
 * String key names for stored update data: details of a newer available version, a shared update
 * prefix, and the version the user chose to ignore.
 */
package com.mx.garralia.version;

public class VersionConstants {
	/**
	 * 新版本号
	 */
	public static final String PREF_NEW_VERSION_NUMBER = "new_version";
	/**
	 * 新版本下载地址
	 */
	public static final String PREF_NEW_VERSION_URL = "new_version_url";
	/**
	 * 新版本更新说明
	 */
	public static final String PREF_NEW_VERSION_CHANGELOG = "new_version_changelog";
	
	public static final String PREF_UPDATE_PREFIX = "update_";
	/**
	 * 被忽略的版本号
	 */
	public static final String PREF_UPDATE_IGNORE = "ignored";
	
}
