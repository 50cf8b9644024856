/*
 * Serves stored-data requests by reading one URL stream of blocks on a single background worker.
 * Callers enqueue a request and block on its result. The worker opens the stream, hands each block
 * to pending requests of the same type, and on the first full pass builds a per-type index in
 * availData. At end of stream the index is offered to the remaining requests, which either finish
 * or trigger another pass from the start; once the index exists, new requests may be answered from
 * it before any read. An exception reports an error to all pending and queued requests and drops
 * the index.
 */
package com.cydanex.dataflow.storeddata.url;

import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.dataflow.storeddata.AbstractStoreDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.dataflow.storeddata.stream.Block;
import com.cydanex.dataflow.storeddata.stream.BlockHeader;
import com.cydanex.dataflow.storeddata.stream.BlockIO;
import com.cydanex.utils.IntIntervals;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StoredDataProviderUrl extends AbstractStoreDataProvider {

    private static final Logger logger = Logger.getLogger(StoredDataProviderUrl.class);

    /**
     * Owns the requests list; it is used only from this worker's methods, as is availData.
     */
    private class WorkerThread implements Runnable {

        private final List<Request> requests = new LinkedList<Request>();

        /**
         * With an index, a request whose type has no entry, or which setInfo completes, is
         * finished at once; otherwise it waits for blocks.
         */
        private void addNewRequest(Request r) {
            if (hasAvailData) {
                TypeInfo info = availData.get(r.getDescriptor());
                if (info == null || r.setInfo(info)) {
                    // sequence not available or complete 
                    r.finish();
                    return;
                }
            }
            requests.add(r);
        }

        private boolean addWaitingRequests() {
            // non-blocking add all waiting requests
            for (Request r; (r = newtasks.poll()) != null;) {
                addNewRequest(r);
            }
            return !requests.isEmpty();
        }

        /**
         * Waits up to duration ms for a request only while none is pending, then drains the rest
         * of the queue. It returns false when the wait ends with nothing pending, and readBlocks
         * then abandons the stream. Requests answered straight from the index do not count as
         * pending, so the wait continues for the remaining time.
         */
        private boolean addRequests(long duration) throws InterruptedException {
            long stop = System.currentTimeMillis() + duration;
            while (requests.isEmpty()) {
                long wait = stop - System.currentTimeMillis();
                if (wait <= 0) {
                    break;
                }
                Request r = newtasks.poll(wait, TimeUnit.MILLISECONDS);
                if (r == null) {
                    return false;
                }
                addNewRequest(r);
            }

            return addWaitingRequests();
        }

        /**
         * Index entries are created on demand, one per descriptor.
         */
        private void updateAvailData(Block block) {
            TypeDescriptor descriptor = block.getTypeDescriptor();
            TypeInfo info = availData.get(descriptor);
            if (info == null) {
                info = new TypeInfo();
                availData.put(descriptor, info);
            }
            info.addBlockInfo(block);
        }

        /**
         * Runs at end of stream on every pass. It applies the finished index to requests that were
         * waiting, so each one finishes or continues on the next pass.
         */
        private void setAvailData() {
            Iterator<Request> iter = requests.iterator();
            while (iter.hasNext()) {
                Request r = iter.next();
                TypeInfo info = availData.get(r.getDescriptor());
                if (info == null || r.setInfo(info)) {
                    r.finish();
                    iter.remove();
                }
            }
            hasAvailData = true;
        }

        private void clearAvailData() {
            availData.clear();
        }

        /**
         * Reads blocks until end of stream, admitting newly queued requests before each block so
         * that every block reaches each pending request of its type. A null block throws, and run
         * turns that into errors for all requests.
         */
        private void readBlocks(DataInput in) throws Exception {
            try {
                for (int i = 0;; ++i) {
                    if (storedDataProgress != null)
                    {
                        storedDataProgress.progress(i, 100L);
                    }
                    BlockHeader header = new BlockHeader(in);
                    Block block = BlockIO.readBlock(in, header, true);
                    if (block == null) {
                        throw new Exception("Corrupt data");
                    }
                    // After one second with no pending request the stream is dropped. A partial
                    // index is cleared because it would miss the rest of the stream.
                    if (!addRequests(1000L)) {                        
                        if (!hasAvailData) {
                            clearAvailData();
                        }
                        return;
                    }
                    // The index is built only during the first complete pass; later passes only
                    // feed requests.
                    if (!hasAvailData) {
                        updateAvailData(block);
                    }
                    Iterator<Request> iter = requests.iterator();
                    while (iter.hasNext()) {
                        Request r = iter.next();
                        // A request that returns true is finished and removed, so it sees no
                        // further blocks.
                        if (r.getDescriptor().equals(block.getTypeDescriptor()) && r.process(block)) {
                            r.finish();
                            iter.remove();
                        }
                    }
                }
            } catch (EOFException ex) {
                // done; a request that reads to the end, such as FirstLastRequest, finishes here
                // on a later pass too
                setAvailData();
            }
        }

        @Override
        public void run() {
            logger.debug("BEGIN worker thread");
            try {
                for (;;) {
                    // Checking the queue and clearing workerRunning under the lock pairs with
                    // newRequestHelper, so a request added concurrently is either seen here or
                    // starts a new worker.
                    synchronized (newtasks) {
                        if( ! addWaitingRequests()) {
                            workerRunning=false;
                           break;
                        }
                    }
                    // Each iteration is one pass from the start of the stream; requests left after
                    // setAvailData are read again.
                    while (!requests.isEmpty()) {
                        logger.debug("Opening " + url);
                        URLConnection connection = url.openConnection();
                        connection.setUseCaches(false);
                        DataInputStream is = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                        // Counts each opened connection; getRequestStatus reports the count.
                        opens.incrementAndGet();
                        try {
                            readBlocks(is);
                        } finally {
                            logger.debug("Closing " + url);
                            is.close();
                        }
                    }
                }
            } catch (Exception ex) {
                logger.warn("Reporting error to " + requests.size() + " requests", ex);
                // hasAvailData is cleared before draining, so queued requests are not checked
                // against the discarded index; they get an error result along with the pending
                // ones.
                hasAvailData = false;
                availData.clear();
                synchronized (newtasks) {
                    addWaitingRequests();
                    for (Request r : requests) {
                        r.error();
                    }
                    workerRunning = false;
                }
            }

            logger.debug("END worker thread");
        }
    };
    /**
     * Hand-off queue from callers to the worker; its monitor also guards workerRunning.
     */
    private final BlockingQueue<Request> newtasks = new LinkedBlockingQueue<Request>();

    private final URL url;
    private final Map<TypeDescriptor, TypeInfo> availData = new HashMap<TypeDescriptor, TypeInfo>(); // assume reflexive equals
    private final AtomicInteger opens = new AtomicInteger();
    /**
     * Set after the first full pass; while it is false, blocks are recorded into availData.
     */
    private boolean hasAvailData = false;
    private boolean workerRunning = false;

    public StoredDataProviderUrl(URL url) {
        this.url = url;
    }

    /**
     * Enqueues under the newtasks lock and starts a worker only if none is running, then blocks
     * until a result arrives. An exception, such as an interrupt while waiting, returns the
     * request's error result.
     */
    private StoredDataResult newRequestHelper(Request req) {
        try {
            synchronized (newtasks) {
                newtasks.add(req);
                if (!workerRunning) {
                    workerRunning = true;
                    new Thread(new WorkerThread(), "sdp-url").start();
                }
            }
            return req.getResult();
        } catch (Exception ex) {
            return req.errorResult();
        }
    }
    
    private StoredDataResult newRequest(Request req) {
        logger.debug("Begin " + req);
        StoredDataResult res = newRequestHelper(req);
        logger.debug("End " + req);
        return res;
    }

    @Override
    public String getIdentifier() {
        return url.toString();
    }

    @Override
    public String getRequestStatus(boolean reset) {
        // With reset, returns the connection count and sets it back to 0 in one atomic step.
        return url.toString() + " " + (reset ? opens.getAndSet(0) : opens.get());
    }

    @Override
    public SequenceNumberResult getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime) {
        return (SequenceNumberResult) newRequest(new FirstLastRequest(descriptor, fromTime, toTime));
    }

    @Override
    public SequenceDataResult getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, int fetch_limit) {
        // An empty interval set is answered Done immediately, without queueing.
        if( intervals.isEmpty() )
        {
            return  new SequenceDataResult(StoredDataResult.Code.Done);
        }
        return (SequenceDataResult) newRequest(new SequenceRequest(descriptor, intervals, fetch_limit));
    }

    @Override
    public LatestDataResult getLatestData(TypeDescriptor descriptor) {
        return (LatestDataResult) newRequest(new LatestRequest(descriptor));
    }
}
