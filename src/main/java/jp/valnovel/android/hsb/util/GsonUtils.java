/*
 * Converts between JSON and objects with one shared Gson that reads and writes dates as
 * "yyyy-MM-dd HH:mm:ss"; string2Obj returns null when the JSON cannot be parsed.
 */
package jp.valnovel.android.hsb.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import jp.valnovel.android.hsb.response.BaseResponse;

public class GsonUtils<T extends BaseResponse> {

	public static Gson gson = new GsonBuilder().setDateFormat(
			"yyyy-MM-dd HH:mm:ss").create();

	public static <T> T string2Obj(String jsonData, Class<T> clazz) {
		T test = null;
		try {
			test = gson.fromJson(jsonData, clazz);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return test;
	}

	public static String obj2String(Object obj) {
		return gson.toJson(obj);
	}

}
