/*
 * Immutable timestamped position holding longitude, latitude, height, speed and direction, built
 * only from a PositionCompressed, with its time handled by TimeObject. Equality adds a tolerance
 * check of the five values to the TimeObject check, while the hash comes from TimeObject alone.
 */
package com.gallato.clientmodule.data;

import com.cydanex.dataflow.data.PositionCompressed;
import com.cydanex.utils.Comparators;
import com.cydanex.utils.MathUtils;
import com.cydanex.utils.StringUtils;

//All data of this object is double, that is 8 bytes
public class Position extends TimeObject {

	/**
	 * Tolerance used for every field comparison in equalDataEpsilon, whatever the field's unit.
	 */
	protected static final double epsilon = 1e-6;

	private final double longitude;
	private final double latitude;
	private final double height;
	private final double speed;
	private final double direction;

	private Position(long timestamp, double longitude, double latitude, double height, double speed, double direction) {
		super(timestamp);
		this.longitude = longitude;
		this.latitude = latitude;
		this.height = height;
		this.speed = speed;
		// Direction is stored after MathUtils.remainder with 360.0; the other values are kept as
		// given.
		this.direction = MathUtils.remainder(direction, 360.0);
	}
	
	protected Position(long timestamp, PositionCompressed pos) {
		this(timestamp, pos.getLon(), pos.getLat(), pos.getHeight(), pos.getSpeed(), pos.getDir());
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getHeight() {
		return height;
	}

	public double getSpeed() {
		return speed;
	}

	public double getDirection() {
		return direction;
	}

	private boolean equalDataEpsilon(Position that) {
		return Comparators.equalsEpsilon(this.longitude, that.longitude, epsilon)
				&& Comparators.equalsEpsilon(this.latitude, that.latitude, epsilon)
				&& Comparators.equalsEpsilon(this.height, that.height, epsilon)
				&& Comparators.equalsEpsilon(this.speed, that.speed, epsilon)
				&& Comparators.equalsEpsilon(this.direction, that.direction, epsilon);
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof check precedes the cast, so a TimeObject that is not a Position is
		// unequal even if super.equals accepts it.
		return super.equals(obj)
				&& obj instanceof Position
				&& equalDataEpsilon((Position)obj);
	}

	@Override
	public int hashCode() {
		// Only the TimeObject part is hashed because the doubles compare with tolerance; hashing
		// their exact values could give equal positions different hashes.
		return super.hashCode();
	}

	@Override
	public String toString() {
		return "time "+super.toString()+", lon "+StringUtils.double8decimals(longitude)+", lat "+StringUtils.double8decimals(latitude)
		+", height "+StringUtils.double8decimals(height)+", speed "+StringUtils.double8decimals(speed)+", dir "+StringUtils.double8decimals(direction);				
	}

}
