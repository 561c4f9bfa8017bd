/*
 * Converts between JSON text and Java objects. toObject, and toObjectList for object elements,
 * hand parsing to one shared Gson instance. toJsonObject and toJsonArray instead build org.json
 * objects by reading declared fields through reflection. The class is also an Android test case;
 * its test methods put the nested types A and B through these helpers and log or assert the
 * results.
 */
package org.galdarix.common.util;

import android.test.AndroidTestCase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Json与对象转换(使用反射)
 * 
 * 
 */
public class ReflectionUtil extends AndroidTestCase {

	/**
	 * Shared by toObject and toObjectList; any Date field is read and written with the pattern
	 * yyyy-MM-dd HH:mm:ss.
	 */
	static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * json代码 转对象的json
	 * 
	 * @param str
	 * @param clazz
	 * @return 带类型的返回
	 */
	public static <T> T toObject(String str, Class<T> clazz) {
		T t = gson.fromJson(str, clazz);
		return t;
	}

	/**
	 * 对象解析为Json
	 * 
	 * @param obj
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws JSONException
	 */
	public static <T> String toJsonObject(T obj) throws IllegalAccessException, IllegalArgumentException, JSONException {
		JSONObject jsonObj = new JSONObject();

		// Only fields declared on the object's own runtime class are read, private ones through
		// setAccessible; inherited fields are left out, and a null value leaves its key out
		// because JSONObject.put with null removes the name.
		Field[] fields = obj.getClass().getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			Object o = field.get(obj);
			jsonObj.put(field.getName(), o);// 值类型默认就有包装类
		}
		return jsonObj.toString();
	}

	/**
	 * list 转JsonArray
	 * 
	 * @param list
	 * @param clazz
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws JSONException
	 */
	public static <T> String toJsonArray(List<T> list, Class<T> clazz) throws IllegalAccessException,
			IllegalArgumentException, JSONException {
		JSONArray jsonArray = new JSONArray();

		// The field list comes from clazz once rather than from each element, so fields that exist
		// only on subclasses of the elements are not written.
		Field[] fields = clazz.getDeclaredFields();

		for (T obj : list) {
			JSONObject jsonObj = new JSONObject();
			for (Field field : fields) {
				field.setAccessible(true);
				Object o = field.get(obj);
				jsonObj.put(field.getName(), o);
			}
			jsonArray.put(jsonObj);
		}

		return jsonArray.toString();
	}

	/**
	 * JsonArray 转对象列表
	 * 
	 * @param str
	 * @param clazz
	 * @return
	 * @throws JSONException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws ParseException
	 */

	public static <T> ArrayList<T> toObjectList(String str, Class<T> clazz) throws JSONException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, ParseException {
		// 生成空的list
		ArrayList<T> objList;
		// Null or empty input returns a new empty list without any parsing.
		if (str == null || str.length() < 1)
			return new ArrayList<T>();
		else {
			objList = new ArrayList<T>();
			// JSON数组，
			JSONTokener jsonParser = new JSONTokener(str);
			// The top-level value must be a JSON array; any other value makes this cast throw.
			JSONArray datas = (JSONArray) jsonParser.nextValue();
			for (int i = 0; i < datas.length(); i++) {
				// These types are added as org.json parsed them; numbers are converted to clazz.
				if (clazz.isPrimitive() || clazz.equals(String.class) || clazz.equals(Integer.class)
						|| clazz.equals(Long.class) || clazz.equals(Short.class) || clazz.equals(Double.class)
						|| clazz.equals(Float.class) || clazz.equals(Boolean.class) || clazz.equals(Byte.class))
				{
					// opt keeps the element as org.json parsed it; a number is re-read by Gson
					// from its text, so 7 requested as Long.class yields 7L, while strings and
					// booleans are added as they are.
					Object v = datas.opt(i);
					objList.add(v instanceof Number ? toObject(v.toString(), clazz) : (T) v);
				}
				else {
					// For object elements getString yields the element's JSON text, which Gson
					// then maps onto clazz.
					T obj = toObject(datas.getString(i), clazz);
					objList.add(obj);
				}
			}
		}
		return objList;
	}

	/**
	 * A and B are test fixtures; B holds a list of A so that the tests cover a generic collection
	 * field filled by Gson.
	 */
	static class A {
		int a;
		String b;

		@Override
		public String toString() {
			return "[A:" + a + "-" + b + "]";
		}
	}

	static class B {
		int a;
		String b;
		ArrayList<A> c;

		@Override
		public String toString() {
			return "[B:" + a + "," + b + "," + c.toString() + "]";
		}
	}

	public void testToJson() {
		A a = new A();
		a.a = 10;
		a.b = "str";
		try {
			String str = toJsonObject(a);
			Log.v("toJson str", str);
			Assert.assertEquals(str, "{\"b\":\"str\",\"a\":10}");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// [{"b":"str","a":10},{"b":"str1","a":100}]
	public void testToJsonArray() {
		List<A> list = new ArrayList<A>();
		A a = new A();
		a.a = 10;
		a.b = "str";
		list.add(a);
		A b = new A();
		b.a = 100;
		b.b = "str1";
		list.add(b);

		try {
			String str = toJsonArray(list, A.class);
			Log.v("toJsonArray str", str);
			// The expected text fixes both element order, which follows the list, and key order
			// within each object.
			Assert.assertEquals(str, "[{\"b\":\"str\",\"a\":10},{\"b\":\"str1\",\"a\":100}]");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void testToObject() {
		String json = "{\"a\":10,\"b\":\"str\"}";
		// The call is qualified with the instance but still runs the static helper.
		A a = ReflectionUtil.this.toObject(json, A.class);
		Log.v("JunitA", a.a + "");
		Log.v("JunitB", a.b);
		Assert.assertEquals(a.b, "str");
	}

	public void testToArray() {
		ArrayList<A> a;
		try {
			// Both array elements are objects, so they go through the Gson branch of toObjectList
			// rather than the simple-type branch.
			a = ReflectionUtil.this.toObjectList("[{\"b\":\"str\",\"a\":10},{\"b\":\"str1\",\"a\":100}]", A.class);
			Assert.assertEquals(a.get(0).b, "str");
			Assert.assertEquals(a.get(1).b, "str1");
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void testToObject2() {
		String json = "{\"a\":10,\"b\":\"str\",\"c\":[{\"a\":11,\"b\":\"str2\"},{\"a\":12,\"b\":\"str3\"}]}";
		// Gson fills the nested list c from the inner array, so B's toString can print the two A
		// entries.
		B a = ReflectionUtil.this.toObject(json, B.class);
		Log.v("JunitB", a.toString());
		Assert.assertEquals(a.b, "str");
	}

	public void testJsonLib() {
		String json = "{\"a\":10,\"b\":\"str\",\"c\":[{\"a\":11,\"b\":\"str2\"},{\"a\":12,\"b\":\"str3\"}]}";
		com.google.gson.Gson gson = new com.google.gson.Gson();
		// A plain Gson without the date pattern parses the same nested JSON as testToObject2, for
		// comparison with the shared instance.
		B b = gson.fromJson(json, B.class);
		Log.v("JunitB", b.toString());
	}

}
