/*
 * Packs a geographic position into 16 bytes: longitude and latitude as ints in units of 1e-7
 * degrees, height as a float, and speed and direction as shorts in tenths. One constructor encodes
 * doubles and the other reads the layout that to_buffer writes, while the getters scale the values
 * back to doubles.
 */
package com.cydanex.dataflow.data;

import java.nio.ByteBuffer;

public class PositionCompressed {

    private final int lon;
    private final int lat;
    private final float height;
    private final short speed;
    private final short dir;

    public PositionCompressed(double lon, double lat, double height, double speed, double dir) {
        // adjust speed and direction
        if (speed < 0.0) {
            speed = 0.0;
        } else if (speed > 3276.7000000000003) {
            speed = 3276.7000000000003;
        }
        // Java's remainder keeps the sign, so 370 becomes 10, while -10 stays -10 and is stored as
        // -100.
        dir = dir % 360;
        // The cast truncates toward zero, so 12.34567891 degrees becomes 123456789; 180 degrees
        // (1.8e9) still fits in an int.
        this.lon = (int) (lon * 1e7);
        this.lat = (int) (lat * 1e7);
        this.height = (float) height;
        this.speed = (short) (speed * 10);
        this.dir = (short) (dir * 10);
    }

    public PositionCompressed(ByteBuffer buffer) {
        lon = buffer.getInt();
        lat = buffer.getInt();
        height = buffer.getFloat();
        speed = buffer.getShort();
        dir = buffer.getShort();
    }

    public int size() {
        // Must match the bytes written by to_buffer: two ints, one float and two shorts.
        return (4 + 4 + 4 + 2 + 2);
    }

    public void to_buffer(ByteBuffer buffer) {
        buffer.putInt(lon);
        buffer.putInt(lat);
        buffer.putFloat(height);
        buffer.putShort(speed);
        buffer.putShort(dir);
    }

    public double getLon() {
        return lon * 1e-7;
    }

    public double getLat() {
        return lat * 1e-7;
    }

    public double getSpeed() {
        return speed * 0.1;
    }

    public double getDir() {
        return dir * 0.1;
    }

    public double getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "<lon " + getLon() + " lat " + getLat() + " height " + getHeight() + " speed " + getSpeed() +
                " dir " + getDir() + ">";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PositionCompressed) {
            final PositionCompressed that = (PositionCompressed) o;
            return (this.lon == that.lon) && (this.lat == that.lat)
                    && (this.speed == that.speed) && (this.dir == that.dir)
                    && (this.height == that.height);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the position fields, so equal objects still get equal hashes.
        return 41 * lon + lat;
    }

}
