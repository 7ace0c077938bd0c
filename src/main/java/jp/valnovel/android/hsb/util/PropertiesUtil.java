/*
 * Reads app settings from app_cfg.properties, which is loaded from the classpath the first time
 * any getter runs. The nested holder class builds the Properties on first access, so the file is
 * read once and only when needed. The getters just look values up in it.
 */
package jp.valnovel.android.hsb.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
	public static final String CFG_KEY = "app_cfg.properties";
	private static final String DEBUG_CFG_PATH = "/assets/debug/";
	private static final String RELEASE_CFG_PATH = "/assets/release/";
	
	/**
	 * 根据指定的key，获取配置项的值
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getValue(String key, String defaultValue) {
		return CfgHolder.appCfg.getProperty(key, defaultValue);
	}
	
	/**
	 * 根据指定的key，获取配置项的值，此值为整型
	 * @param key
	 * @return
	 */
	public static int getIntValue(String key) {
		// Every character other than digits and dots is stripped before parsing, so a stored value
		// of "30 sec" gives 30.
		return Integer.parseInt(CfgHolder.appCfg.getProperty(key).replaceAll("[^0-9.]", ""));
	}
	
	/**
	 * 根据指定的key，获取配置项的值，此值为整型，不存在则设置默认值
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getIntValue(String key, int defaultValue) {
		// The default is turned into text and goes through the same stripping, so a missing key
		// gives back defaultValue.
		return Integer.parseInt(CfgHolder.appCfg.getProperty(key, String.valueOf(defaultValue)).replaceAll("[^0-9.]", ""));
	}
	/**
	 * 根据指定的key，获取配置项的值
	 * @param key
	 * @return
	 */
	public static String getValue(String key) {
		return CfgHolder.appCfg.getProperty(key);
	}
	
	private static class CfgHolder {
		/**
		 * Set up when CfgHolder is first touched. An IOException while loading becomes a
		 * RuntimeException, which that first caller receives wrapped in an
		 * ExceptionInInitializerError.
		 */
		static Properties appCfg = init();
		
		static Properties init() {
			Properties pties = new Properties();
			InputStream inStream = new BufferedInputStream(PropertiesUtil.class.getResourceAsStream(getPath()));
			try {
				pties.load(inStream);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					inStream.close();
				} catch (IOException e) {}
			}
			return pties;
		}
		
		/**
		 * Always builds the release path, /assets/release/app_cfg.properties, which
		 * getResourceAsStream resolves against the classpath root.
		 */
		static String getPath() {
			StringBuilder path = new StringBuilder();
			path.append(RELEASE_CFG_PATH);
			path.append(CFG_KEY);
			return path.toString();
		}
	}
	
}
