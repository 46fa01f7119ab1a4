/*
 * Gives each resource that res/ defines the id the committed R.java holds for it, so compiled code
 * keeps matching the packaged resources. readR maps each inner class of R.java to its field ids,
 * and main walks res/ to collect names by type, with readValues reading values files and add
 * recording each name. main then writes public.xml entries from both maps and runs aapt, which
 * must read the generated folder for those ids to hold.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: packages res/ with Debian's aapt so that every resource keeps the id the committed R.java gives it.
 * Reads R.java, finds what res/ defines, writes values/public.xml (and id items) into a generated res folder,
 * then runs aapt with it before res/, writing target/resources.ap_ and com.selmetix.qfpay.R.
 * Usage: java tools/AaptResources.java R.java resDir manifest targetDir genSourcesDir
 */
public class AaptResources {

	private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	private static final Pattern R_CLASS = Pattern.compile("class (\\w+) \\{");
	private static final Pattern R_FIELD = Pattern.compile("public static final int (\\w+) = (-?\\d+);");
	private static final Pattern VALUE = Pattern.compile(
			"<(string-array|integer-array|string|color|dimen|style|array|attr|bool|integer|plurals|item|drawable)\\b([^>]*)>");
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
	private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
	private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

	public static void main(String[] args) throws Exception {
		File rJava = new File(args[0]);
		File res = new File(args[1]);
		File manifest = new File(args[2]);
		File target = new File(args[3]);
		File gen = new File(args[4]);

		// Inner class name, such as layout or string, to field name to id; field lines before the
		// first inner class are dropped.
		Map<String, Map<String, Integer>> ids = readR(rJava);
		Map<String, TreeSet<String>> defined = new LinkedHashMap<>();
		TreeSet<String> newIds = new TreeSet<>();
		File[] dirs = res.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// The type is the folder name before its first dash, so drawable-hdpi and drawable
				// both count as drawable.
				String type = dir.getName().split("-")[0];
				File[] files = dir.listFiles();
				if (files == null) {
					continue;
				}
				for (File f : files) {
					String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
					if (type.equals("values")) {
						readValues(text, defined);
					} else {
						String name = f.getName();
						int dot = name.indexOf('.');
						// File resources are named by what comes before the first dot, so
						// icon.9.png is icon.
						add(defined, type, dot < 0 ? name : name.substring(0, dot));
					}
					// Any XML file may declare ids inline with @+id/, and those need ids even when
					// no values file lists them.
					if (f.getName().endsWith(".xml")) {
						Matcher m = NEW_ID.matcher(text);
						while (m.find()) {
							newIds.add(m.group(1));
						}
					}
				}
			}
		}

		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String id : newIds) {
			if (!has(defined, "id", id)) {
				pub.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
				add(defined, "id", id);
			}
		}
		for (Map.Entry<String, TreeSet<String>> e : defined.entrySet()) {
			Map<String, Integer> known = ids.get(e.getKey());
			// Types R.java has no class for get no public entries, and aapt numbers those itself.
			if (known == null) {
				continue;
			}
			// names R.java lacks go after its last id of the type, so they never take an id the code holds
			int next = known.values().stream().max(Integer::compare).orElse(0);
			for (String name : e.getValue()) {
				// R.java writes dots in resource names as underscores, so a style Theme.Main is
				// looked up as Theme_Main.
				Integer value = known.get(name.replace('.', '_'));
				if (value == null) {
					// For example, if R.java's largest layout id is 0x7f030005, the first new
					// layout gets 0x7f030006 and the next 0x7f030007, in name order.
					value = ++next;
				}
				pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", e.getKey(), name, value));
			}
		}
		pub.append("</resources>\n");

		File genRes = new File(target, "generated-res");
		File genValues = new File(genRes, "values");
		genValues.mkdirs();
		gen.mkdirs();
		Files.write(new File(genValues, "public.xml").toPath(), pub.toString().getBytes(StandardCharsets.UTF_8));

		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
				"-M", manifest.getPath(), "-S", genRes.getPath()));
		if (res.isDirectory()) {
			cmd.add("-S");
			cmd.add(res.getPath());
		}
		// Assets are taken from beside the manifest, and only when that folder exists.
		File assets = new File(manifest.getParentFile(), "assets");
		if (assets.isDirectory()) {
			cmd.add("-A");
			cmd.add(assets.getPath());
		}
		cmd.addAll(List.of("-I", FRAMEWORK, "-F", new File(target, "resources.ap_").getPath(),
				"-J", gen.getPath(), "--custom-package", "com.selmetix.qfpay"));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		int rc = p.waitFor();
		if (rc != 0) {
			// A failing aapt run ends this step with aapt's own exit code.
			System.exit(rc);
		}
	}

	private static Map<String, Map<String, Integer>> readR(File rJava) throws IOException {
		Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
		Map<String, Integer> current = null;
		for (String line : Files.readAllLines(rJava.toPath(), StandardCharsets.UTF_8)) {
			Matcher c = R_CLASS.matcher(line);
			// The outer class R itself only opens the file; each later class line starts a new
			// type map.
			if (c.find() && !c.group(1).equals("R")) {
				current = ids.computeIfAbsent(c.group(1), k -> new LinkedHashMap<>());
				continue;
			}
			Matcher f = R_FIELD.matcher(line);
			if (f.find() && current != null) {
				current.put(f.group(1), Integer.valueOf(f.group(2)));
			}
		}
		return ids;
	}

	private static void readValues(String text, Map<String, TreeSet<String>> defined) {
		// Commented-out elements are removed first, so they do not count as defined.
		text = text.replaceAll("(?s)<!--.*?-->", "");
		Matcher m = VALUE.matcher(text);
		while (m.find()) {
			String tag = m.group(1);
			Matcher n = NAME.matcher(m.group(2));
			// Names starting with android: are framework attributes set inside styles, not
			// resources this app defines.
			if (!n.find() || n.group(1).startsWith("android:")) {
				continue;
			}
			String type;
			switch (tag) {
			case "string-array":
			case "integer-array":
				type = "array";
				break;
			case "item":
				Matcher t = TYPE.matcher(m.group(2));
				// An item without a type attribute, such as a style item, defines no resource of
				// its own.
				if (!t.find()) {
					continue;
				}
				type = t.group(1);
				break;
			default:
				type = tag;
			}
			add(defined, type, n.group(1));
		}
	}

	private static void add(Map<String, TreeSet<String>> defined, String type, String name) {
		defined.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
	}

	private static boolean has(Map<String, TreeSet<String>> defined, String type, String name) {
		return defined.containsKey(type) && defined.get(type).contains(name);
	}
}
