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
			return new Backend.Page(Store.groups.get(d.l("groupId")).s("name"), d.s("description") + " " + d.s("address"));
		});
		Backend.on("viewJobUrl", "GET", q -> {
			Obj j = Store.jobs.need(q.pathId, "职位");
			return new Backend.Page(j.s("jobTitle"), j.s("description"));
		});
	}

	/** A donation point: groupId, description, address, lat, lng. */
	public static long addDonatePoint(Obj fields) {
		return Store.donatePoints.add(fields).l("id");
	}

	/** A job: groupId, jobTitle, salary, vacancies, eduBackground, jobLimit, description, address, lat, lng. */
	public static long addJob(Obj fields) {
		return Store.jobs.add(fields.with("publishAt", new Date())).l("id");
	}

	interface Info {
		Obj of(Obj record, Obj group, Req q);
	}

	/** Records of one group (groupId) or, without it, of every group of the given type; nearest first; page, pageSize. */
	static Object list(Req q, Store.Table table, Info info) throws Backend.Fail {
		q.me();
		long groupId = q.lng("groupId", 0);
		List<Obj> list = new ArrayList<Obj>();
		for (Obj o : table.newest()) {
			Obj g = Store.groups.get(o.l("groupId"));
			if (groupId > 0 ? g.l("id") == groupId : q.str("type") == null || q.str("type").equals(g.s("type"))) {
				list.add(info.of(o, g, q));
			}
		}
		list.sort(Comparator.comparingInt((Obj o) -> o.i("distance")));
		return Store.page(list, (int) q.lng("page", 1), (int) q.lng("pageSize", 10));
	}

	static Obj donateInfo(Obj d, Obj g, Req q) {
		return d.pick("id", "groupId", "description", "address").with("groupIcon", g.s("iconId"))
				.with("groupName", g.s("name")).with("groupFlag", g.s("type"))
				.with("distance", Store.distance(q, d, "lat", "lng"));
	}

	static Obj jobInfo(Obj j, Obj g, Req q) {
		return j.pick("id", "groupId", "jobTitle", "salary", "publishAt", "vacancies", "eduBackground", "jobLimit", "address")
				.with("groupIcon", g.s("iconId")).with("groupName", g.s("name")).with("groupFlag", g.s("type"))
				.with("distance", Store.distance(q, j, "lat", "lng"));
	}
}
