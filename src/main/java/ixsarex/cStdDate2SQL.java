/*
 * Default iDate2SQL implementation. The date part is assembled from year and num2zs of month and
 * day, and getTimeString supplies the time.
 */
package ixsarex;

/** Standardni prevod data na SQL: TIMESTAMP 'yyyy-mm-dd hh:mm:ss', NULL pro neplatne datum
*/
public class cStdDate2SQL implements iDate2SQL {
	public String iDate2SQL(ctDateTime dt) {
		if (dt == null || !dt.ok()) return "NULL";
		return "TIMESTAMP '" + dt.year() + "-" + ctDateTime.num2zs(dt.month()) + "-" + ctDateTime.num2zs(dt.day()) + " "
				+ dt.getTimeString() + "'";
	}
}
