/*
 * Extends GregorianCalendar so that each method resets this instance's time, either to the current
 * clock or to a given millisecond value, and then packs calendar fields into one decimal number by
 * multiplying each field by a power of ten. Every call overwrites the instance's time, so any time
 * set on it earlier is lost. Fields are read with internalGet after setTimeInMillis has recomputed
 * them. The month is stored zero-based, so 1 is added. The String variants turn the number into
 * text and left-pad it with zeros to six characters.
 */
package mvx.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The GregorianCalendar class subclassed so we have instance methods for
 *   various formatted times.
 */
public class MvxCalendar 
    extends java.util.GregorianCalendar
{
    public MvxCalendar()
    {
    }
  
    public MvxCalendar( Locale aLocale )
    {
        super(aLocale);
    }

    public MvxCalendar( TimeZone zone )
    {
        super(zone);
    }
    
  /**
   * getLongTime
   * @return 17-digit format: yyyymmddhhmmssSSS
   */
  public long getLongTime() {

    MvxCalendar now;
    now = this;
    now.setTimeInMillis( System.currentTimeMillis() );
    // Digit positions: year times 10^13, month times 10^11, day times 10^9, hour times 10^7,
    // minute times 10^5, second times 10^3, then milliseconds. Each field after the year takes a
    // fixed width, so the total is 17 digits for a four-digit year.
    Long dateValue = new Long(((long)(now.internalGet(Calendar.YEAR))) * 10000000000000L
                              +((long)(now.internalGet(Calendar.MONTH)+1)) * 100000000000L
                              +((long)(now.internalGet(Calendar.DATE))) * 1000000000L
                              +((long)(now.internalGet(Calendar.HOUR_OF_DAY))) * 10000000L
                              +((long)(now.internalGet(Calendar.MINUTE))) * 100000L
                              +((long)(now.internalGet(Calendar.SECOND))) * 1000L
                              +((long)(now.internalGet(Calendar.MILLISECOND))) );
                              
    return dateValue.longValue();
  }
  
  
  /**
   * 
   * @return current time with milliseconds
   *  Format: hhmmssyyyymmddSSS
   */
  public long movexTimeDateMS()
  {
    long v;
    MvxCalendar now;
    now = this;
    now.setTimeInMillis(System.currentTimeMillis());
    // The hour leads, so the number has no leading zero. Hour 9 gives 16 digits, and hour 0 gives
    // fewer still, because the minute becomes the leading field.
    v = ((long)now.internalGet(Calendar.HOUR_OF_DAY))*1000000000000000L
      + ((long)now.internalGet(Calendar.MINUTE))*10000000000000L
      + ((long)now.internalGet(Calendar.SECOND))*100000000000L
      + ((long)now.internalGet(Calendar.YEAR))*10000000L
      + ((long)(1 + now.internalGet(Calendar.MONTH)))*100000L
      + ((long)(now.internalGet(Calendar.DATE)))*1000L
      + (long)now.internalGet(Calendar.MILLISECOND);
    return v;
  }
  
  /**
   * 
   * @return current time
   *  Format: hhmmssyyyymmdd
   */
  public long movexTimeDate()
  {
    long v;
    MvxCalendar now;
    now = this;
    now.setTimeInMillis(System.currentTimeMillis());
    // Same layout without milliseconds: hour times 10^12 down to day times 1.
    v = ((long)now.internalGet(Calendar.HOUR_OF_DAY))*1000000000000L
      + ((long)now.internalGet(Calendar.MINUTE))*10000000000L
      + ((long)now.internalGet(Calendar.SECOND))*100000000L
      + ((long)now.internalGet(Calendar.YEAR))*10000L
      + ((long)(1 + now.internalGet(Calendar.MONTH)))*100L
      + ((long)(now.internalGet(Calendar.DATE)));
    return v;
  }
  
  /**
   * 
   * @return current time
   *  Format: yyyymmddhhmmss
   */
  public long movexDateTime()
  {
    long v;
    MvxCalendar now;
    now = this;
    now.setTimeInMillis(System.currentTimeMillis());
    // Year times 10^10, then two digits each for month, day, hour, minute and second.
    v = ((long)now.internalGet(Calendar.YEAR))*10000000000L
      + ((long)(1 + now.internalGet(Calendar.MONTH)))*100000000L
      + ((long)(now.internalGet(Calendar.DATE)))*1000000L
      + ((long)now.internalGet(Calendar.HOUR_OF_DAY))*10000L
      + ((long)now.internalGet(Calendar.MINUTE))*100L
      + ((long)now.internalGet(Calendar.SECOND));
    return v;
  }
  
  /**
   * @return  yyyymmdd 
   */
  public int movexDate()
  {
      MvxCalendar now = this;
      now.setTimeInMillis(System.currentTimeMillis());
      // An eight-digit yyyymmdd is computed in long and fits an int after the cast.
      return (int) (now.internalGet(Calendar.YEAR) * 10000L
                    + ((long) (now.internalGet(Calendar.MONTH)+1)) * 100L
                    + ((long) (now.internalGet(Calendar.DATE))));
  }
            
  /**
   * @return  yyyymmdd
   */
  public int movexDate(long millis)
  {
       MvxCalendar now = this;
       now.setTimeInMillis(millis);
       return (int) (now.internalGet(Calendar.YEAR) * 10000L
                    + ((long) (now.internalGet(Calendar.MONTH)+1)) * 100L
                    + ((long) (now.internalGet(Calendar.DATE))));
  }
       
  /**
   * @return  yymmdd
   */
  public int movexDateSix()
  {
    MvxCalendar now = this;
    now.setTimeInMillis(System.currentTimeMillis());
    // Only the last two year digits are kept. For year%100 = 7, month 1 and day 2 the value is
    // 70102, five digits, which movexDateSixString pads to "070102".
    return (now.internalGet(Calendar.YEAR)%100) * 10000
                  + (now.internalGet(Calendar.MONTH)+1) * 100
                  + (now.internalGet(Calendar.DATE));
  }

  /**
   * @return  yymmdd
   */
  public int movexDateSix(long millis)
  {
     MvxCalendar now = this;
     now.setTimeInMillis(millis);
     return (now.internalGet(Calendar.YEAR)%100) * 10000
                  + (now.internalGet(Calendar.MONTH)+1) * 100
                  + (now.internalGet(Calendar.DATE));
  }
  
  /**
   * @return time format: hhmmss
   */
  public int movexTime()
  {
    MvxCalendar now = this;
    now.setTimeInMillis(System.currentTimeMillis());
    // Hour 9, minute 5 and second 7 give 9*10000 + 5*100 + 7 = 90507.
    return now.internalGet(Calendar.HOUR_OF_DAY) * 10000
                  + now.internalGet(Calendar.MINUTE) * 100
                  + now.internalGet(Calendar.SECOND) * 1;
  }

  /**
   * @return time format: hhmmss
   */
  public int movexTime(long millis)
  {
    MvxCalendar now = this;
    now.setTimeInMillis(millis);
    return now.internalGet(Calendar.HOUR_OF_DAY) * 10000
                  + now.internalGet(Calendar.MINUTE) * 100
                  + now.internalGet(Calendar.SECOND) * 1;
  }
            
  /**
   * @return time format: hhmmss
   */
  public String movexTimeString()
  {
         String time = Integer.toString(movexTime());
         return formatString(time, 6);
  }
 
  /**
   * Returns a string already at the target length unchanged and cuts a longer one to its leading
   * characters. A shorter string is copied right-aligned into a zero-filled array, so "90507"
   * becomes "090507".
   */
  private String formatString(String s, int targetLength) {
      if (s.length() == targetLength) return s;
      if (s.length() > targetLength) return s.substring(0,targetLength);
      char c[] = new char[targetLength];
      Arrays.fill(c,'0');
      for (int i = s.length()-1, offs = targetLength-1; i >= 0; i--)
          c[offs--] = s.charAt(i); 
      return new String(c);
  }
            
  /**
   * @return time format: hhmmss
   */
  public String movexTimeString(long millis)
  {
    String time = Integer.toString(movexTime(millis));
    return formatString(time, 6);
  }
  
  /**
   * @return date format: yymmdd
   */
  public String movexDateSixString()
  {
    String date = Integer.toString(movexDateSix());
    return formatString(date, 6);
  }
            
  /**
   * @return date format: yymmdd
   */
  public String movexDateSixString(long millis)
  {
    String date = Integer.toString(movexDateSix(millis));
    return formatString(date, 6);
  }
  
  /**
   * @return current time in milliseconds
   */
  public long getTimeStamp()
  {
    // Reads the clock only and leaves this calendar's time untouched.
    return System.currentTimeMillis();
  }
  
  /**
   * Pads the date to 8 digits and the time to 6 before printing them joined by a hyphen.
   */
  public static void main(String args[]) {
    MvxCalendar c = new MvxCalendar();
    String d = String.valueOf( c.movexDate() );
    String t = String.valueOf( c.movexTime() );
    while (d.length() < 8) d = '0' + d;
    while (t.length() < 6) t = '0' + t;
    System.out.println( d + "-" + t );
  }
    
  public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
}
