package supra.framework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * Object stores counts and sums.
 *
 * Example: Total time in a function.
 *
 * metric.start();
 * func();
 * metric.end();
 * metric.getDuration();
 *
 * Example: Average time of calling a function.
 * metric.startBlock();
 * func();
 * metric.endBlock();
 * metric.getBlockAverage();
 *
 * Example: Total number of times a function is called.
 *
 * metric.increment();
 *
 * Example: Running total of values.
 *
 * metric.incrementSum(value);
 * metric.getCount();    // Number of values added
 * metric.getDuration(); // Sum of values added
 *
 * Add a groupId to better query/filter in DB.
 *
 * metric.setGroupId();
 */
@UUSqlTable
public class SPMetric implements UUDataModel, UUJsonConvertible, Parcelable
{
    @UUSqlColumn private long startTime;
    @UUSqlColumn private long endTime;

    @UUSqlColumn private long count; // Number of times performed.

    @UUSqlColumn private long sum; // Duration calculated from block or value summed from incrementSum()

    // Name of metric
    @UUSqlColumn private String name;

    // For pairing events
    @UUSqlColumn private String groupId;

    public SPMetric()
    {
    }

    public SPMetric(String metricName)
    {
        name = metricName;
    }

    /**
     * Always overwrites. Use end(false) to keep the first end time.
     */
    public void end()
    {
        end(true);
    }

    /**
     * Sets end.
     *
     * @param override if end value already exists and want to overwrite it.
     */
    public void end(boolean override)
    {
        if (endTime != 0 && !override)
        {
            return;
        }

        endTime = System.currentTimeMillis();
    }

    /**
     * endBlock(n) lets one timed span count as n calls. For example, 300 ms with n = 3 averages to
     * 100.
     */
    public void endBlock()
    {
        endBlock(1);
    }

    /**
     * Adds the elapsed block time to the sum and resets the block timestamps.
     */
    public void endBlock(int blockCount)
    {
        endTime = System.currentTimeMillis();

        sum += endTime - startTime;

        count += blockCount;

        startTime = 0;

        endTime = 0;
    }

    public void fillFromJson(@NonNull JSONObject json)
    {
        startTime = UUJson.safeGetLong(json, MetricJsonFields.startTime);

        endTime = UUJson.safeGetLong(json, MetricJsonFields.endTime);

        count = UUJson.safeGetLong(json, MetricJsonFields.count);

        sum = UUJson.safeGetLong(json, MetricJsonFields.sum);

        name = UUJson.safeGetString(json, MetricJsonFields.name);

        groupId = UUJson.safeGetString(json, MetricJsonFields.groupId);
    }

    // Total duration / count
    public double getBlockAverage()
    {
        if (count > 0)
        {
            return (double) sum / (double) count;
        }

        return 0;
    }

    public long getCount()
    {
        return count;
    }

    // Either sum or endTime - startTime.
    public long getDuration()
    {
        if (sum != 0)
        {
            return sum;
        }

        if (startTime != 0 && endTime != 0)
        {
            return endTime - startTime;
        }

        return 0;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public String getName()
    {
        return name;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void increment()
    {
        count++;
    }

    /**
     * This also bumps count, so count is the number of values added. Mixing this with blocks on
     * one metric folds both into the same sum and count.
     */
    public void incrementSum(long valueToAdd)
    {
        sum += valueToAdd;

        increment();
    }

    @NonNull
    public JSONObject toJsonObject()
    {
        JSONObject result = new JSONObject();

        UUJson.safePut(result, MetricJsonFields.startTime, startTime);

        UUJson.safePut(result, MetricJsonFields.endTime, endTime);

        UUJson.safePut(result, MetricJsonFields.count, count);

        UUJson.safePut(result, MetricJsonFields.sum, sum);

        UUJson.safePut(result, MetricJsonFields.name, name);

        UUJson.safePut(result, MetricJsonFields.groupId, groupId);

        return result;
    }

    /**
     * name is kept, so the metric can be reused under the same name.
     */
    public void reset()
    {
        startTime = 0;

        endTime = 0;

        sum = 0;

        count = 0;

        groupId = null;
    }

    public void setEndTime(long timestamp)
    {
        endTime = timestamp;
    }

    public void setGroupId(String blockId)
    {
        groupId = blockId;
    }

    public void setStartTime(long timestamp)
    {
        startTime = timestamp;
    }

    public void start()
    {
        start(true);
    }

    /**
     * Sets start.
     *
     * @param override if start value already exists and want to overwrite it.
     */
    public void start(boolean override)
    {
        if (startTime != 0 && !override)
        {
            return;
        }

        startTime = System.currentTimeMillis();
    }

    public void startBlock()
    {
        startTime = System.currentTimeMillis();
    }

    public String toString()
    {
        return String.format(Locale.US, "name: %s, count: %d, duration: %d, blockAverage: %f", name, count, getDuration(), getBlockAverage());
    }

    @NonNull
    public String valueString()
    {
        // Examples: duration 250 with count 0 gives "250 ms". Duration 0 with count 5 gives "5".
        // Duration 250 with count 5 gives "250 ms (5)". Zero for both gives "0".
        long duration = getDuration();

        if (duration == 0 || count == 0)
        {
            if (duration != 0)
            {
                return String.format(Locale.US, "%d ms", duration);
            }

            return String.format(Locale.US, "%d", count);
        }

        return String.format(Locale.US, "%d ms (%d)", duration, count);
    }

    // -- Parcelable --

    public static final Creator<SPMetric> CREATOR = new Creator<SPMetric>()
    {
        public SPMetric createFromParcel(Parcel in)
        {
            return new SPMetric(in);
        }

        public SPMetric[] newArray(int size)
        {
            return new SPMetric[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private SPMetric(Parcel in)
    {
        fillJsonFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        writeJsonToParcel(dest, flags);
    }

    private enum MetricJsonFields
    {
        startTime,

        endTime,

        count,

        sum,

        name,

        groupId,
    }
}
