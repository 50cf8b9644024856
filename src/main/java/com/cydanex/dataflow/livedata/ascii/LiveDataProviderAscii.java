/*
 * Replays a recorded text dump as if it were a live feed, driven entirely on the IOService. The
 * constructor opens the file and queues a first read. Each read processes one line and then arms a
 * one-shot timer whose delay is the recorded gap divided by speedup, and the timer's handler reads
 * the next line, so the chain repeats until end of file. The public mutators only queue callbacks
 * on the service, so the subscription table, the listener list and the replay state change on the
 * same thread as the replay. Lines either toggle the connection state or carry data frames, which
 * go to the listener subscribed for their descriptor.
 */
package com.cydanex.dataflow.livedata.ascii;

import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.Timer;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataOnlineMessage;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.IData;
import com.cydanex.dataflow.livedata.provider.IConnectionListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataListener;
import com.cydanex.dataflow.livedata.provider.ILiveDataProvider;
import com.cydanex.dataflow.livedata.provider.ITimeOfServer;
import com.cydanex.dataflow.livedata.provider.Subscriptions;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LiveDataProviderAscii implements ILiveDataProvider {

    private static final Logger logger = Logger.getLogger(LiveDataProviderAscii.class);
    /**
     * Replay runs this many times faster than recorded, so a 2500 ms gap between lines becomes a
     * 25 ms timer.
     */
    private static final long speedup = 100;
    private final IOService service;
    private final BufferedReader reader;
    private final Subscriptions subs = new Subscriptions();
    private final List<IConnectionListener> connectionListeners = new LinkedList<IConnectionListener>();
    /**
     * Holds every event id seen in a data line, so the end-of-file stop message can reach each of
     * them.
     */
    private final Set<UUID> events = new HashSet<UUID>();
    private Timer timer;
    /**
     * -1 marks that no line has been timed yet, so the first line gets no delay.
     */
    private long currentTime = -1;
    private boolean online = false;
    private final IHandleCustomCallback customCallback = 
            new IHandleCustomCallback() {
                public void handle_custom_callback() {
                    read_and_process_line();
                }
            };
    private final IHandleTimeout handleTimeout = 
            new IHandleTimeout() {
                public void handle_timeout(IOError error) {
                    // A non-OK result reads no further line, which ends the replay chain.
                    if (error.isOK()) {
                        read_and_process_line();
                    }
                }
            };

    public LiveDataProviderAscii(IOService service, File dumpfile) throws FileNotFoundException {
        this.service = service;
        this.reader = new BufferedReader(new FileReader(dumpfile));
        // Replay starts as soon as the service runs its custom callbacks, without waiting for a
        // subscriber.
        service.add_custom_callback(customCallback);
    }

    public String getIdentifier() {
        return "Ascii";
    }

    public void getTimeOfServer(ITimeOfServer callback) {
        // Reports the local UTC clock as the server time.
        callback.gotTimeOfServer(TimeUtils.getUTCTime(), 0);
    }

    public void addConnectionListener(final IConnectionListener listener) {
        service.add_custom_callback(new IHandleCustomCallback() {
            public void handle_custom_callback() {
                connectionListeners.add(listener);
                // A listener added after a "connected" line is told at once, so it does not miss
                // the current state.
                if (online) {
                    listener.connected();
                }
            }
        });
    }

    public void removeConnectionListener(final IConnectionListener listener) {
        service.add_custom_callback(new IHandleCustomCallback() {
            public void handle_custom_callback() {
                connectionListeners.remove(listener);
            }
        });
    }

    public void subscribe(final TypeDescriptor descriptor, final ILiveDataListener listener) {
        service.add_custom_callback(new IHandleCustomCallback() {
            public void handle_custom_callback() {
                try {
                    // A second subscribe for the same descriptor is logged and ignored, and the
                    // first listener stays in place.
                    subs.setListener(descriptor, listener);
                } catch (Subscriptions.AlreadySet ex) {
                    logger.warn(null, ex);
                }
            }
        });
    }

    public void unsubscribe(final TypeDescriptor descriptor) {
        service.add_custom_callback(new IHandleCustomCallback() {
            public void handle_custom_callback() {
                try {
                    subs.clearListener(descriptor);
                    if (subs.isEmpty()) {
                        // Stops replay once nobody listens; it is not resumed by later subscribes,
                        // so the file is closed too. An empty file never set the timer.
                        if (timer != null) {
                            timer.cancel();
                        }
                        try {
                            reader.close();
                        } catch (IOException ex) {
                        }
                    }
                } catch (Subscriptions.NotSet ex) {
                    logger.warn(null, ex);
                }
            }
        });
    }

    private static byte[] hexStringToBytes(String st) {
        // Two hex digits make one byte; with an odd length the last digit is dropped, because the
        // loop needs a full pair.
        byte[] bytes = new byte[st.length() / 2];
        for (int i = 0; i + 1 < st.length(); i += 2) {
            int v = 16 * Character.digit(st.charAt(i), 16) + Character.digit(st.charAt(i + 1), 16);
            // Maps 128..255 into the signed byte range, so "ff7f" gives -1 and 127.
            if (v >= 128) {
                v -= 256;
            }
            bytes[i / 2] = (byte) v;
        }
        return bytes;
    }

    private void read_and_process_line() {
        String line = readline();
        if (line != null) {
            long delta = process_line(line) / speedup;
            // The wait uses the gap between this line and the one before it, so each recorded gap
            // is applied after its line. An ignored line returns 0, so the next line follows at
            // once.
            timer = Asio.waitFromNowOnce(service, new Duration(delta, Duration.Unit.MILLISECONDS), handleTimeout);
        } else {
            // file stop
            final int type = DataTypes.OnlineMessage;
            final byte[] data = DataHelper.dataToBytes(
                    new DataOnlineMessage(TimeUtils.getUTCTime(), 0, 0, "LIVE STOP", null));
            for (UUID event : events) {
                ILiveDataListener listener = subs.getListener(new TypeDescriptor(event, type));
                if (listener != null) {
                    listener.liveData(data);
                }
            }
        }
    }

    private long process_line(String line) {
        line = line.trim();
        if (line.isEmpty()) {
            return 0;
        }
        // Expected fields are a timestamp followed by either a connected/disconnected word, or by
        // a hex type, date, time, sequence number or id, event UUID, optional race UUID and
        // optional hex payload.
        String[] items = line.split(" ");
        // time stamp is first item on each line
        long delta = 0;
        if (items.length >= 1) {
            long time = Long.parseLong(items[0]);
            // With timestamps 1000 and then 3500, the second line yields 2500; the first yields 0
            // because currentTime is still -1.
            delta = (currentTime <= 0) ? 0 : time - currentTime;
            currentTime = time;
        }
        // A repeated "connected" while already online fails this test and the next, and falls
        // through to the ignored warning.
        if ((items.length == 2)
                && ("connected".equalsIgnoreCase(items[1]))
                && !online) {
            online = true;
            for (IConnectionListener listener : connectionListeners) {
                listener.connected();
            }
            return delta;
        } else if ((items.length == 2)
                && ("disconnected".equalsIgnoreCase(items[1]))
                && online) {
            online = false;
            for (IConnectionListener listener : connectionListeners) {
                listener.disconnected();
            }
            return delta;
        } else if (online && (items.length >= 6) && (items.length <= 8)) {
            int type = Integer.parseInt(items[1], 16);
            long sampletime = TimeUtils.parseDate(items[2] + " " + items[3]).getTime();
            UUID event = UUID.fromString(items[5]);
            // The seventh field counts as a race only if it has UUID shape, 36 characters with a
            // dash at index 8; otherwise it is taken as the payload.
            UUID race = (items.length >= 7)
                    && (items[6].length() == 36)
                    && (items[6].charAt(8) == '-')
                    ? UUID.fromString(items[6]) : null;
            // Six fields, or eight fields without a race, leave the payload null.
            byte[] bytes = ((race == null) && (items.length == 7))
                        ? hexStringToBytes(items[6])
                        : (race != null) && (items.length == 8)
                        ? hexStringToBytes(items[7]) : null;
            IData data = null;
            // Sequence types take a numeric counter from the fifth field and latest types take a
            // UUID; any other type builds no data, and the line is logged as ignored.
            if (DataTypes.isSequenceTimeType(type)) {
                long seq = Long.parseLong(items[4]);
                data = new DataSequenceTimeBytes(seq, sampletime, bytes);
            } else if (DataTypes.isLatestType(type)) {
                UUID id = UUID.fromString(items[4]);
                data = new DataLatestBytes(id, sampletime, bytes);
            }
            // The event is recorded even when the type is unknown, so it still receives the stop
            // message.
            events.add(event);
            if (data != null) {
                byte[] databytes = DataHelper.dataToBytes(data);
                // Lines with a race are routed by event, race and type; the others are routed by
                // event and type only.
                ILiveDataListener listener = (race != null)
                        ? subs.getListener(new TypeDescriptor(event, race, type))
                        : subs.getListener(new TypeDescriptor(event, type));
                if (listener != null) {
                    listener.liveData(databytes);
                }
                return delta;
            }
        }
        logger.warn("Ignored: " + line);
        // Zero means the next line is read without waiting.
        return 0;
    }

    private String readline() {
        String line = null;
        try {
            // The reader is closed at end of file or on a read error. Both cases return null,
            // which ends the replay with the stop message.
            line = reader.readLine();
            if (line == null) {
                reader.close();
            }
        } catch (IOException ex) {
            logger.error(null, ex);
            try {
                reader.close();
            } catch (IOException ex2) {
            }
        }
        return line;
    }
}
