// Stand-in for the app's server (stubs/server): one stored record or JSON object, a map of field name to value.
package backend;

import java.util.Date;
import java.util.LinkedHashMap;

public class Obj extends LinkedHashMap<String, Object> {

	public Obj with(String key, Object value) {
		put(key, value);
		return this;
	}

	/** A copy holding only the given keys (those that are set). */
	public Obj pick(String... keys) {
		Obj o = new Obj();
		for (String k : keys) {
			if (get(k) != null) {
				o.put(k, get(k));
			}
		}
		return o;
	}

	public long longNum(String key) {
		Object v = get(key);
		return v == null ? 0 : ((Number) v).longValue();
	}

	public int intNum(String key) {
		Object v = get(key);
		return v == null ? 0 : ((Number) v).intValue();
	}

	public double dbl(String key) {
		Object v = get(key);
		return v == null ? 0 : ((Number) v).doubleValue();
	}

	public String str(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public boolean bool(String key) {
		return Boolean.TRUE.equals(get(key));
	}

	public Date date(String key) {
		return (Date) get(key);
	}
}
