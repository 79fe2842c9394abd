/*
 * Wraps a non-lenient GregorianCalendar in the default time zone to parse day-first date strings,
 * format dates with zero-padded fields, shift by days or time, and measure spans. setString checks
 * the input while parsing and records the outcome in _ok instead of throwing, and callers check
 * ok(). Mutators change this object and return it for chaining; today, weekBegin and the copy
 * constructor build new instances. SQL conversion goes through the replaceable static
 * Date2SqlConverter.
 */
package ixsarex;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Prace s datumem
!$WBCLASS
#dobjekt
#ggdatetime
*/

public class ctDateTime {
	/** Bylo nastaveni uspesne  
	*/
	private boolean _ok = true;
	/** calendar z Java.util - je uvnitr GregorianCalendar  
	*/
	private GregorianCalendar cdr;
    
	// ----------------------------------------------------------------
	// Konstruktory
	// ----------------------------------------------------------------
	/** Konstruktor bez parametru  
	Vraci aktualni datum a cas 
	*/
	public ctDateTime () {
		cdr = new GregorianCalendar(TimeZone.getDefault());
		// Non-lenient, so a field out of range makes the calendar throw when it computes the time;
		// setString relies on this to reject invalid days. The value of year() is discarded; the
		// call makes the calendar compute its fields now.
		cdr.setLenient(false);
		cdr.setTime(new Date());
		year();  
	}

	/** Kopirovaci konstruktor  
	!$n
	*/
	public ctDateTime (ctDateTime d) {
		cdr = new GregorianCalendar(TimeZone.getDefault());
		cdr.setLenient(false);
		// Copies only the instant; the new object's _ok starts true whatever d's was.
		cdr.setTime(d.cdr.getTime());
		year();  
	}

	/** Konstruktor - tvori ctDat ze stringu
	Formaty vstupu:<br>
	dd.mm.yyyy  hh:mm:ss<br>
	dd.mm.yyyy  hh:mm<br>
	dd/mm/yyyy  hh:mm:ss<br>
	dd/mm/yyyy  hh:mm<br>
	dd-mm-yyyy  hh:mm:ss<br>
	dd-mm-yyyy  hh:mm<br>
	dd.mm.yyyy<br>
	dd/mm/yyyy<br>
	dd-mm-yyyy<br>
	*/
	public ctDateTime (String sd) {
		try {
		setString(sd);
		cdr = new GregorianCalendar(TimeZone.getDefault());
		cdr.setLenient(false);
		// This second setString, made once cdr exists, sets the date and resets _ok; any exception
		// that escapes ends in the catch with _ok false.
		setString(sd);
		year();  // inicializace
		} catch(Exception ex) {
			_ok = false;
		}
	}

	/** Konvertuje cislo na string
	Konverze spravne resi, kdyz je zadane cislo mensi nez 10, je pridana
	pred cislo '0'.
	
	@param num konvertovane nezaporne cislo
	@return string  
	*/
	
	public static final String num2zs (int num) {
		// Pads single digits to two characters: 7 gives "07" and 12 stays "12". Larger numbers are
		// not cut.
		if (num < 10)  return '0' + Integer.toString(num);
		else return Integer.toString(num);
	}

	/** Ze stringu nastavy datum a cas
	!$fuprotect  
	*/
	public final void setString (String date) {
		_ok = true;
		try {
		// nahradit vsechny oddelovace teckou, pak parsovat
		date = date.replace(',','.').replace('-','.').replace('/','.');
		String[] parsed = Utils.strTokenize(date, ".");
		if (3 != parsed.length) { 
			_ok = false; return; 
		}
		int hour=0,min=0, sec=0;
		int day = Integer.parseInt(parsed[0],10);
		int month = Integer.parseInt(parsed[1],10);
		// The month is 1-based in the text and 0-based in Calendar. A month of 0 is rejected, and
		// after the decrement a value of 12 or more (input 13 or more) is rejected below.
		if (month>0) month--;else _ok = false; // Jan ma hodnotu 0 v JAVA
		int pos;
		// A time needs at least hours and minutes. Seconds are read only when a third part exists,
		// and any further parts are ignored.
		if ((pos = parsed[2].indexOf(' ',0))!=-1) {
			String[]	h_parsed = Utils.strTokenize(parsed[2].substring(pos+1,parsed[2].length()),":");
			hour=Integer.parseInt(h_parsed[0],10);
			min=Integer.parseInt(h_parsed[1],10);
			sec=0;
			if (h_parsed.length > 2) sec=Integer.parseInt(h_parsed[2],10);
			parsed[2] = parsed[2].substring(0,pos);
			}
		else {
			sec=0;
			min=0;
			hour=0;
			}
		int year = Integer.parseInt(parsed[2],10);
		if ((month>=12)||(day>31))	 _ok = false; //toto je samozrejme chybne - lepe je si nastavrit pocet dnu v kazdem mesici atd
		if (year<1900)	 _ok = false;// a pro vlastni prehled i toto
		// Clearing first zeroes the milliseconds and every other field that is not set below.
		cdr.clear(); 
		// the non-lenient calendar rejects a day beyond the month's length (or day 0) when it computes the time
		if ( _ok) try { cdr.set(year, month, day, hour, min, sec); cdr.getTimeInMillis(); } catch (IllegalArgumentException ia) { _ok = false; cdr.clear(); }
		} catch (Exception ex) {
		  // Any parse error, such as a non-numeric part or a missing minute, ends here with _ok
		  // false.
		  _ok = false;
		}
	}

	/** Vrati datum v nasledujicim formatu: dd.mm.yyyy, 
	a pokud cas neni nulovy, tak dd.mm.yyyy hh:mm:ss
	*/
	public final String getString () {
		int min=minute(),
			sec=second(),
			hod=hour();
		// Exact midnight prints as the date alone, which setString reads back as midnight; any
		// other time always includes seconds.
		if (hod==0 && min==0 && sec==0) return num2zs(day())  + "." + num2zs(month()) + "." + year();
		else return  num2zs(day())  + "." + num2zs(month()) + "."  
			+ year() + " " + num2zs(hod) + ":" + num2zs(min) + ":" + num2zs(sec);
	}
	
	/** Vrati datum a cas  
	Vrati v naledujicim formatu: dd.mm.yyyy HH:MM:SS
	*/	
	public final String getDateTimeString () {
		return  num2zs(day())  + "." + num2zs(month()) + "."  
			+ year() + " " + num2zs(hour()) + ":" + num2zs(minute()) + ":" + num2zs(second());
	}

	/** Vrati datum a kratkou verzi casu  
	Vrati v naledujicim formatu: dd.mm.yyyy HH:MM
	*/	
	public final String getShortDateTimeString () {
		return  num2zs(day())  + "." + num2zs(month()) + "."  
		  + year() + " " + num2zs(hour()) + ":" + num2zs(minute());
	}

	/** Vrati retezec datumu
	*/	
	public final String getDateString () {
		return  num2zs(day())  + "." + num2zs(month()) + "." + year();
	}

	/** Vrati retezec casu
	*/	
	public final String getTimeString () {
		return num2zs(hour()) + ":" + num2zs(minute()) + ":" + num2zs(second());
	}

	/** Vrati retezec casu
	*/	
	public final String getShortTimeString () {
		return num2zs(hour()) + ":" + num2zs(minute());
	}

	/** K datu prida zadany pocet dnu
	!$n
	*/
	public final ctDateTime addDays (int days) {
		// Calendar.add carries into month and year, so adding 1 to a month's last day gives the
		// first day of the next month.
		cdr.add(Calendar.DAY_OF_MONTH, days);
		return this;
	}

	/** K datu prida cas.
	Metoda pracuje jak s hodnotami kladnymi tak se zapapornymi 
	@return Odkaz na sebe
	*/
	public final ctDateTime addTime (int hours, int minutes, int seconds) {
		// Each field is added in turn with carry, and negative values move back in the same way.
		cdr.add(Calendar.HOUR_OF_DAY, hours);
		cdr.add(Calendar.MINUTE, minutes);
		cdr.add(Calendar.SECOND, seconds);
		return this;
	}

	/** Kolik dnu zbyvajici do zadaneho data
	!$n
	*/
	public final long daysBefore(ctDateTime other)
	{
		long otherMILLIS = other.cdr.getTime().getTime();
		long thisMILLIS = cdr.getTime().getTime();

		// Adding each side's DST offset cancels a summer-time switch between them. Two local
		// midnights three days apart across the spring switch differ by three days less one hour
		// in millis, and the extra hour restores exactly 3. Division truncates toward zero, so
		// partial days are dropped and earlier targets give negative counts.
		return (otherMILLIS + other.cdr.get(Calendar.DST_OFFSET) - thisMILLIS - cdr.get(Calendar.DST_OFFSET)) / (1000L * 60 * 60 * 24) ;
	}
	
 /** Kolik sekund zbyvajici do zadaneho data
  !$n
  */
 public final long secondsBefore(ctDateTime other)
 {
         long otherMILLIS = other.cdr.getTime().getTime();
         long thisMILLIS = cdr.getTime().getTime();
         
         // There is no DST correction here: the result is the real elapsed seconds, truncated
         // toward zero.
         return (otherMILLIS - thisMILLIS) / 1000L; 
 }                
    
        
	/** Vrati dnesni datum.
	!$n
	*/
	public static final ctDateTime today() {
		// now() with the time cleared, so getString prints only the date.
		return new ctDateTime().clearTime();
	}

	/** Vynuluje hodiny, minuty a sekundy  
	*/
	public final ctDateTime clearTime()
	{
		// Changes this object; milliseconds are cleared too, so two values cleared this way differ
		// by whole days.
		cdr.set(Calendar.HOUR_OF_DAY,0);
		cdr.set(Calendar.MINUTE,0);
		cdr.set(Calendar.SECOND,0);
		cdr.set(Calendar.MILLISECOND,0);
		return this;
	}

	/** Vrati aktualni cas
	*/
	public static final ctDateTime now() {
		return new ctDateTime();
	}
	
	/**	Funkce vraci dnesni datum ve tvaru <i>dd.mm.yyyy</i>.  
	@return String  
	!$n
	*/
	public static final String todayStr() {
		return today().getString();
	}
            
	/**	Funkce vraci aktualni datum ve tvaru <i>dd.mm.yyyy hh:mm:ss</i>.  
	@return String  
	!$n
	*/
	public static final String nowStr() {
		return  now().getString();
	}

	/** Vraci pondeli v tydnu daneho data
	*/
	public static ctDateTime weekBegin(ctDateTime dt)
	{
		ctDateTime dr = new ctDateTime(dt);
		
		// Calendar numbers SUNDAY 1 and MONDAY 2. Sunday steps back 6 days to the previous Monday,
		// Wednesday (4) adds 2 - 4 = -2 days, and Monday needs no shift.
		if (Calendar.SUNDAY == dt.weekDay()) // nedele, vratit pondeli minuly tyden 
			dr.addDays(-6);
		else if (dt.weekDay() > Calendar.MONDAY)
		 dr.addDays(Calendar.MONDAY-dt.weekDay());		
		
		dr.clearTime();
		return dr;
	}

	// ----------------------------------------------------------------
	// dodatecne metody poskytovane calendarem (jen vstupni a vystupni)
	// ----------------------------------------------------------------
	/** Byl zadan vstupni datum ok??  
	*/
	public final boolean ok() {
		return _ok;
	}

	/** Vrati dopocitany rok  
	@return Rok  
	*/
	public final int year() {
		return cdr.get(Calendar.YEAR);
	}

	/** Vrati dopocitany mesic  
	@return mesic  
	!$n
	*/
	public final int month() {
		// Converts Calendar's 0-based month to 1..12.
		return cdr.get(Calendar.MONTH)+1;
	}

	/** Vrati dopocitany den v mesici  
	@return den v mesici  
	!$n
	*/
	public final int day() {
		return cdr.get(Calendar.DAY_OF_MONTH);
	}

	/** Vrati dopocitany den v tydnu
	@return den v tydnu  
	!$n
	*/
	public final int weekDay() {
		return cdr.get(Calendar.DAY_OF_WEEK);
	}

	/** Vrati dopocitanou hodinu 
	@return hodina  
	*/
	public final int hour() {
		return cdr.get(Calendar.HOUR_OF_DAY);
	}

	/** Vrati dopocitanou minutu 
	@return minuta  
	*/
	public final int minute() {
		return cdr.get(Calendar.MINUTE);
	}

	/** Vrati dopocitanou sekundu 
	@return sekunda  
	*/
	public final int second() {
		return cdr.get(Calendar.SECOND);
	}

	/** Vrati dopocitanou milisekundu 
	@return mili sekunda  
	*/
	public final int millisecond() {
		return cdr.get(Calendar.MILLISECOND);
	}

	/** Vrati dopocitanohy tyden v roce
	@return tyden roku
	!$n
	*/
	public final int yearWeek() {
		// Week numbering follows the default locale's rules for the first day of the week and
		// minimal days, which the calendar took when it was built.
		return cdr.get(Calendar.WEEK_OF_YEAR);
	}

	/** Konverze na datum pro SQL
	@return SQL konverze  
	*/
	public static final String date2SQL (final ctDateTime dt) {
		// Delegates to whatever converter Date2SqlConverter holds at the time of the call.
		return Date2SqlConverter.iDate2SQL(dt);
	}
	
	/** Konverze na datum pro SQL s korekci na string alespon nejak vypada  
	!$n
	*/
	public static final String sDate2SQL (final String sd) {
		// A string that Utils.nullStr accepts becomes the literal NULL; anything else is parsed by
		// the string constructor and then converted.
		if (Utils.nullStr(sd)) return "NULL";
		return date2SQL(new ctDateTime(sd));
	}
	
	/**	Funkce vraci <b>true</b> pokud <i>date</i> je datum.  
	@param date  String
	@return boolean  
	!$fuprotect
	*/
	public static boolean isValidDate(String date) {
		try {
			// Uses the default locale's short date pattern, not setString's rules, so the two can
			// disagree on the same text.
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			df.setLenient(false);
			df.parse(date);
			return true;
			} catch (ParseException e) {
			return false;
			} catch (IllegalArgumentException e) {
			return false;
		}
	}
    
	/**
	 * Public and non-final, so another iDate2SQL implementation can be installed for every
	 * date2SQL call.
	 */
	public static iDate2SQL Date2SqlConverter = new cStdDate2SQL();
	
	public GregorianCalendar getCalendar () {
		// Returns the live calendar, not a copy; changes made through it change this object.
		return cdr;
	}
}
