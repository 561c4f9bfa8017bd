// Stand-in for the app's server (stubs/server): the in-memory store every answer is computed from.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

	/** Records of one kind by id; ids count from 1 per kind. */
	static class Table extends LinkedHashMap<Long, Obj> {
		private long next = 1;

		Obj add(Obj o) {
			long id = next++;
			o.put("id", id);
			put(id, o);
			return o;
		}

		Obj need(long id, String what) throws Backend.Fail {
			Obj o = get(id);
			if (o == null) {
				throw new Backend.Fail(404, what + "不存在");
			}
			return o;
		}

		/** Newest first. */
		List<Obj> newest() {
			List<Obj> list = new ArrayList<Obj>(values());
			Collections.reverse(list);
			return list;
		}
	}

	static final Table users = new Table();
	static final Table groups = new Table();
	static final Table helps = new Table();
	static final Table activities = new Table();
	static final Table applies = new Table();
	static final Table aids = new Table();
	static final Table news = new Table();
	static final Table replies = new Table();
	static final Table borrows = new Table();
	static final Table borrowApplies = new Table();
	static final Table orders = new Table();
	static final Table guarantees = new Table();
	static final Table reports = new Table();
	static final Table rewards = new Table();
	static final Table rewardApplies = new Table();
	static final Table donatePoints = new Table();
	static final Table jobs = new Table();

	static final Map<String, Long> tokens = new HashMap<String, Long>();
	static final Map<String, String> smsCodes = new HashMap<String, String>();
	static final Map<String, String> resetCodes = new HashMap<String, String>();
	static final Map<String, byte[]> images = new HashMap<String, byte[]>();

	/** Changes of who is related to whom: {owner, kind (friend|join|follow|black0|black1), target, on, at}. */
	static final List<Obj> relationLog = new ArrayList<Obj>();

	/** Friend requests by "from:to": {userId (from), to, reason, requestAt, status (1 open, 3 refused, 4 accepted)}. */
	static final Map<String, Obj> friendRequests = new LinkedHashMap<String, Obj>();

	private static long imageCount = 0;

	static long now() {
		return System.currentTimeMillis();
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Stores uploaded bytes; the id is the file name the image URLs end with. */
	static synchronized String putImage(byte[] bytes) {
		String id = "img" + (++imageCount) + UUID.randomUUID().toString().substring(0, 8);
		images.put(id, bytes);
		return id;
	}

	/** The bytes of an image file name, with or without a size suffix such as _160x160. */
	static byte[] image(String name) throws Backend.Fail {
		byte[] bytes = images.get(name.replaceFirst("_\\d+x\\d+$", ""));
		if (bytes == null) {
			throw new Backend.Fail(404, "图片不存在");
		}
		return bytes;
	}

	/** Logs a relation change; {@link #related} and the delta calls read the log. */
	static void relate(long owner, String kind, long target, boolean on) {
		relationLog.add(new Obj().with("owner", owner).with("kind", kind).with("target", target).with("on", on)
				.with("at", now()));
	}

	/** The targets now related to owner by kind, oldest first. */
	static List<Long> related(long owner, String kind) {
		Map<Long, Boolean> state = new LinkedHashMap<Long, Boolean>();
		for (Obj e : relationLog) {
			if (e.longNum("owner") == owner && kind.equals(e.str("kind"))) {
				state.remove(e.longNum("target"));
				state.put(e.longNum("target"), e.bool("on"));
			}
		}
		List<Long> ids = new ArrayList<Long>();
		for (Map.Entry<Long, Boolean> s : state.entrySet()) {
			if (s.getValue()) {
				ids.add(s.getKey());
			}
		}
		return ids;
	}

	static boolean isRelated(long owner, String kind, long target) {
		return related(owner, kind).contains(target);
	}

	/** Last change after since (ms) per target: target → on. */
	static Map<Long, Boolean> changes(long owner, String kind, long since) {
		Map<Long, Boolean> state = new LinkedHashMap<Long, Boolean>();
		for (Obj e : relationLog) {
			if (e.longNum("owner") == owner && kind.equals(e.str("kind")) && e.longNum("at") > since) {
				state.put(e.longNum("target"), e.bool("on"));
			}
		}
		return state;
	}

	/** Users who have owner related to them by kind (e.g. the members of a group). */
	static List<Long> relatedTo(String kind, long target) {
		Set<Long> owners = new HashSet<Long>();
		for (Obj e : relationLog) {
			if (kind.equals(e.str("kind")) && e.longNum("target") == target) {
				owners.add(e.longNum("owner"));
			}
		}
		List<Long> ids = new ArrayList<Long>();
		for (Long o : owners) {
			if (isRelated(o, kind, target)) {
				ids.add(o);
			}
		}
		Collections.sort(ids);
		return ids;
	}

	static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	/** Metres between two points (lat/lng in degrees). */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/** Distance of a record's lat/lng from the caller's lat/lng parameters, 0 when either is unknown. */
	static int distance(Req q, Obj o, String latKey, String lngKey) {
		if (q.str("lat") == null || o.get(latKey) == null) {
			return 0;
		}
		return distance(q.dbl("lat", 0), q.dbl("lng", 0), ((Number) o.get(latKey)).doubleValue(),
				((Number) o.get(lngKey)).doubleValue());
	}

	static Date date(long ms) {
		return new Date(ms);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss" (or a shorter prefix form such as "yyyy-MM-dd"); null when blank. */
	static Date parseDate(String text) throws Backend.Fail {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM" };
		for (String f : formats) {
			try {
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(f);
				sdf.setLenient(false);
				return sdf.parse(text.trim());
			} catch (java.text.ParseException e) {
				// next format
			}
		}
		throw new Backend.Fail(400, "日期格式错误: " + text);
	}

	static String format(Date d) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}
}
