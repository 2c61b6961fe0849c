/*
 * Turns millisecond timestamps into short English text: month and weekday abbreviations, the day
 * of the month, and a combined weekday, ordinal day and month string. Each of these reads a fresh
 * Calendar fixed to UTC, so the host time zone does not shift the result. formatTime instead
 * treats its argument as a duration and joins fields zero-padded by padNumber.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Calendar months count from 0 for JANUARY; any value outside the twelve cases yields an empty
     * string.
     */
    public static String monthName(long when) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTime(new Date(when));
        switch (now.get(Calendar.MONTH)) {
        case Calendar.JANUARY:
            return "Jan";
        case Calendar.FEBRUARY:
            return "Feb";
        case Calendar.MARCH:
            return "Mar";
        case Calendar.APRIL:
            return "Apr";
        case Calendar.MAY:
            return "May";
        case Calendar.JUNE:
            return "Jun";
        case Calendar.JULY:
            return "Jul";
        case Calendar.AUGUST:
            return "Aug";
        case Calendar.SEPTEMBER:
            return "Sep";
        case Calendar.OCTOBER:
            return "Oct";
        case Calendar.NOVEMBER:
            return "Nov";
        case Calendar.DECEMBER:
            return "Dec";
        default:
            return "";
        }
    }

    public static String dayName(long when) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTime(new Date(when));
        switch (now.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
            return "Sun";
        case Calendar.MONDAY:
            return "Mon";
        case Calendar.TUESDAY:
            return "Tue";
        case Calendar.WEDNESDAY:
            return "Wed";
        case Calendar.THURSDAY:
            return "Thu";
        case Calendar.FRIDAY:
            return "Fri";
        case Calendar.SATURDAY:
            return "Sat";
        default:
            return "";
        }
    }

    /**
     * The day number is not padded, so the third gives "3".
     */
    public static String dayOfMonth(long when) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTime(new Date(when));
        return Integer.toString(now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Gives weekday, ordinal day and month, e.g. "Tue 3rd Mar", in UTC.
     */
    public static String formatDate(long when) {
        // Parts are appended in order. An unmatched weekday or month adds nothing, but both single
        // spaces are always added.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTime(new Date(when));
        String s = "";

        switch (now.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
            s += "Sun";
            break;
        case Calendar.MONDAY:
            s += "Mon";
            break;
        case Calendar.TUESDAY:
            s += "Tue";
            break;
        case Calendar.WEDNESDAY:
            s += "Wed";
            break;
        case Calendar.THURSDAY:
            s += "Thu";
            break;
        case Calendar.FRIDAY:
            s += "Fri";
            break;
        case Calendar.SATURDAY:
            s += "Sat";
            break;
        }
        int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        s += " " + Integer.toString(dayOfMonth);
        int day = dayOfMonth % 10;
        // Days 11 to 19 all take "th", which covers 11th, 12th and 13th. Otherwise the last digit
        // picks the suffix: 21 gives "st", 22 "nd", 23 "rd", and 25 or 30 "th".
        if ((dayOfMonth > 10 && dayOfMonth < 20) || day == 0 || day > 3) {
            s += "th";
        } else if (day == 1) {
            s += "st";
        } else if (day == 2) {
            s += "nd";
        } else if (day == 3) {
            s += "rd";
        }
        s += " ";
        switch (now.get(Calendar.MONTH)) {
        case Calendar.JANUARY:
            s += "Jan";
            break;
        case Calendar.FEBRUARY:
            s += "Feb";
            break;
        case Calendar.MARCH:
            s += "Mar";
            break;
        case Calendar.APRIL:
            s += "Apr";
            break;
        case Calendar.MAY:
            s += "May";
            break;
        case Calendar.JUNE:
            s += "Jun";
            break;
        case Calendar.JULY:
            s += "Jul";
            break;
        case Calendar.AUGUST:
            s += "Aug";
            break;
        case Calendar.SEPTEMBER:
            s += "Sep";
            break;
        case Calendar.OCTOBER:
            s += "Oct";
            break;
        case Calendar.NOVEMBER:
            s += "Nov";
            break;
        case Calendar.DECEMBER:
            s += "Dec";
            break;
        
        }
        return s;
    }

    public static String formatTime(long when) {
        // The value is elapsed time, so hours do not wrap at 24. 3,725,000 ms is 3725 s, which
        // gives "01:02:05", and 90,000,000 ms gives "25:00:00". The int cast holds at most about
        // 2.1 billion seconds.
        int seconds = (int)(when / 1000); 
        int secs = seconds % 60;
        int minutes = seconds / 60;
        int mins = minutes % 60;
        int hours = minutes / 60;
        return padNumber(2, hours) + ":" +
               padNumber(2, mins) + ":" +
               padNumber(2, secs);
    }

    /**
     * Builds the decimal digits right to left, lowering digits once per digit written, then
     * prefixes a '0' for each place still left. padNumber(2, 5) gives "05", while padNumber(2,
     * 123) gives "123" because wider numbers are never cut. Only non-negative numbers produce
     * digit characters.
     */
    public static String padNumber(int digits, int number) {
        String s = "";
        while (number > 9) {
            s = (char)('0' + (number % 10)) + s;
            number /= 10;
            digits--;
        }
        String printed = (char)('0' + number) + s;
        digits--;
        for (; digits > 0; digits--) {
            printed = '0' + printed;
        }
        return printed;
    }
}
