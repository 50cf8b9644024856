/*
 * A route for one identifier: an ordered list of control point UUIDs, serialized as 16 bytes per
 * point with no count. The number of points therefore follows from the payload length alone. A
 * route is built from a list or decoded from the payload of a DataLatestBytes through the private
 * constructors. Point order is kept exactly as given, with no sorting.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.ProtocolException;
import com.cydanex.utils.CollectionUtils;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// route is a sequence of control points
public class DataRoute extends IDataLatest
{
    private final List<UUID> points;

    public DataRoute(UUID route_id, long timestamp, List<UUID> points)
    {
        super(route_id, timestamp);
        this.points = CollectionUtils.getNonEmptyList(points);
    }

    public DataRoute(DataLatestBytes data)
    {
        this(data.getIdentifier(), data.getTimestamp(), data.getBytes());
    }

    private DataRoute(UUID competitor_id, long timestamp, ByteBuffer buffer, int size)
    {
        super(competitor_id, timestamp);
        
        // The payload must hold whole UUIDs. For example, 48 bytes yields 3 points, while 40 bytes
        // throws ProtocolException.
        if (size % 16 != 0)
            throw new ProtocolException("DataRoute");
        
        int count = size / 16;
        
        this.points = new ArrayList<UUID>(count);
        
        while (count-- != 0)
            this.points.add(Helpers.getUUID(buffer));
    }

    private DataRoute(UUID competitor_id, long timestamp, byte[] bytes)
    {
        this(competitor_id, timestamp, ByteBuffer.wrap(bytes), bytes.length);
    }

    @Override
    public int this_size()
    {
        // No count prefix is written, so the size is simply 16 bytes per point.
        return points.size() * 16;
    }

    public List<UUID> getPoints()
    {
        return points;
    }

    @Override
    public void this_to_buffer(ByteBuffer buffer)
    {
        // Points are written in list order, which the buffer constructor reproduces when reading.
        for (UUID p : points)
            Helpers.putUUID(buffer, p);
    }

    @Override
    public int id()
    {
        return DataTypes.Route;
    }
    
    @Override
    public String toString()
    {
        return "Route " + super.toString() + ", points " + points.size();
    }

    @Override
    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof DataRoute))
            return false;

        DataRoute that = (DataRoute)other;

        return super.equals(other) && Comparators.equalObjects(points, that.points);
    }

    @Override
    public int hashCode()
    {
        // Hashes on the identifier and timestamp from IDataLatest, which equal routes share.
        return super.hashCode();
    }
}
