/*
 * Builds a map with the keys sql and arguments from the source's query, taken from c() and b(),
 * and returns null when there is no query.
 */
package flutter.channel;

import d3.C_2;

import java.util.HashMap;
import java.util.Map;

public abstract class SqlParams {

	public static Map<String, Object> toSqlMap(MethodCallSource methodCallSource) {
		final C_2 query = methodCallSource.getQuery();
		if (query != null) {
			Map<String, Object> map = new HashMap<>();
			map.put("sql", query.c());
			map.put("arguments", query.b());
			return map;
		}
		return null;
	}
}
