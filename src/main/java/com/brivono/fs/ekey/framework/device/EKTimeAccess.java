/*
 * Holds one weekly access window as three one-byte values: start and end times counted in 15
 * minute steps from midnight, and a bitmask of permitted days. Setters turn hours and minutes, or
 * a millisecond time read through a Calendar, into steps, and getters turn steps back into hours
 * and minutes. get and put move the three fields to and from a 3-byte record in the order start,
 * end, day flags. A value of 0xFF in any field marks the block as unused: new instances start that
 * way, isEnabled and toString treat it as unset, and setToDefaults fills in 08:00 to 18:00.
 */
package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;

import com.brivono.fs.trframework.BitConverter;
import com.brivono.fs.trframework.DateTools;
import com.brivono.fs.trframework.IBitConvertible;
import com.brivono.fs.trframework.StringTools;

import java.util.Calendar;
import java.util.Vector;

/**
 * This type contains information about one time access block.
 */
public class EKTimeAccess
    implements IBitConvertible
{
    // public constants ---------------------------------------------------------

    /**
     * bit value constants for each day of the week
     */
    public static final int SATURDAY = 0x01;
    /**
     * Saturday is bit 0 and Sunday is bit 1, so the bit order starts the week on Saturday. The
     * seven day bits together make ALL_DAYS, 0x7F.
     */
    public static final int SUNDAY = 0x02;
    public static final int MONDAY = 0x04;
    public static final int TUESDAY = 0x08;
    public static final int WEDNESDAY = 0x10;
    public static final int THURSDAY = 0x20;
    public static final int FRIDAY = 0x40;
    public static final int ALL_DAYS = 0x7F;
    /**
     * WEEK_DAYS works out to 0x7C and WEEKEND_DAYS to 0x03, and together they make ALL_DAYS.
     */
    public static final int WEEK_DAYS = MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY;
    public static final int WEEKEND_DAYS = SATURDAY | SUNDAY;

    /**
     * This matches the three bytes that put writes and get reads.
     */
    public static final int BYTE_SIZE = 3;

    // private members ----------------------------------------------------------
    private int startTime = 0; // start time in 15 minute units
    private int endTime = 0; // end time in 15 minute units
    private int dayFlags = 0; // bit flags for various weekday matching

    // public methods ----------------------------------------------------------

    public EKTimeAccess()
    {
        super();

        // A new instance is unused, with all fields 0xFF, so isEnabled returns false until the
        // times and days are set.
        setToUnused();
    }

    /**
     * calculate a packed time stamp
     */
    public static int calculateTime(int hour, int minute)
    {
        int totalMinutes = (hour * 60) + minute;
        // Integer division truncates to the 15 minute step. For example, 8:07 gives 487 / 15 = 32,
        // which reads back as 8:00, and 24:00 gives 96, which fits in a byte.
        int timeStamp = totalMinutes / 15;
        return timeStamp;
    }

    /**
     * end time in BCD format
     */
    public int bcdEndTime()
    {
        // The value is decimal hour*100 + minute, not packed nibbles. For example, end step 72
        // gives 18*100 + 0 = 1800.
        return (getEndHour() * 100) + getEndMinute();
    }

    /**
     * start time in BCD format
     */
    public int bcdStartTime()
    {
        return (getStartHour() * 100) + getStartMinute();
    }

    /**
     * copy contents from another EKTimeAccess object
     * 
     * @param other
     *            - object to copy from
     */
    public void copy(EKTimeAccess other)
    {
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.dayFlags = other.dayFlags;
    }

    // IBitConvertible methods

    /**
     * create a new instance of this bit convertible object
     */
    @Override
    public IBitConvertible create()
    {
        return new EKTimeAccess();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (!(obj instanceof EKTimeAccess))
        {
            return false;
        }

        EKTimeAccess other = (EKTimeAccess)obj;

        boolean result = (this.dayFlags == other.dayFlags) && (this.startTime == other.startTime)
                && (this.endTime == other.endTime);

        return result;
    }

    /**
     * read the entire object from a byte array
     */
    @Override
    public int get(byte[] source, int sourceIndex)
    {
        int totalLength = 0;

        // Each field is one unsigned byte, so values range from 0 to 255, and source must hold
        // three bytes from sourceIndex onward.
        this.startTime = BitConverter.getUInt8(source, sourceIndex + totalLength);
        totalLength += 1;

        this.endTime = BitConverter.getUInt8(source, sourceIndex + totalLength);
        totalLength += 1;

        this.dayFlags = BitConverter.getUInt8(source, sourceIndex + totalLength);
        totalLength += 1;

        // Always returns 3, so a caller parsing consecutive blocks can move its index forward by
        // this amount.
        return totalLength;
    }

    /**
     * day flags bitmask
     */
    public int getDayFlags()
    {
        return dayFlags;
    }

    @Override
    public int getByteSize()
    {
        return BYTE_SIZE;
    }

    /**
     * end hour in 24 hr format
     */
    public int getEndHour()
    {
        // Step 38 is 570 minutes, which gives hour 9 here and minute 30 from getEndMinute.
        final int minutes = this.endTime * 15;
        final int hours = minutes / 60;
        return hours;
    }

    /**
     * end minute within the hour
     */
    public int getEndMinute()
    {
        final int minutes = this.endTime * 15;
        final int modMinutes = minutes % 60;
        return modMinutes;
    }

    /**
     * start hour in 24 hr format
     */
    public int getStartHour()
    {
        final int minutes = this.startTime * 15;
        final int hours = minutes / 60;
        return hours;
    }

    /**
     * start minute within the hour
     */
    public int getStartMinute()
    {
        final int minutes = this.startTime * 15;
        final int modMinutes = minutes % 60;
        return modMinutes;
    }

    /**
     * is this block enabled
     */
    public boolean isEnabled()
    {
        // Besides the 0xFF checks, the window must be non-empty and must not cross midnight. So
        // start equal to end, or 22:00 to 02:00 (88 to 8), counts as disabled.
        boolean validDayFlags = (this.dayFlags != 0xFF);
        boolean validStartTime = (this.startTime != 0xFF);
        boolean validEndTime = (this.endTime != 0xFF);
        boolean validRelationship = (this.startTime < this.endTime);

        boolean result = (validDayFlags && validStartTime && validEndTime && validRelationship);
        return result;
    }

    @Override
    public int put(byte[] destination, int destinationIndex)
    {
        int totalLength = 0;
        // Each putUInt8 returns its byte count, which moves the write position forward. The field
        // order must stay the same as in get.
        totalLength += BitConverter.putUInt8(destination, destinationIndex + totalLength, this.startTime);
        totalLength += BitConverter.putUInt8(destination, destinationIndex + totalLength, this.endTime);
        totalLength += BitConverter.putUInt8(destination, destinationIndex + totalLength, this.dayFlags);
        return totalLength;
    }

    // set the day flags bitmask
    public void setDayFlags(int dayFlags)
    {
        this.dayFlags = dayFlags;
    }

    /**
     * set the end time
     */
    public void setEndTime(int hour, int minute)
    {
        this.endTime = calculateTime(hour, minute);
    }

    /**
     * set the end time
     */
    public void setEndTime(long endTime)
    {
        // Only the hour and minute of the Calendar are used, so the date part is dropped and the
        // time is truncated to a 15 minute step.
        Calendar cal = DateTools.toCalendar(endTime);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        setEndTime(hour, minute);
    }

    /**
     * start time
     */
    public void setStartTime(int hour, int minute)
    {
        this.startTime = calculateTime(hour, minute);
    }

    // set the start time
    public void setStartTime(long startTime)
    {
        Calendar cal = DateTools.toCalendar(startTime);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        setStartTime(hour, minute);
    }

    // set the time to a valid default
    public void setToDefaults()
    {
        // set reasonable defaults of 8am - 6pm
        setStartTime(8, 0);
        setEndTime(18, 0);

        // an unused block also needs valid day flags to be enabled
        if (this.dayFlags == 0xFF)
        {
            // Day flags that were already set are kept, so defaults change only the times unless
            // the block was unused.
            setDayFlags(ALL_DAYS);
        }
    }

    // set the time to "unused"
    public void setToUnused()
    {
        // 0xFF is the unused marker that isEnabled and toString check for.
        this.startTime = 0xFF;
        this.endTime = 0xFF;
        this.dayFlags = 0xFF;
    }

    // show the time info in human readable form
    @Override
    public String toString()
    {
        String result = null;

        // Unlike isEnabled, this check does not require start < end, so a zero-length or reversed
        // window still prints its times.
        if ((this.startTime != 0xFF) && (this.endTime != 0xFF) && (this.dayFlags != 0xFF))
        {
            final int startMinutes = this.startTime * 15;
            final int endMinutes = this.endTime * 15;

            final int startHours = startMinutes / 60;
            final int endHours = endMinutes / 60;

            final int startMinutesMod = startMinutes % 60;
            final int endMinutesMod = endMinutes % 60;

            StringBuffer label = new StringBuffer();
            label.append(StringTools.padLeft(String.valueOf(startHours), '0', 2));
            label.append(":");
            label.append(StringTools.padLeft(String.valueOf(startMinutesMod), '0', 2));
            label.append(" to ");
            label.append(StringTools.padLeft(String.valueOf(endHours), '0', 2));
            label.append(":");
            label.append(StringTools.padLeft(String.valueOf(endMinutesMod), '0', 2));

            // Days are listed Sunday to Saturday whatever the bit order. For example, 32, 72 and
            // 0x7C print as "08:00 to 18:00 Mon, Tue, Wed, Thu, Fri".
            Vector<String> dayList = new Vector<String>();

            if (BitConverter.isBitSet(this.dayFlags, SUNDAY))
                dayList.addElement("Sun");

            if (BitConverter.isBitSet(this.dayFlags, MONDAY))
                dayList.addElement("Mon");

            if (BitConverter.isBitSet(this.dayFlags, TUESDAY))
                dayList.addElement("Tue");

            if (BitConverter.isBitSet(this.dayFlags, WEDNESDAY))
                dayList.addElement("Wed");

            if (BitConverter.isBitSet(this.dayFlags, THURSDAY))
                dayList.addElement("Thu");

            if (BitConverter.isBitSet(this.dayFlags, FRIDAY))
                dayList.addElement("Fri");

            if (BitConverter.isBitSet(this.dayFlags, SATURDAY))
                dayList.addElement("Sat");

            final int numDays = dayList.size();

            for (int iDay = 0; iDay < numDays; iDay++)
            {
                // A single space separates the times from the first day. With no day bits set,
                // nothing follows the times.
                if (iDay == 0)
                {
                    label.append(" ");
                }

                label.append(dayList.elementAt(iDay));

                if (iDay < (numDays - 1))
                {
                    label.append(", ");
                }
            }

            result = label.toString();
        }
        else
        {
            result = "Not Set";
        }

        return result;
    }

    /**
     * Stores raw step values with no conversion or range check. For example, (32, 72, ALL_DAYS)
     * means 08:00 to 18:00 on every day.
     */
    public EKTimeAccess(int startTime, int endTime, int dayFlags)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.dayFlags = dayFlags;
    }

    /**
     * The hours and minutes go through calculateTime, so they are truncated to 15 minute steps.
     */
    public EKTimeAccess(int hour1, int minute1, int hour2, int minute2, int dayFlags)
    {
        setStartTime(hour1, minute1);
        setEndTime(hour2, minute2);
        this.dayFlags = dayFlags;
    }

    /**
     * Copies the three fields of other, which must not be null.
     */
    public EKTimeAccess(@NonNull EKTimeAccess other)
    {
        copy(other);
    }
}
