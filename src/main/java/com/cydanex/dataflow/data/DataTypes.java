/*
 * Defines the type codes for data records and helpers that classify them. The high nibble of a
 * code selects how the record is kept: appended sequence/time data, latest value only, or online.
 * The low nibble picks the variant. Record classes return these codes from id(), and the static
 * arrays group the codes used by event items and race items.
 */
package com.cydanex.dataflow.data;

public class DataTypes
{
    public static final long protocolStoredDataProviderTCP = 1;
    
    /*
        4 bits for base type
        4 bits for variant
    */
    
    // sequenced/timed data - appended to list
    private static final int SequenceTimeFlag = 0x10;
    
    // other data - latest only
    private static final int LatestFlag = 0x20;
    
    // other online data - others only
    private static final int OnlineFlag = 0x30;
    
    // for masking out the variant
    private static final int FlagMask = 0xf0;
    
    /**
     * Each code combines a flag with a variant. For example, SequenceTimeBytes is 0x10 | 1 = 0x11.
     */
    public static final int SequenceTimeBytes = SequenceTimeFlag | 1;
    
    public static final int CompetitorPositionRaw = SequenceTimeFlag | 2;
    public static final int CompetitorPositionSnapped = SequenceTimeFlag | 3;
    public static final int ControlPointPosition = SequenceTimeFlag | 4;
    public static final int SequenceMessage = SequenceTimeFlag | 5;
    
    public static final int CompetitorPositionOffset = SequenceTimeFlag | 6;
    
    public static final int LatestBytes = LatestFlag | 1;

    /**
     * MarksPassed is 0x22. isLatestType masks it with 0xf0 to get 0x20 and so returns true.
     */
    public static final int MarksPassed = LatestFlag | 2;
    public static final int Route = LatestFlag | 3;
    public static final int StartStopTimes = LatestFlag | 4;
    public static final int LatestMessage = LatestFlag | 5;
    
    public static final int OnlineBytes = OnlineFlag | 1;
    
    public static final int OnlineMessage = OnlineFlag | 2;
    
    public static String dataTypeToString(int type)
    {
        switch (type)
        {
            case CompetitorPositionRaw: return "CompetitorPositionRaw";
            case CompetitorPositionSnapped: return "CompetitorPositionSnapped";
            case ControlPointPosition: return "ControlPointPosition";
            case MarksPassed: return "MarksPassed";
            case Route: return "Route";
            case SequenceMessage: return "SequenceMessage";
            case SequenceTimeBytes: return "SequenceTimeBytes";
            case StartStopTimes: return "StartStopTimes";
            case LatestMessage: return "LatestMessage";
            case OnlineMessage: return "OnlineMessage";
            case LatestBytes: return "LatestBytes";

            // Codes that have no case land here, shown in hex; for example, 0x99 gives "Unknown
            // (99)".
            default: return "Unknown (" + Integer.toHexString(type) + ")";
        }
    }
    
    /**
     * Only the high nibble is compared, so any variant from 0 to 15 under a flag matches, whether
     * or not it is defined above.
     */
    public static boolean isSequenceTimeType(int type)
    {
        return (type & FlagMask) == SequenceTimeFlag;
    }
    
    public static boolean isLatestType(int type)
    {
        return (type & FlagMask) == LatestFlag;
    }

    public static boolean isOnlineType(int type)
    {
        return (type & FlagMask) == OnlineFlag;
    }
    
    /////////////////////////////////
    ////// common type lists /////
    
    // data used by event items
    public static final int[] eventLatestTypes =
    {
        StartStopTimes, LatestMessage
    };

    /**
     * Sequence codes used by event items.
     */
    public static final int[] eventSequenceTypes =
    {
        ControlPointPosition, SequenceMessage
    };

    // data used by race items
    public static final int[] raceLatestTypes =
    {
        StartStopTimes, MarksPassed, Route, LatestMessage
    };

    /**
     * Sequence codes used by race items; SequenceMessage also appears in the event list.
     */
    public static final int[] raceSequenceTypes =
    {
        CompetitorPositionRaw, CompetitorPositionSnapped, SequenceMessage
    };
}
