/*
 * Application base that keeps a process-wide key-to-object store in a static concurrent map,
 * reached through static methods.
 */
package com.lantavia.alife.utils;

import android.app.Application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用基类，保存全局对象
 */
public class HBaseApp extends Application
{
	/**
	 * ConcurrentHashMap rejects null keys and values, so storing a null throws.
	 */
	private static final Map<String, Object> globalObjs = new ConcurrentHashMap<String, Object>();

	public static void setGlobalObjs(String key, Object value)
	{
		globalObjs.put(key, value);
	}

	public static Object getGlobalObjs(String key)
	{
		return globalObjs.get(key);
	}

	public static void unsetGlobalObjs(String key)
	{
		globalObjs.remove(key);
	}

	public void clear()
	{
		globalObjs.clear();
	}
}
