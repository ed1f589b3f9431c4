package com.melvevex.dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IsoDateUtils {

    /**
     * The 'z' patterns accept "GMT-05:00"-style zones, which is why parseDate rewrites the suffix
     * first.
     */
    private static final  SimpleDateFormat secondsFormat     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    private static final  SimpleDateFormat minutesFormat     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmz");
    private static final  SimpleDateFormat utcMinutesFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

    static {
        utcMinutesFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static long parseMillis(String isoString) throws ParseException {
        return parseDate(isoString).getTime();
    }

    public static Date parseDate(String isoString) throws ParseException {
        String localizedString;
        if (isoString.endsWith("Z")) {
            // A trailing "Z" becomes "GMT-00:00".
            localizedString = isoString.substring(0, isoString.length() - 1) + "GMT-00:00";
        } else if (!isoString.contains("GMT") && isoString.charAt(isoString.length() - 3) == ':') {
            // The last six characters are an offset like "-05:00", which is moved after "GMT".
            // An offset like "-0500" is read by the 'z' patterns as it is.
            String dateAndTime = isoString.substring(0, isoString.length() - 6);
            String zTime = isoString.substring(isoString.length() - 6, isoString.length());
            localizedString = dateAndTime + "GMT" + zTime;
        } else {
            localizedString = isoString;
        }
        // Minute precision is tried first. A string with seconds fails it and is parsed with
        // seconds.
        try {
            return minutesFormat.parse(localizedString);
        } catch (ParseException e) {
            return secondsFormat.parse(localizedString);
        }
    }

    public static String formatMillis(long millis) {
        return formatDate(new Date(millis));
    }

    public static String formatDate(Date date) {
        // Written in UTC with a "Z"; seconds are dropped, so parsing and then formatting loses them.
        return utcMinutesFormat.format(date);
    }

}
