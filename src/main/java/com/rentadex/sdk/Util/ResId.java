/*
 * Performs the same reflective resource-id lookup as ProjectResId but keeps its own package name
 * and cache, so each class must be given the package through its own init.
 */
package com.rentadex.sdk.Util;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 根据id的name来获得id
 */
public class ResId
{
	public static String s_packageName = ""; // 包名
	public static HashMap<String, Integer> s_idMap = new HashMap<String, Integer>(); // 缓存id

	public static void init(String packageName)
	{
		s_packageName = packageName;
	}

	/**
	 * 获得指定资源id
	 * 
	 * @param type
	 *            资源类型
	 * @param name
	 *            id的名字
	 * @return Id
	 */
	public static int getResId(String type, String name)
	{
		// 从缓存里取
		String key = type + "." + name;
		Integer findId = s_idMap.get(key);

		// A zero from an earlier failure is never stored, so unresolved names are looked up again
		// each time.
		if (findId != null && findId != 0)
		{
			return findId;
		}
		findId = 0;

		// 通过反射获得
		try
		{
			Class clazz = Class.forName(s_packageName + ".R");
			Class[] classArray = clazz.getClasses();
			for (int i = 0; i < classArray.length; ++i)
			{

				// The text after '$' in names such as pkg.R$layout is the type that the caller's
				// type string must equal exactly.
				String idName = classArray[i].getName().split("\\$")[1];

				if (idName.equals(type))
				{
					// 找到指定的class
					Class findClazz = classArray[i];
					Field field = findClazz.getField(name);
					findId = field.getInt(findClazz);
					// 加入缓存
					s_idMap.put(key, findId);
					break;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return findId;
	}
}
