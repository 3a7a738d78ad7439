package mvx.app.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;

import mvx.app.common.MvxCoreFunc;

/**
 * Date format subroutine COMDFM: converts the date PXDATI of format PXDFMI into PXDATO of format
 * PXDFMO; PXDTER is 1 (and PXDATO 0) when PXDATI is no date of its format.
 * <p>
 * A format is the order of year, month and day and the number of digits: YMD8 (yyyymmdd), YMD6,
 * DMY8, DMY6, MDY8, MDY6, or YWD5 (yy, ISO week, day of the week 1 Monday to 7 Sunday). Two-digit
 * years are 1940 to 2039. A blank format is the user's format PXDFMU, and a blank PXDFMU YMD8.
 */
public class cSRCOMDFM extends GenericCPY
{
	public cSRCOMDFM(MvxCoreFunc mcf)
	{
		super(mcf);
	}

	public void COMDFM()
	{
		LocalDate d = toDate(mcf.PXDATI, mcf.PXDFMI.toStringRTrim());
		mcf.PXDTER = d == null ? 1 : 0;
		mcf.PXDATO = d == null ? 0 : fromDate(d, mcf.PXDFMO.toStringRTrim());
	}

	/** The format, or the user's for a blank one. */
	String format(String fmt)
	{
		if (fmt.trim().length() == 0)
			fmt = mcf.PXDFMU.toStringRTrim();
		return fmt.trim().length() == 0 ? "YMD8" : fmt.trim();
	}

	/** The date of the number in the format; null when it is none. */
	LocalDate toDate(int date, String fmt)
	{
		fmt = format(fmt);
		boolean eight = fmt.endsWith("8");
		if (date < 0 || date >= (fmt.equals("YWD5") ? 100000 : eight ? 100000000 : 1000000))
			return null;
		try {
			if (fmt.equals("YWD5")) {
				// Week 53 of a year of 52 weeks would be week 1 of the next: it must read back.
				LocalDate d = LocalDate.of(year(date / 1000), 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, date / 10 % 100)
						.with(ChronoField.DAY_OF_WEEK, date % 10);
				return fromDate(d, fmt) == date ? d : null;
			}
			// The last part has four digits when it is the year of an eight-digit format.
			int split = eight && !fmt.startsWith("Y") ? 10000 : 100;
			int first = date / split / 100;
			int middle = date / split % 100;
			int last = date % split;
			if (fmt.startsWith("YMD"))
				return LocalDate.of(eight ? first : year(first), middle, last);
			if (fmt.startsWith("DMY"))
				return LocalDate.of(eight ? last : year(last), middle, first);
			if (fmt.startsWith("MDY"))
				return LocalDate.of(eight ? last : year(last), first, middle);
		} catch (DateTimeException ex) {
			// no date of its format
		}
		return null;
	}

	private static int year(int yy)
	{
		return yy < 40 ? 2000 + yy : 1900 + yy;
	}

	/** The date as a number of the format; 0 for an unknown format. */
	int fromDate(LocalDate d, String fmt)
	{
		fmt = format(fmt);
		if (fmt.equals("YWD5"))
			return d.get(IsoFields.WEEK_BASED_YEAR) % 100 * 1000 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) * 10
					+ d.getDayOfWeek().getValue();
		int y = fmt.endsWith("8") ? d.getYear() : d.getYear() % 100;
		int yFactor = fmt.endsWith("8") ? 10000 : 100;
		if (fmt.startsWith("YMD"))
			return y * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
		if (fmt.startsWith("DMY"))
			return (d.getDayOfMonth() * 100 + d.getMonthValue()) * yFactor + y;
		if (fmt.startsWith("MDY"))
			return (d.getMonthValue() * 100 + d.getDayOfMonth()) * yFactor + y;
		return 0;
	}
}
