package com.lorvirio;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Week-day flags, day names and the date, days and time texts of an Alarm. Index 0 is Monday and
 * index 6 Sunday, the bit order of Alarm's daysOfWeek.
 */
public class AlarmDayHelper {

    private final Context context;

    public AlarmDayHelper(Context context) {
        this.context = context;
    }

    public boolean[] getWeekDays(Alarm alarm) {
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++)
            days[i] = (alarm.getDaysOfWeek() & (1 << i)) != 0;
        return days;
    }

    public String[] getWeekDayNames() {
        String[] names = new String[7];
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        // Calendar counts Sunday = 1 to Saturday = 7, so Monday (2) comes first.
        for (int i = 0; i < 7; i++)
            names[i] = weekdays[(i + 1) % 7 + Calendar.SUNDAY];
        return names;
    }

    /** Packs the flags into the alarm's days, flag i giving bit i. */
    public void setWeekDays(Alarm alarm, boolean[] days) {
        int mask = 0;
        for (int i = 0; i < 7; i++)
            if (days[i])
                mask |= 1 << i;
        alarm.setDaysOfWeek(mask);
    }

    public String getDateText(Alarm alarm) {
        return DateFormat.getDateFormat(context).format(alarm.getAlarmDate());
    }

    /** The short names of the ticked days, Monday first, such as "Mon, Wed, Fri". */
    public String getWeekDaysText(Alarm alarm) {
        String[] shortNames = new DateFormatSymbols().getShortWeekdays();
        boolean[] days = getWeekDays(alarm);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (days[i]) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(shortNames[(i + 1) % 7 + Calendar.SUNDAY]);
            }
        }
        return text.toString();
    }

    public String getTimeText(Alarm alarm) {
        return DateFormat.getTimeFormat(context).format(alarm.getAlarmDate());
    }

    public boolean is24HourView() {
        return DateFormat.is24HourFormat(context);
    }
}
