// Stands in for the browser's LiveConnect JSObject: a window whose document.cookie is a cookie jar
// kept in a file (-Dcookies=PATH, default target/cookies.txt) and whose document.location records
// the address it is sent to instead of loading it.
package netscape.javascript;

import java.applet.Applet;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("removal")
public class JSObject {
	private static final Map<String, String> jar = new LinkedHashMap<>();
	private static JSObject window;

	private final Map<String, Object> members = new HashMap<>();
	private final boolean document;

	private JSObject(boolean document) {
		this.document = document;
	}

	private static Path file() {
		return Paths.get(System.getProperty("cookies", "target/cookies.txt"));
	}

	private static List<String> pairs() {
		List<String> pairs = new ArrayList<>();
		jar.forEach((k, v) -> pairs.add(k + "=" + v));
		return pairs;
	}

	/** The applet's window; the cookie jar is read anew from its file on each call. */
	public static synchronized JSObject getWindow(Applet applet) {
		if (window == null) {
			window = new JSObject(false);
			JSObject doc = new JSObject(true);
			window.members.put("document", doc);
			doc.members.put("location", new JSObject(false));
		}
		jar.clear();
		try {
			if (Files.exists(file())) {
				for (String line : Files.readAllLines(file())) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						jar.put(line.substring(0, eq), line.substring(eq + 1));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return window;
	}

	public Object getMember(String name) {
		synchronized (JSObject.class) {
			if (document && name.equals("cookie")) {
				return String.join("; ", pairs());
			}
			return members.get(name);
		}
	}

	/** document.cookie = "name=value; attributes" sets or replaces one cookie (attributes are dropped). */
	public void setMember(String name, Object value) {
		synchronized (JSObject.class) {
			if (document && name.equals("cookie")) {
				// Attributes such as expires are dropped here; a browser applies them, and an
				// expiry date in the past deletes the cookie.
				String pair = value.toString().split(";", 2)[0];
				int eq = pair.indexOf('=');
				if (eq > 0) {
					jar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					try {
						Path f = file().toAbsolutePath();
						Files.createDirectories(f.getParent());
						Files.write(f, pairs());
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
				return;
			}
			if (name.equals("href")) {
				System.err.println("navigate: " + value);
			}
			members.put(name, value);
		}
	}
}
