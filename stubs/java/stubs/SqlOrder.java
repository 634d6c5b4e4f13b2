package stubs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits a sort order such as "pubDate DESC LIMIT 4" into SQLite's ORDER BY and LIMIT parts. */
final class SqlOrder {
	private static final Pattern LIMIT = Pattern.compile("^(.*?)\\s*\\bLIMIT\\s+(\\d+)\\s*$",
			Pattern.CASE_INSENSITIVE);

	private SqlOrder() {
	}

	/** Returns {order or null, limit or null}. */
	static String[] split(String sortOrder) {
		if (sortOrder == null) {
			return new String[] { null, null };
		}
		String order = sortOrder;
		String limit = null;
		Matcher m = LIMIT.matcher(sortOrder);
		if (m.matches()) {
			order = m.group(1);
			limit = m.group(2);
		}
		order = order.trim();
		return new String[] { order.isEmpty() ? null : order, limit };
	}
}
