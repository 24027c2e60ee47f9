package com.privenex.appshut.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Both helpers format with the device's date and time settings, so the output varies with locale
 * and the 24-hour preference.
 */
public class DataUtil {

    /**
     * Return a user consumable date string given the Calendar
     *  */
    public static String getReadableDateFromCalendar(Context context, Calendar calendar) {
        Date alarmDate = calendar.getTime();
        return DateFormat.getDateFormat(context).format(alarmDate);
    }

    /**
     * Return a user consumable time string given the Calendar
     * */
    public static String getReadableTimeFromCalendar(Context context, Calendar calendar) {
        Date alarmTime = calendar.getTime();
        return DateFormat.getTimeFormat(context).format(alarmTime);
    }
}
