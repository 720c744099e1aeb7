// Stand-in for the Kingdee platform's DBRoute: the route key of a database; the stand-in has one H2 database.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute base = new DBRoute("base");
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
