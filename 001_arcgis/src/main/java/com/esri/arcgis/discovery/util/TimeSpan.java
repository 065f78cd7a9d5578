package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

public class TimeSpan {

    public static final String DATE_FORMAT = "";
    private static final long hourMillis = 3600000L;
    public static final long ONE_HOUR = 3600000L;
    public static final long ONE_DAY = 86400000L;
    public static final long ONE_WEEK = 604800000L;
    public static final long ONE_MONTH = 2592000000L;
    public static final long ONE_YEAR = 31536000000L;
    private long start;
    private long end;
    private static final String[] utf8;

    /**
     * Creates a time span between a start and end times. Start time should be
     * less than or equal to end time.
     *
     * @param startTime the start time.
     * @param endTime the end time.
     */
    public TimeSpan(Long startTime, Long endTime) {
        if (startTime != null) {
            start = startTime;
        } else {
            start = 0L;
        }
        if (endTime != null) {
            end = endTime;
        } else {
            end = Long.MAX_VALUE;
        }

        if (start > end) {
            long temp = start;
            start = end;
            end = temp;
        }
    }

    /**
     * Converts the time span to a json object. Property names are startTime and
     * endTime.
     *
     * @param ts the time span to convert.
     * @return the json object with startTime and endTime.
     */
    public static JSONObject toJSONObject(TimeSpan ts) {
        JSONObject jo = new JSONObject();
        jo.put(utf8[1], ts.startTime());
        jo.put(utf8[2], ts.endTime());

        return jo;


    }

    /**
     * Default time span with start 0 and end Long.MAX_VALUE.
     */
    public TimeSpan() {
        start = 0L;
        end = Long.MAX_VALUE;
    }

    /**
     * True if time stamp is between (inclusive) start to end.
     *
     * @param ts the time stamp.
     * @return true if time stamp is between (inclusive) start to end.
     */
    public boolean includes(long ts) {
        return start <= ts && ts <= end;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimeSpan) {
            TimeSpan other = (TimeSpan) o;

            return startTime() == other.startTime() && endTime() == other.endTime();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(startTime()) * 31 + Long.hashCode(endTime());
    }

    /**
     * Creates a time span with current time as end and now-3600000 L as start.
     *
     * @return time span.
     */
    public static TimeSpan oneHourAgo() {
        TimeSpan ts = new TimeSpan();
        long endTime = System.currentTimeMillis();
        ts.setEndTime(endTime);
        ts.setStartTime(endTime - hourMillis);

        return ts;
    }

    /**
     * Gets the end time.
     *
     * @return the end time.
     */
    public long endTime() {
        return end;
    }

    /**
     * Gets the start time.
     *
     * @return the start time.
     */
    public long startTime() {
        return start;
    }

    /**
     * Splits this time span into a equal parts.
     *
     * @param count the number of parts to split.
     * @return array of split parts
     * @throws Exception if size()/count results in zero size.
     */
    public TimeSpan[] split(int count) throws Exception {
        long size = (long) Math.floor(this.size() / count);
        if (size == 0) {
            throw new Exception(utf8[3]);
        }

        TimeSpan[] split = new TimeSpan[count];
        for (int i = 0; i < count; i++) {
            split[i] = new TimeSpan(start + i * size, start + (i + 1) * size);
        }

        return split;



    }

    /**
     * Splits the time span into parts of specified number of minutes.
     *
     * @param minInterval number of minutes for each part.
     * @return splits.
     * @throws Exception if number of minutes is zero.
     */
    public TimeSpan[] splitByMinutes(int minInterval) throws Exception {

        long interval = minInterval * 60L * 1000;
        if (interval == 0) {
            throw new Exception(utf8[0]);
        }

        int count = (int) Math.ceil((double) this.size() / interval);
        TimeSpan[] split = new TimeSpan[count];
        for (int i = 0; i < count; i++) {
            split[i] = new TimeSpan(start + i * interval, start + (i + 1) * interval);
        }

        return split;

    }

    /**
     * Size of time span in milliseconds. end - start.
     *
     * @return the size of time span in milliseconds.
     */
    public long size() {
        return end - start;
    }

    /**
     * Sets the start time.
     *
     * @param newStartTime the start time in milliseconds.
     */
    public void setStartTime(long newStartTime) {
        start = newStartTime;
    }

    /**
     * Sets the end time.
     *
     * @param newEndTime the end time in milliseconds.
     */
    public void setEndTime(long newEndTime) {
        end = newEndTime;
    }

    /**
     * Checks for overlap (intersection) of this time span and timeSpan2.
     *
     * @param timeSpan2 other time span.
     * @return true if overlaps.
     */
    public boolean overlaps(TimeSpan timeSpan2) { 
        return start <= timeSpan2.end && timeSpan2.start <= end;
    }

    // XOR-decodes an embedded string with a repeating five-value key.
    private static String decode(String encoded) {
        char chars[] = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= '*';
                    break;
                case 1:
                    c ^= '\031';
                    break;
                case 2:
                    c ^= 'P';
                    break;
                case 3:
                    c ^= 'w';
                    break;
                default:
                    c ^= ' ';
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

    static {
        String encoded[] = { "", "", "", "" };
        String utf8_base64[] = new String[4];
        for (int i = 0; i < encoded.length; i++) {
            utf8_base64[i] = decode(encoded[i]);
        }
        utf8 = utf8_base64;

    }
}
