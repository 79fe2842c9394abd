/*
 * Checks that ctDateTime parses day, month and year separated by '.', '/' or '-', rejects
 * impossible dates, adds days and times, counts days and seconds between values, and writes an SQL
 * TIMESTAMP literal.
 */
package ixsarex;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.Test;

public class ctDateTimeTest {
  @Test
  public void parsesAndFormatsCzechDates() {
    ctDateTime d = new ctDateTime("5.3.2024");
    assertTrue(d.ok());
    assertEquals("05.03.2024", d.getString());
    d = new ctDateTime("05/03/2024 7:08");
    assertEquals("05.03.2024 07:08:00", d.getString());
    assertEquals("07:08", d.getShortTimeString());
    assertEquals("05.03.2024 07:08:09", new ctDateTime("5-3-2024 07:08:09").getDateTimeString());
    // Day 32, month 13, year 1800 and text with no year all leave ok() false.
    assertFalse(new ctDateTime("32.1.2024").ok());
    assertFalse(new ctDateTime("1.13.2024").ok());
    assertFalse(new ctDateTime("1.1.1800").ok());
    assertFalse(new ctDateTime("1.1").ok());
    // April has only 30 days, so setString rejects the 31st on an existing object as well.
    d.setString("31.4.2024");
    assertFalse(d.ok());
  }

  @Test
  public void doesDateArithmetic() {
    ctDateTime d = new ctDateTime("28.2.2024");
    // 2024 is a leap year: two days after 28 February passes 29 February and lands on 1 March.
    assertEquals("01.03.2024", new ctDateTime(d).addDays(2).getString());
    assertEquals(2, d.daysBefore(new ctDateTime("1.3.2024")));
    TimeZone tz = TimeZone.getDefault();
    // Pins the zone so the month containing that zone's clock change still counts 31 days; finally
    // restores the default for the other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
    try {
      assertEquals(31, new ctDateTime("1.3.2020").daysBefore(new ctDateTime("1.4.2020")));
    } finally {
      TimeZone.setDefault(tz);
    }
    assertEquals("28.02.2024 23:30:00", new ctDateTime(d).addTime(23, 30, 0).getString());
    assertEquals(90, new ctDateTime("1.1.2024").secondsBefore(new ctDateTime("1.1.2024 0:01:30")));
    // 3 March 2024 is a Sunday and the result is Monday 26 February, so weeks begin on Monday.
    assertEquals("26.02.2024", ctDateTime.weekBegin(new ctDateTime("3.3.2024 10:00")).getString());
  }

  @Test
  public void convertsToSql() {
    assertEquals("TIMESTAMP '2024-03-05 07:08:00'", ctDateTime.sDate2SQL("5.3.2024 7:08"));
    // Both empty and unparsable text give the NULL keyword.
    assertEquals("NULL", ctDateTime.sDate2SQL(""));
    assertEquals("NULL", ctDateTime.sDate2SQL("x"));
  }
}
