package base.game;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Settings read from a plain-text resource, one KEY=VALUE a line.
 */
public class ConfigFile {

	private Hashtable values = new Hashtable();

	/**
	 * required false: a missing resource leaves every key at its default instead of throwing.
	 */
	public ConfigFile(String resource, boolean required) throws Exception {
		InputStream is = getClass().getResourceAsStream(resource);
		if (is == null) {
			if (required) throw new Exception(resource);
			return;
		}
		StringBuffer line = new StringBuffer();
		try {
			int c;
			do {
				c = is.read();
				if (c == '\n' || c == -1) {
					String text = line.toString();
					int eq = text.indexOf('=');
					if (eq > 0) {
						values.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
					}
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			} while (c != -1);
		} finally {
			is.close();
		}
	}

	/**
	 * A key that is missing or not a number gives def.
	 */
	public int getInt(String key, int def) {
		String value = (String) values.get(key);
		if (value == null) return def;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
