/*
 * Control point entity with an id, name and metadata, a hasTwoPoints flag, and two sets of lat,
 * lon and m values. One constructor leaves the coordinates unset and the other fills all six; with
 * no setters, every field stays fixed afterwards.
 */
package com.gallato.clientmodule;

import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;
import com.gallato.clientmodule.details.IdBaseNamed;
import com.gallato.clientmodule.metadata.DefaultMetadata;
import com.gallato.clientmodule.metadata.IMetadata;
import com.gallato.clientmodule.metadata.IMetadataContainer;

import java.util.UUID;

public class ControlPoint extends IdBaseNamed implements IMetadataContainer {
	/**
	 * Class-wide key source shared by all control points.
	 */
	private static final AttachmentKeys attKeys = new AttachmentKeys();
	public static AttKey newAttKey() { return attKeys.newKey(); }
	
	private final boolean hasTwoPoints;
	/**
	 * NaN marks a coordinate that the shorter constructor never set; test with Double.isNaN, since
	 * NaN never equals itself.
	 */
	private double lat1 = Double.NaN, lat2 = Double.NaN;
    private double lon1 = Double.NaN, lon2 = Double.NaN;
    /**
     * Unlike the coordinates, the m values default to 0.0, which cannot be told apart from a
     * supplied zero.
     */
    private double m1 = 0.0, m2 = 0.0;
	private final IMetadata metadata;

	protected ControlPoint(UUID id,
			String name, String metadata,
			boolean hasTwoPoints) {
		super(id, name);
		this.hasTwoPoints = hasTwoPoints;
		this.metadata = new DefaultMetadata(metadata);
	}
	
	/**
	 * Parameters are grouped by kind, lat1 and lat2 before lon1 and lon2, not paired per point, so
	 * callers must pass them in that order.
	 */
	protected ControlPoint(UUID id,
			String name, String metadata,
			boolean hasTwoPoints,
			double lat1, double lat2,
			double lon1, double lon2,
			double m1, double m2) {
		super(id, name);
		this.hasTwoPoints = hasTwoPoints;
		this.metadata = new DefaultMetadata(metadata);
		this.lat1 = lat1;
		this.lat2 = lat2;
		this.lon1 = lon1;
		this.lon2 = lon2;
		this.m1 = m1;
		this.m2 = m2;
	}
	
	public boolean getHasTwoPoints() { return hasTwoPoints; }
	public double getLat1() { return lat1; }
	public double getLat2() { return lat2; }
	public double getLon1() { return lon1; }
	public double getLon2() { return lon2; }
	public double getM1() { return m1; }
	public double getM2() { return m2; }

	@Override
	public IMetadata getMetadata() {
		return metadata;
	}
}
