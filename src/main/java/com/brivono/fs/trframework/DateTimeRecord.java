/*
 * Holds minute, hour, day, month and year. parse fills them from six BCD bytes at an offset: one
 * byte each for minute, hour, day and month, then two bytes for the year. It returns 6, the number
 * of bytes consumed. toMillis and toString pass the fields to DateTimeUtils with seconds fixed at
 * 0.
 */
package com.brivono.fs.trframework;

final class DateTimeRecord {
    public int minute = 0;
    public int hour = 0;
    public int day = 0;
    public int month = 0;
    public int year = 0;

    public DateTimeRecord() {
        this(0, 0, 0, 0, 0);
    }

    public int parse(byte[] bytes, int offset) {
        this.minute = ByteCodec.readBcd8(bytes, offset + 0);
        this.hour = ByteCodec.readBcd8(bytes, offset + 1);
        this.day = ByteCodec.readBcd8(bytes, offset + 2);
        this.month = ByteCodec.readBcd8(bytes, offset + 3);
        this.year = ByteCodec.readBcd16(bytes, offset + 4);
        return 6;
    }

    @Override
    public String toString() {
        return DateTimeUtils.formatCompact(this.year, this.month, this.day, this.hour, this.minute, 0);
    }

    public DateTimeRecord(int year, int month, int day, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    public long toMillis() {
        return DateTimeUtils.toMillisUtc(this.year, this.month, this.day, this.hour, this.minute, 0);
    }

}
