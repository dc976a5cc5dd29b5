/*
 * Holds a point in time as one double, a Julian day count whose days begin at noon, and converts
 * it to and from Gregorian year, month, day, hour, minute and second fields. Fields travel as
 * six-int arrays indexed by the YEAR to SECOND constants. encodeJD builds the day count from the
 * fields and decodeJD takes it apart, and every constructor and setter ends in set(double).
 * IsValid and getLastDayOfMonth test dates by a round trip through both conversions, while add and
 * toSQL decode the stored value, work on the fields, then re-encode or print them.
 */
package allaza.utilities;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class JulianDate {
	public static final double	MIN_DATE		= 0;
	public static final double	MAX_DATE		= 5373484.5;

	/**
	 * Indices into the six-int field arrays used by decodeJD, encodeJD(int[]) and set(int[]);
	 * NUMFIELDS is the array length.
	 */
	public static final int		YEAR			= 0;
	public static final int		MONTH			= 1;
	public static final int		DAY_OF_MONTH	= 2;
	public static final int		HOUR_OF_DAY		= 3;
	public static final int		MINUTE			= 4;
	public static final int		SECOND			= 5;
	public static final int		NUMFIELDS		= 6;

	/**
	 * Whole values fall at noon and values ending in .5 at midnight, e.g. 2451545.0 is 2000-01-01
	 * 12:00:00.
	 */
	double						m_fJD;

	public JulianDate() {
		set(now());
	}

	public JulianDate(double dJD) {
		set(dJD);
	}

	public JulianDate(int YY, int MM, int DD, int HH, int MI, int SS) {
		set(YY, MM, DD, HH, MI, SS);
	}

	public JulianDate(Timestamp stamp) {
		// Reads the fields in the default time zone, whereas now() reads them in GMT; Calendar
		// months count from 0, hence the +1.
		Calendar cal = Calendar.getInstance();
		cal.setTime(stamp);
		set(encodeJD(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
	}

	public JulianDate(int[] fields) {
		set(fields);
	}

	/*
	 * A date is valid if encoding and decoding it gives back the same fields.
	 */
	public static boolean IsValid(int YY, int MM, int DD, int HH, int MI, int SS) {
		try {
			// encodeJD does not reject out-of-range fields but rolls them over, e.g. February 30
			// decodes as a day in March, so any mismatch marks the input invalid.
			JulianDate D = new JulianDate(YY, MM, DD, HH, MI, SS);
			int[] decoded = D.get(null);
			if (YY != decoded[JulianDate.YEAR])
				return false;
			if (MM != decoded[JulianDate.MONTH])
				return false;
			if (DD != decoded[JulianDate.DAY_OF_MONTH])
				return false;
			if (HH != decoded[JulianDate.HOUR_OF_DAY])
				return false;
			if (MI != decoded[JulianDate.MINUTE])
				return false;
			if (SS != decoded[JulianDate.SECOND])
				return false;
			return true;
		} catch (Exception exc) {
		}
		return false;
	}

	/**
	 * Discard insignificant fractional days
	 */
	public static double daysOnly(double fJD) {
		// Shifts by half a day so the result is the whole day number of the civil date, e.g.
		// 2451545.75 (2000-01-02 06:00) gives 2451546.
		return Math.floor(fJD + 0.5);
	}

	static public int[] decodeJD(double fJD, int pTarget[])

	/*
	 * Return array of date-time fields [0]=YY [1]=MM [2]=DD [3]=HH [4]=MN [5]=SS
	 */
	{
		// A null or too-short array is replaced, so callers must use the returned array.
		if ((pTarget == null) || (pTarget.length < JulianDate.NUMFIELDS))
			pTarget = new int[JulianDate.NUMFIELDS];
		long I = (long) fJD;
		double F = Math.abs(fJD - I);
		boolean afterNoon = F >= 0.5;
		if (afterNoon) {
			I += 1;
			F -= 1;
		}
		long J = I + 68569L;
		long K = 4 * J / 146097;
		J = J - (146097 * K + 3) / 4;
		long N = 4000 * (J + 1) / 1461001;
		J = J - 1461 * N / 4 + 31;
		long M = 80 * J / 2447;
		long D = J - 2447 * M / 80;
		J = M / 11;
		M = M + 2 - 12 * J;
		long Y = 100 * (K - 49) + N + J;
		pTarget[JulianDate.YEAR] = (int) Y;
		pTarget[JulianDate.MONTH] = (int) M;
		pTarget[JulianDate.DAY_OF_MONTH] = (int) D;
		// Hours come out relative to noon and are negative after midnight, e.g. F -0.25 gives -6
		// and the +12 below makes 6; minutes and seconds are the remainders.
		double T = 86400.0 * F;
		pTarget[JulianDate.HOUR_OF_DAY] = (int) Math.floor(T / 3600.0);
		F = T - 3600 * pTarget[JulianDate.HOUR_OF_DAY];
		pTarget[JulianDate.MINUTE] = (int) Math.floor(F / 60.0);
		F -= 60 * pTarget[JulianDate.MINUTE];
		pTarget[JulianDate.SECOND] = (int) Math.round(F);
		// Julian days start at noon
		pTarget[JulianDate.HOUR_OF_DAY] += 12;
		/*
		 * Crude check for rounding errors
		 */
		if (pTarget[JulianDate.SECOND] == 60) {
			// Seconds are rounded, so e.g. 59.7 becomes 60 and carries into minutes, hours, days,
			// months and years in turn.
			pTarget[JulianDate.SECOND] = 0;
			pTarget[JulianDate.MINUTE]++;
			if (pTarget[JulianDate.MINUTE] == 60) {
				pTarget[JulianDate.MINUTE] = 0;
				pTarget[JulianDate.HOUR_OF_DAY]++;
				if (pTarget[JulianDate.HOUR_OF_DAY] == 24) {
					pTarget[JulianDate.HOUR_OF_DAY] = 0;
					pTarget[JulianDate.DAY_OF_MONTH]++;
					if (pTarget[JulianDate.DAY_OF_MONTH] > getLastDayOfMonth(pTarget[JulianDate.YEAR], pTarget[JulianDate.MONTH])) {
						pTarget[JulianDate.DAY_OF_MONTH] = 1;
						pTarget[JulianDate.MONTH]++;
						if (pTarget[JulianDate.MONTH] > 12) {
							pTarget[JulianDate.MONTH] = 1;
							pTarget[JulianDate.YEAR]++;
						}
					}
				}
			}
		}
		return pTarget;
	}

	static public double encode(Calendar cal) {
		// The calendar's own time zone decides the fields; its months count from 0, hence the +1.
		return encodeJD(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	static public double encodeJD(int YY, int MM, int DD, int HH, int MI, int SS) {
		long I;
		int M;
		double Y;
		Y = YY;
		M = MM;
		// January and February count as months 13 and 14 of the previous year so the leap day
		// falls at the year's end; e.g. 2000-01-01 12:00:00 gives M 13, Y 1999 and I = 1532/5 =
		// 306, + 1 + 729635 + 499 - 19 + 4 + 1721119 = 2451545.
		if (M < 3) {
			M += 12;
			Y--;
		}
		I = 153 * M - 457;
		I = I / 5 + DD + 365 * (int) Y;
		I = I + (long) Math.floor(Y / 4) - (long) Math.floor(Y / 100) + (long) Math.floor(Y / 400) + 1721119L;
		// Time is measured from noon, so 00:00 gives -0.5; unchecked fields simply shift the
		// value, e.g. day 32 of January equals February 1.
		Y = ((60 * MI + 3600 * (HH - 12) + SS)) / 86400.0;
		// Rounds the fraction to a millionth of a day, about 0.0864 s.
		Y = Math.round(1000000 * Y) / 1000000.0;
		return I + Y;
	}

	public static double encodeJD(int[] fields) {
		return encodeJD(fields[YEAR], fields[MONTH], fields[DAY_OF_MONTH], fields[HOUR_OF_DAY], fields[MINUTE], fields[SECOND]);
	}

	public static int getLastDayOfMonth(int YY, int MM) {
		switch (MM) {
		// January, March, May, July, August, October, and December
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			return 31;
			// April, June, September, and November
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		case 2:
			// February is found by trial at 00:00:00, counting down from 31 until IsValid holds,
			// e.g. for 2000 days 31 and 30 fail and 29 passes.
			int[] decoded = new int[NUMFIELDS];
			decoded[YEAR] = YY;
			decoded[MONTH] = MM;
			decoded[DAY_OF_MONTH] = 32;
			do {
				decoded[DAY_OF_MONTH]--;
			} while (!JulianDate.IsValid(decoded[YEAR], decoded[MONTH], decoded[DAY_OF_MONTH], decoded[HOUR_OF_DAY], decoded[MINUTE], decoded[SECOND]));
			return decoded[DAY_OF_MONTH];
		// Months outside 1 to 12 give -1.
		default:
			return -1;
		}
	}

	public static double now() {
		return encode(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
	}

	public static double zeroHour(double fJD) {
		// Gives the midnight that starts the civil day, e.g. 2451545.75 gives 2451545.5.
		return (Math.round(fJD) - 0.5);
	}

	public void add(int y, int mo, int d, int h, int mi, int s) {
		// Sums are re-encoded unchecked, so they roll over, e.g. January 31 plus one day gives
		// February 1 and month 13 becomes January of the next year.
		int[] fields = get(null);
		fields[YEAR] += y;
		fields[MONTH] += mo;
		fields[DAY_OF_MONTH] += d;
		fields[HOUR_OF_DAY] += h;
		fields[MINUTE] += mi;
		fields[SECOND] += s;
		set(fields);
	}

	public double get() {
		return m_fJD;
	}

	public int[] get(int pFields[]) {
		return decodeJD(m_fJD, pFields);
	}

	public boolean isAfter(double jd) {
		return m_fJD > jd;
	}

	public boolean isBefore(double jd) {
		return m_fJD < jd;
	}

	public void set(double fJD) {
		m_fJD = fJD;
	}

	public void set(int YY, int MM, int DD, int HH, int MI, int SS) {
		set(encodeJD(YY, MM, DD, HH, MI, SS));
	}

	public void set(int[] fields) {
		set(fields[YEAR], fields[MONTH], fields[DAY_OF_MONTH], fields[HOUR_OF_DAY], fields[MINUTE], fields[SECOND]);
	}

	public String toSQL() {
		int[] parts = get(null);
		StringBuffer S = new StringBuffer(20);
		// A leading minus or space keeps the width fixed, e.g. " 2000-01-01 12:00:00".
		if (parts[YEAR] < 0) {
			S.append("-");
			parts[YEAR] = -parts[YEAR];
		} else
			S.append(" ");
		// Latin digits in every locale, as SQL reads them.
		NumberFormat F = NumberFormat.getInstance(Locale.ROOT);
		F.setGroupingUsed(false);
		F.setMaximumIntegerDigits(4);
		F.setMinimumIntegerDigits(4);
		S.append(F.format(parts[YEAR]));
		F.setMaximumIntegerDigits(2);
		F.setMinimumIntegerDigits(2);
		S.append("-").append(F.format(parts[MONTH])).append("-").append(F.format(parts[DAY_OF_MONTH]));
		S.append(" ").append(F.format(parts[HOUR_OF_DAY])).append(":").append(F.format(parts[MINUTE])).append(":").append(F.format(parts[SECOND]));
		return S.toString();
	}

	@Override
	public String toString() {
		return toSQL();
	}

	public String toString(java.util.TimeZone T) {
		// The offset is taken at the stored date (a UTC Julian day; 2440587.5 is 1970-01-01), so a
		// summer date has summer time.
		double O = T.getOffset(Math.round((get() - 2440587.5) * 86400000.0)) / 86400000.0;
		// Adds the offset in days and prints the shifted date in the same format as toSQL.
		return new JulianDate(get() + O).toSQL();
	}
};
