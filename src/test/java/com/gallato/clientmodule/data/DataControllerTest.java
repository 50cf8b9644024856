/*
 * Drives DataController end to end on a replayed live-data text dump, on a stored block file and
 * with a race start-time file. It checks which listener calls and data callbacks arrive and in
 * what order. The helpers build dump lines and stored blocks from the same data objects, so each
 * test knows exactly what should arrive. runToEnd runs the controller on its own thread and fails
 * if run does not return within 20 s, which is how each test checks that stopping works. Further
 * tests cover DataControllerAsio started twice, unsubscribing on an empty dump, and
 * StartStopTimesContainer keeping only strictly newer data.
 */
package com.gallato.clientmodule.data;

import com.cydanex.asio.IOService;
import com.cydanex.client.io.DataControllerAsio;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataCompetitorPositionRaw;
import com.cydanex.dataflow.data.DataMarksPassed;
import com.cydanex.dataflow.data.DataSequenceMessage;
import com.cydanex.dataflow.data.PositionCompressed;
import com.cydanex.dataflow.livedata.ascii.LiveDataProviderAscii;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.LiveDataProviderFactory;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.StoredDataProviderEmpty;
import com.cydanex.dataflow.storeddata.stream.BlockFiles;
import com.cydanex.utils.TimeUtils;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.data.containers.CompetitorPositionRawContainer;
import com.gallato.clientmodule.data.containers.IDataHook;
import com.gallato.clientmodule.data.containers.ITimeObjectContainer;
import com.gallato.clientmodule.data.containers.MarkPassingsContainer;
import com.gallato.clientmodule.data.containers.MessageContainer;
import com.gallato.clientmodule.data.containers.StartStopTimesContainer;
import com.gallato.clientmodule.data.containers.TimestampContainer;
import com.gallato.clientmodule.setup.KeyValue;
import com.gallato.clientmodule.setup.KeyValueTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J2, J3 and J8: DataController on a replayed dump and on a stored file, and the race start file.
 */
public class DataControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Base sample time in milliseconds. Later samples are whole seconds after it.
     */
    static final long t1 = 1700000000000L;
    /**
     * The event and race ids as text, used in dump lines.
     */
    static final String event = KeyValueTest.event.toString(), race = KeyValueTest.race.toString();

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so a byte of -1 becomes "ff" and {9, 8} becomes
        // "0908".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** A dump line: recorded time, type, sample date and time, sequence or id, event [race], payload. */
    static String line(long recorded, int type, long time, Object seqOrId, String ids, byte[] payload) {
        // Fields are separated by spaces, and the type is hex without leading zeros, so 0x12
        // becomes "12". Each line ends with a newline.
        return recorded + " " + Integer.toHexString(type) + " " + TimeUtils.formatDate(time) + " " + seqOrId + " " + ids
                + " " + hex(payload) + "\n";
    }

    static DataCompetitorPositionRaw raw(long seq, long time, java.util.UUID comp) {
        // A fixed position, so a test can check the latitude 59.9.
        return new DataCompetitorPositionRaw(seq, time, comp, new PositionCompressed(10.5, 59.9, 0, 3.2, 90));
    }

    static DataMarksPassed marks(long time) {
        // One passing, of control point cp2, at the same time as the data.
        return new DataMarksPassed(KeyValueTest.comp1, time,
                new ArrayList<DataMarksPassed.Entry>(Arrays.asList(new DataMarksPassed.Entry(KeyValueTest.cp2, time))));
    }

    /** Runs the controller on a thread of its own; fails if run() does not return in time. */
    static void runToEnd(final DataController dc) throws Exception {
        Thread t = new Thread(dc);
        t.start();
        t.join(20000);
        // A thread still alive after 20 s means stopping never ended run.
        assertFalse("run() did not return", t.isAlive());
    }

    /** A Listener that records its calls. */
    static DataController.Listener recorder(final List<String> calls) {
        return recorder(calls, null);
    }

    /** A Listener that records its calls and runs atEnd, if any, when stored data ends. */
    static DataController.Listener recorder(final List<String> calls, final Runnable atEnd) {
        // Progress is not recorded, so calls keeps only the events whose order is checked. Both
        // error kinds are recorded as "error".
        return new DataController.Listener() {
            public void liveDataConnected() { calls.add("connected"); }
            public void liveDataDisconnected() { calls.add("disconnected"); }
            public void liveDataConnectError(String error) { calls.add("error"); }
            public void storedDataBegin() { calls.add("begin"); }
            // atEnd runs on whatever thread reports the end of stored data.
            public void storedDataEnd() { calls.add("end"); if (atEnd != null) atEnd.run(); }
            public void storedDataProgress(float val) { }
            public void storedDataError(String error) { calls.add("error"); }
            public void stopped() { calls.add("stopped"); }
        };
    }

    @Test
    public void liveDumpReachesTheContainers() throws Exception {
        Event e = KeyValue.setup(KeyValueTest.write(folder.newFile("event.txt"), KeyValueTest.params));
        Race r = e.getRaceById(KeyValueTest.race);
        String both = event + " " + race;
        File dump = folder.newFile("live.txt");
        // The sample times run t1, t1, t1 + 1000, t1 + 2000 and t1 + 3000, with the raw positions
        // at sequences 1 and 2.
        KeyValueTest.write(dump, "1000 connected\n"
                + line(101000, 0x21, t1, java.util.UUID.randomUUID(), event, new byte[] { 0 }) // waits 1 s
                + line(101000, 0x12, t1, 1, both, raw(1, t1, KeyValueTest.comp1).getDataSequenceTimeBytes().getBytes())
                + line(101000, 0x12, t1 + 1000, 2, both, raw(2, t1 + 1000, KeyValueTest.comp2).getDataSequenceTimeBytes().getBytes())
                + line(101000, 0x22, t1 + 2000, KeyValueTest.comp1, both, marks(t1 + 2000).getDataLatestBytes().getBytes())
                + line(101000, 0x15, t1 + 3000, 1, event,
                        new DataSequenceMessage(1, t1 + 3000, 2, 7, "h\u00e9llo", null).getDataSequenceTimeBytes().getBytes()));

        // Containers are attached before subscribing. The message container is created here so the
        // test can read it afterwards.
        CompetitorPositionRawContainer.attach(r, new TimestampContainer.Factory<CompetitorPositionRawData>());
        final TimestampContainer<MessageData> messages = new TimestampContainer<MessageData>();
        MessageContainer.attach(e, new ITimeObjectContainer.Factory<TimestampContainer<MessageData>>() {
            public TimestampContainer<MessageData> newContainer() { return messages; }
        });
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final DataController dc = new DataController(dump.toURI(), null, recorder(calls));
        // The hooks record each arrival, so the asserted list also checks their order.
        dc.add(CompetitorPositionRawContainer.subscribe(r, 0, Long.MAX_VALUE, new IDataHook<RaceCompetitor, CompetitorPositionRawData>() {
            public void gotData(RaceCompetitor obj, CompetitorPositionRawData data) { calls.add("raw " + obj.getCompetitor().getName()); }
        }));
        dc.add(MarkPassingsContainer.subscribe(r, new IDataHook<RaceCompetitor, MarkPassingsData>() {
            public void gotData(RaceCompetitor obj, MarkPassingsData data) { calls.add("marks " + data.getPassings().get(0).getControlPoint()); }
        }));
        dc.add(MessageContainer.subscribe(e, 0, Long.MAX_VALUE, new IDataHook<Event, MessageData>() {
            public void gotData(Event obj, MessageData data) { calls.add("message " + data.getText()); }
        }));
        dc.add(MessageData.subscribeOnline(e, new ICallbackData<Event, MessageData>() {
            public void gotData(Event obj, MessageData data, boolean isLiveData) {
                calls.add("online " + data.getText() + " " + isLiveData);
                // Stopping from inside the callback is what makes run return; without this
                // message, runToEnd fails.
                if ("LIVE STOP".equals(data.getText())) dc.stop(false);
            }
        }));
        // Requested before run, and expected as the very first call.
        dc.getUtcTime(new DataController.TimeListener() {
            public void gotUtcTime(long utcTime, long accuracy) { calls.add("time"); }
        });
        runToEnd(dc);

        assertEquals(Arrays.asList("time", "connected", "raw First Competitor", "raw Second Competitor", "marks Start",
                "message h\u00e9llo", "online LIVE STOP true", "stopped"), calls);
        RaceCompetitor rc1 = r.getRaceCompetitor(e.getCompetitorById(KeyValueTest.comp1));
        TimestampContainer<CompetitorPositionRawData> positions = CompetitorPositionRawContainer.get(rc1);
        // Only one raw position belongs to the first competitor.
        assertEquals(1, positions.size());
        assertEquals(59.9, positions.floor(t1).getLatitude(), 1e-4);
        assertEquals(t1 + 2000, MarkPassingsContainer.get(rc1).getTimestamp());
        assertEquals("h\u00e9llo", messages.floor(t1 + 3000).getText());
    }

    /** Stored raw positions and a mark passing of the race, as a file: URI. */
    static URI storedUri() throws Exception {
        // Written to a relative path under target and addressed by a file:/target URI. The
        // sequence block spans sequences 0..Integer.MAX_VALUE and times t1..t1 + 1000 with two
        // positions, and the latest block holds one mark passing at t1.
        new BlockFiles(new File("target/client-stored.bin"))
                .sequence(new TypeDescriptor(KeyValueTest.event, KeyValueTest.race, 0x12), 0, Integer.MAX_VALUE, t1, t1 + 1000,
                        Arrays.asList(raw(1, t1, KeyValueTest.comp1).getDataSequenceTimeBytes(),
                                raw(2, t1 + 1000, KeyValueTest.comp2).getDataSequenceTimeBytes()))
                .latest(new TypeDescriptor(KeyValueTest.event, KeyValueTest.race, 0x22), Arrays.asList(marks(t1).getDataLatestBytes()))
                .close();
        return new URI("file:/target/client-stored.bin");
    }

    @Test
    public void storedFileArrivesAsStoredData() throws Exception {
        Event e = KeyValue.setup(KeyValueTest.write(folder.newFile("event.txt"), KeyValueTest.params));
        final Race r = e.getRaceById(KeyValueTest.race);
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        DataController dc = new DataController(null, storedUri(), recorder(calls));
        // No live URI, so the controller has no live data.
        assertFalse(dc.hasLiveData());
        dc.add(CompetitorPositionRawData.subscribe(r, new ICallbackData<RaceCompetitor, CompetitorPositionRawData>() {
            public void gotData(RaceCompetitor obj, CompetitorPositionRawData data, boolean isLiveData) {
                calls.add("raw " + isLiveData);
            }
        }, 0, Long.MAX_VALUE));
        dc.add(MarkPassingsData.subscribe(r, new ICallbackData<RaceCompetitor, MarkPassingsData>() {
            public void gotData(RaceCompetitor obj, MarkPassingsData data, boolean isLiveData) {
                calls.add("marks " + isLiveData);
            }
        }));
        runToEnd(dc);
        // Both stored positions and the one passing arrive with isLiveData false. begin must come
        // before the first data, and stopped must come last.
        assertEquals(2, Collections.frequency(calls, "raw false"));
        assertEquals(1, Collections.frequency(calls, "marks false"));
        assertTrue(calls.toString(), calls.indexOf("begin") < calls.indexOf("raw false"));
        assertEquals("stopped", calls.get(calls.size() - 1));
        assertTrue(calls.contains("end"));
    }

    @Test
    public void stoppingStoredDataMidwayStillEndsTheRun() throws Exception {
        Race r = KeyValue.setup(KeyValueTest.write(folder.newFile("event.txt"), KeyValueTest.params)).getRaceById(KeyValueTest.race);
        // Another thread aborts stored data while the last fetch reports its end.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // An array lets the Runnable and the callbacks reach controllers that are still being
        // built.
        final DataController[] dc = new DataController[2];
        // atEnd runs inside storedDataEnd and calls stop(true) from another thread, waiting at
        // most 300 ms for it. Stopping therefore lands while the end is being reported, and run
        // must still finish with stopped.
        dc[0] = new DataController(null, storedUri(), recorder(calls, new Runnable() {
            public void run() {
                Thread stop = new Thread() {
                    public void run() { dc[0].stop(true); }
                };
                stop.start();
                try { stop.join(300); } catch (InterruptedException ex) { }
            }
        }));
        dc[0].add(MarkPassingsData.subscribe(r, new ICallbackData<RaceCompetitor, MarkPassingsData>() {
            public void gotData(RaceCompetitor obj, MarkPassingsData data, boolean isLiveData) { }
        }));
        runToEnd(dc[0]);
        assertEquals("stopped", calls.get(calls.size() - 1));

        // A subscription removed while its fetch runs.
        calls.clear();
        dc[1] = new DataController(null, storedUri(), recorder(calls));
        final TypeController[] marks = new TypeController[1];
        // The callback removes its own subscription on its first data, so the fetch carries on
        // without it.
        marks[0] = MarkPassingsData.subscribe(r, new ICallbackData<RaceCompetitor, MarkPassingsData>() {
            public void gotData(RaceCompetitor obj, MarkPassingsData data, boolean isLiveData) { dc[1].remove(marks[0]); }
        });
        dc[1].add(marks[0]);
        runToEnd(dc[1]);
        // The data callbacks record nothing, so exactly begin, end and stopped may appear, with no
        // error.
        assertEquals(Arrays.asList("begin", "end", "stopped"), calls);
    }

    @Test
    public void startingTwiceStillEnds() throws Exception {
        final IOService service = new IOService();
        // The live provider is built from a dump with only a connected line, the stored provider
        // is empty and the listener is null.
        DataControllerAsio dca = new DataControllerAsio(service, Executors.newSingleThreadExecutor(),
                LiveDataProviderFactory.createFromUri(KeyValueTest.write(folder.newFile("live.txt"), "1000 connected\n").toURI(), service, "TTCM", "id"),
                new StoredDataProviderEmpty(), null);
        // Each start is called twice. stopLive then runs from the test thread while the loop runs,
        // and the loop must still end within 10 s.
        dca.startLive();
        dca.startLive();
        dca.startStored();
        dca.startStored();
        Thread loop = new Thread() {
            public void run() { service.run(); }
        };
        loop.start();
        dca.stopLive();
        loop.join(10000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void emptyDumpUnsubscribesCleanly() throws Exception {
        IOService service = new IOService();
        // An empty dump file, where subscribe and then unsubscribe happen before run. run must
        // then return, and there is no timeout, so a hang stalls the test.
        LiveDataProviderAscii ascii = new LiveDataProviderAscii(service, folder.newFile("empty.txt"));
        TypeDescriptor descriptor = new TypeDescriptor(KeyValueTest.event, 0x32);
        ascii.subscribe(descriptor, new ILiveDataListener() {
            public void liveData(byte[] bytes) { }
        });
        ascii.unsubscribe(descriptor);
        service.run();
    }

    @Test
    public void raceStartFileGivesTheStartTime() throws Exception {
        File params = folder.newFile("event.txt");
        Event e = KeyValue.setup(KeyValueTest.write(params, KeyValueTest.params));
        Race r = e.getRaceById(KeyValueTest.race);
        // Placed in the folder that holds event.txt and named after the race id. The 1700 in the
        // file comes back as a start time of 1700000, that is 1000 times the value.
        KeyValueTest.write(new File(folder.getRoot(), "RaceStartTime-" + r.getId() + ".txt"), "1700\n");
        final BlockingQueue<StartStopTimesData> got = new LinkedBlockingQueue<StartStopTimesData>();
        // No listener is needed; the start time arrives through the subscription.
        DataController dc = new DataController(KeyValueTest.write(folder.newFile("live.txt"), "1000 connected\n").toURI(), null, null);
        dc.add(StartStopTimesData.subscribeRace(r, new ICallbackData<Race, StartStopTimesData>() {
            public void gotData(Race obj, StartStopTimesData data, boolean isLiveData) { got.add(data); }
        }));
        Thread run = new Thread(dc);
        run.start();
        // The callback runs on another thread, so the data is passed through a blocking queue and
        // the test waits up to 10 s for it.
        StartStopTimesData start = got.poll(10, TimeUnit.SECONDS);
        assertNotNull(start);
        assertEquals(1700000L, start.getStartTime());
        Thread poller = null;
        // Found by the class-name suffix. Stopping the controller must end this thread too.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("StartTimeFilePoller")) poller = t;
        dc.stop(false);
        run.join(10000);
        assertFalse(run.isAlive());
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void containerSetKeepsOnlyStrictlyNewerData() {
        Event e = new Event(KeyValueTest.event, "E");
        // A set is accepted only when its first argument is strictly greater than the stored one.
        // An equal 10 and a smaller 9 are refused, leaving start time 1, and 11 replaces it with
        // 7.
        assertTrue(StartStopTimesContainer.set(e, new StartStopTimesData(10, 1, 2)));
        assertFalse(StartStopTimesContainer.set(e, new StartStopTimesData(10, 3, 4)));
        assertFalse(StartStopTimesContainer.set(e, new StartStopTimesData(9, 5, 6)));
        assertEquals(1, StartStopTimesContainer.get(e).getStartTime());
        assertTrue(StartStopTimesContainer.set(e, new StartStopTimesData(11, 7, 8)));
        assertEquals(7, StartStopTimesContainer.get(e).getStartTime());
    }
}
