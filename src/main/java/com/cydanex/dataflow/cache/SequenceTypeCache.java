/*
 * Caches the sequence-numbered, timestamped records of one type in an ISeqTimeDataTable. Alongside
 * the table it tracks which sequence numbers are fully held and which time ranges are known to
 * hold data or known to be empty. Live records extend the coverage from the last live sequence;
 * stored data results and sequence-interval answers add coverage and empty ranges. The query
 * methods answer from these sets and report Done only when coverage proves completeness. All of
 * this state is guarded by the object's monitor.
 */
package com.cydanex.dataflow.cache;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.utils.IntInterval;
import com.cydanex.utils.IntIntervals;
import com.cydanex.utils.LongInterval;
import com.cydanex.utils.LongIntervals;
import com.cydanex.utils.Pair;
import com.cydanex.utils.TimeUtils;
import com.cydanex.utils.seqtimedatatable.DataItem;
import com.cydanex.utils.seqtimedatatable.ISeqTimeDataTable;
import com.cydanex.utils.seqtimedatatable.SeqTimeDataTableException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SequenceTypeCache extends TypeCache {
  private static final Logger logger = Logger.getLogger(SequenceTypeCache.class);

  private final boolean storedToCache;
  private final ISeqTimeDataTable table;
  /**
   * Sequence numbers for which the table holds everything that exists, including stretches
   * answered with no records.
   */
  private IntIntervals available = IntIntervals.empty;
  /**
   * Time ranges covered by cached records, paired with ranges known to have none; every change to
   * either set subtracts the other side's new ranges, so the two stay disjoint.
   */
  private LongIntervals timesWithData = LongIntervals.empty;
  private LongIntervals timesWithNoData = LongIntervals.empty;
  /**
   * Integer.MAX_VALUE means no live record has arrived since connecting or cleanup; latestLiveTime
   * is meaningful only otherwise.
   */
  private int latestLiveSeq = Integer.MAX_VALUE;
  private long latestLiveTime;

  public SequenceTypeCache(TypeDescriptor descriptor, ILiveDataProvider liveProvider, ISeqTimeDataTable table, boolean liveToCache, boolean storedToCache) {
    super(descriptor, liveProvider, liveToCache);
    this.storedToCache = storedToCache;
    this.table = table;
  }

  @Override
  public void liveDataToCache(byte[] bytes) {
    DataSequenceTimeBytes data = new DataSequenceTimeBytes(ByteBuffer.wrap(bytes), bytes.length);

    try {
      int seq = (int) data.getSequence();
      long timestamp = data.getTime();
      synchronized (this) {
        // Accepts the first live record or a strictly higher sequence; a repeated or lower
        // sequence is only logged.
        if ((latestLiveSeq == Integer.MAX_VALUE) || (seq > latestLiveSeq)) {
          table.insert(new DataItem(seq, timestamp, data.getBytes()));
          IntIntervals newSeqs;
          LongIntervals newTimes;
          if (latestLiveSeq == Integer.MAX_VALUE) {
            newSeqs = new IntIntervals(seq, seq);
            newTimes = new LongIntervals(timestamp, timestamp);
          }
          else {
            // Everything since the previous live record counts as covered: after sequence 10 at
            // time 1000, a record with sequence 13 at time 1500 adds sequences [11,13] and times
            // [1001,1500].
            newSeqs = new IntIntervals(latestLiveSeq + 1, seq);
            newTimes = new LongIntervals(latestLiveTime + 1, timestamp);
          }
          available = IntIntervals.union(available, newSeqs);
          timesWithData = LongIntervals.union(timesWithData, newTimes);
          timesWithNoData = LongIntervals.subtract(timesWithNoData, newTimes);
          latestLiveSeq = seq;
          latestLiveTime = timestamp;
        }
        else
          logger.warn("Decreasing sequence number for " + getDataDescriptor() + ": " + seq);
      }
    }
    catch (SeqTimeDataTableException ex) {
      logger.warn("liveDataToCache", ex);
    }
  }

  @Override
  public synchronized void liveDisconnected() {
    super.liveDisconnected();
    // Records missed while offline must not be bridged, so the next live record starts a new range
    // of its own.
    latestLiveSeq = Integer.MAX_VALUE;
  }

  /**
   * Smallest and largest timestamp seen within one requested sequence interval.
   */
  private static class TimeSpan {
    private long from;
    private long to;

    public TimeSpan(long first) {
      from = to = first;
    }

    public void add(long v) {
      if (v < from)
        from = v;
      else if (v > to)
        to = v;
    }
  }

  private static LongIntervals timeSpansToLongIntervals(Collection<TimeSpan> timeSpans) {
    LongIntervals ints = LongIntervals.empty;

    for (TimeSpan ts : timeSpans) {
      LongIntervals newInts = new LongIntervals(ts.from, ts.to);
      ints = LongIntervals.union(ints, newInts);
    }

    return ints;
  }

  protected void insert(SequenceDataResult data) {
    markDataActivity();
    if (storedToCache && !data.error()) {
      try {
        synchronized (this) {
          // Groups the timestamps by the result interval that encloses each record's sequence;
          // each group's span becomes one data time range.
          Map<IntInterval, TimeSpan> timeLimits = new HashMap<>();

          for (DataSequenceTimeBytes d : data.data) {
            int seq = (int) d.getSequence();
            long timestamp = d.getTime();
            table.insert(new DataItem(seq, timestamp, d.getBytes()));

            IntInterval key = data.intervals.enclosing(seq);
            if (key != null) {
              TimeSpan timespanForInterval = timeLimits.get(key);
              if (timespanForInterval == null)
                timeLimits.put(key, new TimeSpan(timestamp));
              else
                timespanForInterval.add(timestamp);
            }
            else
              logger.warn("Corrupt SequenceDataResult " + data);
          }

          // Whole result intervals become available, even stretches with no records, so they are
          // later answered as empty.
          available = IntIntervals.union(available, data.intervals);

          LongIntervals newTimes = timeSpansToLongIntervals(timeLimits.values());
          timesWithData = LongIntervals.union(timesWithData, newTimes);
          timesWithNoData = LongIntervals.subtract(timesWithNoData, newTimes);
        }
      }
      catch (SeqTimeDataTableException ex) {
        logger.warn("insert", ex);
      }
    }
  }

  protected void informSequenceInterval(long fromTime, long toTime, SequenceNumberResult data) {
    markDataActivity();
    // Only complete answers teach anything; error and partial results are ignored.
    if (storedToCache && data.done()) {
      synchronized (this) {
        LongIntervals none;
        // No sequences in the range means the whole queried time range has no data.
        if (data.sequenceInterval.isEmpty())
          none = new LongIntervals(fromTime, toTime);
        else {
          // Time before the first found record is empty: for a query over [0,1000] whose first
          // record is at 300, [0,299] is marked.
          none = new LongIntervals(fromTime, data.timeInterval.getFirst() - 1);
          // The tail after the last found record is marked only when cached data already reaches
          // beyond toTime; for example, with toTime 1000, a last record at 800 and cached data up
          // to 1200, [801,1000] is marked.
          if (!timesWithData.isEmpty() && (timesWithData.peekTail().getLast() > toTime))
            none = LongIntervals.union(none, new LongIntervals(data.timeInterval.getLast() + 1, toTime));
        }
        // Ranges already known to hold data are never marked empty.
        none = LongIntervals.subtract(none, timesWithData);
        timesWithNoData = LongIntervals.union(timesWithNoData, none);
      }
    }
  }

  /**
   * False when either value lies outside every range, since enclosing then yields null.
   */
  private boolean inSameLongInterval(LongIntervals lis, long v1, long v2) {
    LongInterval li1 = lis.enclosing(v1);
    LongInterval li2 = lis.enclosing(v2);
    return (li1 != null) && (li2 != null) && li1.equals(li2);
  }

  /**
   * Skips past a known-empty range to the first time after it; an empty range that reaches
   * Long.MAX_VALUE leaves nothing to find. The flag tells whether the probe time lies in known
   * data.
   */
  private Pair<DataItem, Boolean> findFromItem(long time) throws SeqTimeDataTableException {
    LongInterval encl = timesWithNoData.enclosing(time);
    if (encl != null) {
      time = encl.getLast();
      if (time == Long.MAX_VALUE)
        return null;
      // The first time after the empty range, which may lie in a range known to hold data.
      time++;
    }

    DataItem item = table.findFirstNotBefore(time);
    return (item == null) ? null : Pair.<DataItem, Boolean> make(item, timesWithData.contains(time));
  }

  private Pair<DataItem, Boolean> findToItem(long time) throws SeqTimeDataTableException {
    // While live data flows, any time after the last live record resolves to that record, counted
    // complete; the item carries no bytes because only its sequence and time are read.
    if (latestLiveSeq != Integer.MAX_VALUE) {
      if (time > latestLiveTime)
        return Pair.make(new DataItem(latestLiveSeq, latestLiveTime, null), true);
    }
    LongInterval encl = timesWithNoData.enclosing(time);
    if (encl != null) {
      time = encl.getFirst();
      if (time == Long.MIN_VALUE)
        return null;
      // The last time before the empty range, which may lie in a range known to hold data.
      time--;
    }

    DataItem item = table.findLastNotAfter(time);
    return (item == null) ? null : Pair.<DataItem, Boolean> make(item, timesWithData.contains(time));
  }

  public SequenceNumberResult getSequenceInterval(long fromTime, long toTime) {
    markDataActivity();
    try {
      synchronized (this) {
        // A reversed range, or one whose two ends fall in the same empty range, holds no data.
        if ((fromTime > toTime) || inSameLongInterval(timesWithNoData, fromTime, toTime))
          return SequenceNumberResult.empty;
        Pair<DataItem, Boolean> fromItem = findFromItem(fromTime);
        if (fromItem == null)
          return SequenceNumberResult.unknown;
        Pair<DataItem, Boolean> toItem = findToItem(toTime);
        if (toItem == null)
          return SequenceNumberResult.unknown;

        // Done only when both probe times lay inside ranges known to hold data; otherwise the
        // table may be missing records at the edges.
        StoredDataResult.Code code = ((boolean) fromItem.second() && (boolean) toItem.second()) ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete;

        return SequenceNumberResult.make(code, fromItem.first().getSequence(), fromItem.first().getTime(), toItem.first().getSequence(), toItem.first().getTime());
      }
    }
    catch (SeqTimeDataTableException ex) {
      logger.warn("getSequenceInterval", ex);
      return SequenceNumberResult.error;
    }
  }

  /**
   * Serves only the part of the request that is available, and at most max_count rows from its
   * first interval per call.
   */
  public synchronized SequenceDataResult getCachedSequenceDataCached(IntIntervals intervals, int max_count) {
    intervals = IntIntervals.intersection(intervals, available);
    if (intervals.isEmpty() || (max_count <= 0))
      return new SequenceDataResult(StoredDataResult.Code.Done);
    else {
      markDataActivity();
      try {
        IntInterval head = intervals.peekHead();
        List<DataItem> items = table.find(head.getFirst(), head.getLast(), max_count);
        // The head interval has no rows, so it is reported as received with no data; the result is
        // Done once no other interval remains.
        if ((items == null) || items.isEmpty()) {
          IntIntervals received = new IntIntervals(head);
          intervals = IntIntervals.subtract(intervals, received);
          return new SequenceDataResult(null, received, intervals.isEmpty() ? StoredDataResult.Code.Done : StoredDataResult.Code.NotComplete);
        }
        else {
          List<DataSequenceTimeBytes> data = new ArrayList<>(items.size());
          for (DataItem item : items)
            data.add(new DataSequenceTimeBytes(item.getSequence(), item.getTime(), item.getBytes()));
          // Received ends at the last returned sequence: with head [5,100] and rows returned for
          // 5..14, received is [5,14]. This is always NotComplete, even when the head is fully
          // covered.
          int last = (int) data.get(data.size() - 1).getSequence();
          IntIntervals received = new IntIntervals(head.getFirst(), last);
          return new SequenceDataResult(data, received, StoredDataResult.Code.NotComplete);
        }
      }
      catch (SeqTimeDataTableException ex) {
        logger.warn("getSequenceData", ex);
        return new SequenceDataResult(StoredDataResult.Code.Error);
      }
    }
  }

  @Override
  public synchronized void cleanup() {
    try {
      // A failed clear is only logged; the tracking sets are still reset.
      table.clear();
    }
    catch (SeqTimeDataTableException ex) {
      logger.warn("cleanup", ex);
    }
    available = IntIntervals.empty;
    // The time coverage and the live position described the cleared rows.
    timesWithData = LongIntervals.empty;
    timesWithNoData = LongIntervals.empty;
    latestLiveSeq = Integer.MAX_VALUE;
  }

  private static String intToString(int v) {
    return (v == Integer.MAX_VALUE) ? "?" : Integer.toString(v);
  }

  private static String timeToString(long v) {
    // The open-ended bounds print as -inf and inf instead of being formatted as dates.
    return (v == Long.MIN_VALUE) ? "-inf" : ((v == Long.MAX_VALUE) ? "inf" : TimeUtils.formatDate(v));
  }

  private static String timeIntervalToString(LongInterval li) {
    return "[" + timeToString(li.getFirst()) + ", " + timeToString(li.getLast()) + "]";
  }

  private static String timeIntervalsToString(LongIntervals timeints) {
    String res = new String();
    // Walks the set by repeatedly removing its head range, which works on the local reference and
    // leaves the caller's set untouched.
    while (!timeints.isEmpty()) {
      LongInterval li = timeints.peekHead();
      timeints = LongIntervals.subtract(timeints, new LongIntervals(li));
      if (!res.isEmpty())
        res += " ";
      res += timeIntervalToString(li);
    }
    return res;
  }

  @Override
  public synchronized String toString() {
    return "Sequence " + super.toString() + " latest:" + intToString(latestLiveSeq) + " available: " + available + " " + timeIntervalsToString(timesWithData) + " void: "
        + timeIntervalsToString(timesWithNoData);
  }
}
