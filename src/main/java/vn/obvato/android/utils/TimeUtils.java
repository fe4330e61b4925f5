/*
 * Converts between date strings, Date objects and seconds-since-epoch timestamps. It uses
 * SimpleDateFormat patterns in the default locale and time zone. Parse failures give null or 0
 * instead of exceptions.
 */
package vn.obvato.android.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    public static String GetCurrentTime(){
        SimpleDateFormat fm = new SimpleDateFormat("HH:mm");
        Calendar cal = Calendar.getInstance();
        return fm.format(cal.getTime());
    }

    /**
     * Returns null when the text does not match the format. The exception is logged, not thrown.
     */
    public static Date ConvertToDate(String dateString, String format)
    {
        Date returnDate = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat(format);
            returnDate = df.parse(dateString);
            if (returnDate == null) {
                Log.d("Test", "XXX");
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("Test", "Exception: ", e);
        }
        return returnDate;
    }

    public static String ToString(Date date, String format){
        DateFormat fm = new SimpleDateFormat(format);
        return fm.format(date);
    }

    public  static  String convertStringDateToVietnameseFormat(String dateStr){
        String result = null;

        // The parser is lenient, so "13/01/2020" is read as month 13 and rolls into January 2021.
        // The output is then "01/01/2021".
        SimpleDateFormat inputSDF = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat outputSDF = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date date = inputSDF.parse(dateStr);

            result = outputSDF.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static long convertStringDateToTimestamp(String dateStr){
        long result  = 0;
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {
            Date date = format.parse(dateStr);
            // The parsed date is midnight of that day in the default time zone. Dividing by 1000
            // turns milliseconds into whole seconds.
            result = date.getTime() / 1000;

        } catch (ParseException e) {
            e.printStackTrace();
            result = 0;
        }

        return result ;
    }
    public static String convertTimestampToString(long input){
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss");
        // Multiplies seconds back to milliseconds. DateFormat.format accepts the resulting Number
        // as a time value, so 0 gives the epoch shown in the local zone.
        return format.format(input * 1000);
    }
}
