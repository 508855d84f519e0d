/*
 * Holds one backup schedule: a frequency, hour, minute, weekday number and name, and an enabled
 * flag. All fields start at UNSET values or INVALID and are filled by setters, for example from
 * preferences or from the frequency dialog. isValid checks that the fields the chosen frequency
 * needs are set, but does not check their ranges.
 */
package com.torlemex.musicbox.Backup;

import android.util.Log;

/*
* This class represents the user entered backup schedule
 */
public class Schedule
{
    private static final String LOG_TAG = "Schedule";

    //Used to initialise values if no value read from permanent store
    public static final int UNSET_HOUR = -1;
    public static final int UNSET_MINUTE = -1;
    public static final int UNSET_WEEK_DAY_NUMBER = -1;
    public static final String UNSET_WEEK_DAY_NAME = "";

    //Default hour and minute values
    public static final int DEFAULT_HOUR = -1;
    public static final int DEFAULT_MINUTE = -1;

    //Schedule Frequencies
    public static final int DAILY_CODE = 1;
    /**
     * These codes equal the day counts that the scheduler reads from preferences, so 1 and 7 serve
     * as both codes and day counts.
     */
    public static final int WEEKLY_CODE = 7;
    public static final int DAILY_DAY_VALUE = 1;
    public static final int WEEKLY_DAY_VALUE = 7;
    public static final int DAILY_INDEX = DAILY_DAY_VALUE;
    public static final int WEEKLY_INDEX = WEEKLY_DAY_VALUE;

    /**
     * Each constant carries its integer code. INVALID uses the no-argument constructor and gets
     * -1.
     */
    enum Frequency
    {
        INVALID,
        DAILY(DAILY_CODE),
        WEEKLY(WEEKLY_CODE);

        private int code;

        private int getCode()
        {
            return code;
        }

        private Frequency(int schedule_code)
        {
            this.code = schedule_code;
        }

        private Frequency()
        {
            this.code = -1;
        }

    }

    /**
     * Never null once constructed, because resetToDefaults sets it to INVALID.
     */
    private Frequency frequency;
    private int hour;
    private int minute;
    private int weekDayNumber;
    private String weekDayName;
    private boolean enabled;

    //Constructor
    public Schedule()
    {
        this.resetToDefaults();
    }

    /**
     * Checks only that hour and minute are not -1. A value such as 25 would still pass.
     */
    private boolean isValidTime()
    {
        boolean isValid = hour != UNSET_HOUR && minute != UNSET_MINUTE;
        Log.d(LOG_TAG, "isValidTime: " + (isValid ? "true" : "false"));
        return isValid;
    }

    /**
     * Initialises the currentSchedule to default values
     */
    void resetToDefaults()
    {
        Log.d(LOG_TAG, "initialise");
        this.hour = UNSET_HOUR;
        this.minute = UNSET_MINUTE;
        this.weekDayNumber = Schedule.UNSET_WEEK_DAY_NUMBER;
        this.weekDayName = Schedule.UNSET_WEEK_DAY_NAME;
        this.frequency = Frequency.INVALID;
        this.enabled = false;
    }

    /**
     * Weekly needs a weekday number as well as a time; daily needs only the time; INVALID is never
     * valid. The enabled flag plays no part.
     */
    boolean isValid()
    {
        Log.d(LOG_TAG, "isValid");
        boolean isValid;
        if (this.frequency.equals(Frequency.WEEKLY))
        {
            isValid = (this.getWeekDayNumber() != Schedule.UNSET_WEEK_DAY_NUMBER) && isValidTime();
        }
        else  if (this.frequency.equals(Frequency.DAILY))
        {
            isValid = isValidTime();
        }
        else
        {
            isValid = false;
        }

        Log.d(LOG_TAG, "isValid: " + (isValid ? "true" : "false"));
        return isValid;
    }

    /**
     * Returns 1, 7 or -1. The scheduler compares these against DAILY_CODE and WEEKLY_CODE.
     */
    int getFrequency()
    {
        return this.frequency.getCode();
    }

    int getHour()
    {
        return hour;
    }

    int getMinute()
    {
        return minute;
    }

    String getWeekDayName()
    {
        return weekDayName;
    }

    int getWeekDayNumber()
    {
        return weekDayNumber;
    }

    boolean isEnabled()
    {
        return enabled;
    }

    void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    void setFrequency(Frequency frequency)
    {
        this.frequency = frequency;
    }

    void setHour(int hour)
    {
        this.hour = hour;
    }

    void setMinute(int minute)
    {
        this.minute = minute;
    }

    void setWeekDayName(String weekDayName)
    {
        this.weekDayName = weekDayName;
    }

    void setWeekDayNumber(int weekDayNumber)
    {
        this.weekDayNumber = weekDayNumber;
    }

}
