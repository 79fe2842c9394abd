/*
 * Implementations such as cStdDate2SQL supply the date literal text placed into SQL.
 */
package ixsarex;

/** Prevod data na SQL literal databaze
*/
public interface iDate2SQL {
	public String iDate2SQL(ctDateTime dt);
}
