package org.galdarix.bean;

import java.util.Date;
import java.util.TreeSet;

/**
 * A chat picture URL with the time of its message. Ordered by time, oldest first, then by URL, so
 * the same picture added twice is kept once.
 */
public class Picture implements Comparable<Picture> {

	private String uri;
	private Date time;

	public Picture(String uri, Date time) {
		this.uri = uri;
		this.time = time;
	}

	/**
	 * The URLs of the pictures in the set's order.
	 */
	public static String[] getUris(TreeSet<Picture> pictures) {
		String[] uris = new String[pictures.size()];
		int i = 0;
		for (Picture p : pictures) {
			uris[i++] = p.uri;
		}
		return uris;
	}

	@Override
	public int compareTo(Picture another) {
		int c = time.compareTo(another.time);
		return c != 0 ? c : uri.compareTo(another.uri);
	}
}
