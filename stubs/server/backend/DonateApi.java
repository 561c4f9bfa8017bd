// Stand-in for the app's server (stubs/server): groups' donation points and job openings, and their pages.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Donation points and jobs are entered on the server's side (no app call makes them): {@link #addDonatePoint}
 * and {@link #addJob} take the record's fields with its groupId.
 */
public class DonateApi {

	static void register() {
		Backend.on("web_donate_near", "GET", q -> list(q, Store.donatePoints, DonateApi::donateInfo));
		Backend.on("web_donate_group", "GET", q -> list(q, Store.donatePoints, DonateApi::donateInfo));
		Backend.on("web_job_near", "GET", q -> list(q, Store.jobs, DonateApi::jobInfo));
		Backend.on("web_job_group", "GET", q -> list(q, Store.jobs, DonateApi::jobInfo));
		Backend.on("viewDonateUrl", "GET", q -> {
			Obj d = Store.donatePoints.need(q.pathId, "捐赠点");
			return new Backend.Page(Store.groups.get(d.longNum("groupId")).str("name"), d.str("description") + " " + d.str("address"));
		});
		Backend.on("viewJobUrl", "GET", q -> {
			Obj j = Store.jobs.need(q.pathId, "职位");
			return new Backend.Page(j.str("jobTitle"), j.str("description"));
		});
	}

	/** A donation point: groupId, description, address, lat, lng. */
	public static long addDonatePoint(Obj fields) {
		return Store.donatePoints.add(fields).longNum("id");
	}

	/** A job: groupId, jobTitle, salary, vacancies, eduBackground, jobLimit, description, address, lat, lng. */
	public static long addJob(Obj fields) {
		return Store.jobs.add(fields.with("publishAt", new Date())).longNum("id");
	}

	interface Info {
		Obj of(Obj record, Obj group, Req q);
	}

	/** Records of one group (groupId) or, without it, of every group of the given type; nearest first; page, pageSize. */
	static Object list(Req q, Store.Table table, Info info) throws Backend.Fail {
		q.me();
		long groupId = q.longNum("groupId", 0);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj o : table.newest()) {
			Obj g = Store.groups.get(o.longNum("groupId"));
			if (groupId > 0 ? g.longNum("id") == groupId : q.str("type") == null || q.str("type").equals(g.str("type"))) {
				list.add(info.of(o, g, q));
			}
		}
		list.sort(Comparator.comparingInt((Obj o) -> o.intNum("distance")));
		return Store.page(list, (int) q.longNum("page", 1), (int) q.longNum("pageSize", 10));
	}

	static Obj donateInfo(Obj d, Obj g, Req q) {
		return d.pick("id", "groupId", "description", "address").with("groupIcon", g.str("iconId"))
				.with("groupName", g.str("name")).with("groupFlag", g.str("type"))
				.with("distance", Store.distance(q, d, "lat", "lng"));
	}

	static Obj jobInfo(Obj j, Obj g, Req q) {
		return j.pick("id", "groupId", "jobTitle", "salary", "publishAt", "vacancies", "eduBackground", "jobLimit", "address")
				.with("groupIcon", g.str("iconId")).with("groupName", g.str("name")).with("groupFlag", g.str("type"))
				.with("distance", Store.distance(q, j, "lat", "lng"));
	}
}
