/*
 * Reads each type's int constants from R.java, then gathers type and name pairs from the spec
 * lines of the aapt dump, and writes one public entry per gathered name. A name that R.java
 * already holds keeps its id. Types that R.java lacks get a new type byte above the highest one
 * R.java uses. Names of type id are also declared in ids.xml.
 */
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build helper: pins every resource that aapt found to the id R.java gives it.
 * Args: the output of "aapt dump resources" of a first package, R.java, the values folder to write.
 * Writes public.xml (resources R lacks get fresh ids above R's highest of their type) and ids.xml.
 */
public class PublicXml {
	public static void main(String[] args) throws Exception {
		Map<String, Map<String, Integer>> r = new LinkedHashMap<>();
		String type = null;
		Pattern cls = Pattern.compile("public static final class (\\w+)");
		Pattern field = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			Matcher m = cls.matcher(line);
			if (m.find()) {
				type = m.group(1);
				r.putIfAbsent(type, new LinkedHashMap<>());
				continue;
			}
			m = field.matcher(line);
			// Fields count only after a class line, and styleable fields are skipped, so they
			// never raise the highest ids below.
			if (type != null && !type.equals("styleable") && m.find()) {
				r.get(type).put(m.group(1), Integer.decode(m.group(2)));
			}
		}
		// The TreeMap hands out new type bytes in alphabetical order of type; the LinkedHashSet
		// keeps dump order and drops repeated names.
		Map<String, Set<String>> found = new TreeMap<>();
		Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ [\\w.]+:(\\w+)/([\\w.]+):");
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			Matcher m = spec.matcher(line);
			if (m.find()) {
				found.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>()).add(m.group(2));
			}
		}
		int nextType = 1;
		for (Map<String, Integer> ids : r.values()) {
			for (int id : ids.values()) {
				// The type byte is bits 16 to 23, so 0x7f040003 gives 4 and nextType becomes at
				// least 5.
				nextType = Math.max(nextType, ((id >> 16) & 0xff) + 1);
			}
		}
		Path out = Path.of(args[2]);
		Files.createDirectories(out);
		try (PrintWriter pub = new PrintWriter(Files.newBufferedWriter(out.resolve("public.xml")));
				PrintWriter ids = new PrintWriter(Files.newBufferedWriter(out.resolve("ids.xml")))) {
			pub.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			ids.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			for (Map.Entry<String, Set<String>> e : found.entrySet()) {
				Map<String, Integer> known = r.getOrDefault(e.getKey(), Map.of());
				int next;
				if (known.isEmpty()) {
					// With nextType 5 the first new name gets 0x7f050000, the next 0x7f050001.
					next = 0x7f000000 | (nextType++ << 16);
				} else {
					// If R.java's highest drawable is 0x7f020007, new drawables start at
					// 0x7f020008.
					next = known.values().stream().max(Integer::compare).get() + 1;
				}
				for (String name : e.getValue()) {
					// R.java spells dots as underscores, so the name a.b is looked up as a_b.
					Integer id = known.get(name.replace('.', '_'));
					if (id == null) {
						id = next++;
					}
					pub.printf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", e.getKey(), name, id);
					if (e.getKey().equals("id")) {
						ids.printf("  <item type=\"id\" name=\"%s\" />%n", name);
					}
				}
			}
			pub.println("</resources>");
			ids.println("</resources>");
		}
	}
}
