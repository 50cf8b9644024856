/*
 * Serves one accepted TCP client of the stored-data provider. The reader decodes records through
 * the static factory and calls handle_read_record_keep_alive. The first record must be a sign-in,
 * which is answered with the bridge's own sign-in before any requests are accepted; a five-second
 * timer closes the connection if that exchange does not finish. Each request then runs on the
 * executor, which queries the provider, and its result is handed back to the IO service thread
 * through a custom callback for writing. cancel() shuts down the reader and writer and tells the
 * listener, skipping all of it once the reader is already cancelled.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.storeddata.IStoredDataProvider;
import com.cydanex.dataflow.storeddata.LatestDataResult;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.SequenceNumberResult;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.GallaToDefaults;
import com.cydanex.protocol.GallaToProtocol;
import com.cydanex.protocol.session.IHandleKeepAliveError;
import com.cydanex.protocol.session.IHandleReadRecordKeepAlive;
import com.cydanex.protocol.session.IHandleWriteKeepAlive;
import com.cydanex.protocol.session.RecordReaderKeepAlive;
import com.cydanex.protocol.session.WriterKeepAlive;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class IncomingConnection implements IHandleReadRecordKeepAlive, IHandleKeepAliveError {
	private static final Logger logger = StoredDataTcpBridge.logger;
	/**
	 * Upper limit applied to the max count of every sequence-data request.
	 */
	private static final int maxSequenceCount = 1024;
	private static final Duration signInTimeout = new Duration(5, Duration.Unit.SECONDS);
	private final IStoredDataProvider provider;
	private final Executor executor;
	private final CloseListener listener;
	private final IOService service;
	private final RecordReaderKeepAlive reader;
	private final String prefix;
	private final int myNum;
	/**
	 * Sent to the client in the bridge's sign-in reply.
	 */
	private final long reqLimit;
	/**
	 * Stays null until a sign-in arrives, because the writer's keep-alive interval comes from the
	 * client's sign-in.
	 */
	private WriterKeepAlive writer = null;
	/**
	 * Numbers requests in the order they are received, for log messages only.
	 */
	private int requestCount = 0;
	public interface CloseListener {
		void closed();
	}
	private enum State {reading_signin, writing_signin, signin_ok};
	/**
	 * Moves from reading_signin to writing_signin to signin_ok; only signin_ok accepts requests.
	 */
	private State state;
	private Timer signInTimer = null;
	public IncomingConnection(TCPSocket socket, int myNum, long reqLimit, IStoredDataProvider provider, Executor executor, CloseListener listener) {
		this.myNum = myNum;
		this.prefix = "[" + myNum + "] ";
		this.reqLimit = reqLimit;
		this.provider = provider;
		this.executor = executor;
		this.listener = listener;
		service = socket.getIOService();
		reader = new RecordReaderKeepAlive(socket, factory, this, this, GallaToDefaults.DefaultTimeout.inMillis());
		state = State.reading_signin;
		signInTimer = Asio.waitFromNowOnce(service, signInTimeout, new IHandleTimeout(){
			public void handle_timeout(IOError error) {
				// Only an OK expiry closes the connection; any other outcome of the wait is
				// ignored.
				if (error.isOK()) cancel("Sign-in timeout");
			}
		});
	}
	private String format(Object o) {return prefix + o;}
	private void debug(Object o) {logger.debug(format(o));}
	private void info(Object o) {logger.info(format(o));}
	private void warn(Object o) {logger.warn(format(o));}
	private void cancel(Object reason) {
		// Once the reader is cancelled, later calls neither log nor notify the listener again.
		if (!reader.is_cancelled()) {
			// End of stream is logged at debug level only, and a null reason is not logged at all.
			if (reason == IOError.read_eof) {
				debug(reason);
			}
			else if (reason != null) {
				warn(reason);
			}
			info("Closing connection");
			reader.cancel();
			// The writer exists only after a sign-in was read.
			if (writer != null) writer.cancel();
			listener.closed();
		}
	}
	private void sendResultBack(PutBase<?> result, final int id) {
		debug("Got result " + id + ": " + result);
		// Encoding happens on the calling executor thread; only the write is posted to the IO
		// service.
		final ByteBuffer buffer = RecordWriter.allocate_and_encode(result);
		service.add_custom_callback(new IHandleCustomCallback() {
			public void handle_custom_callback() {
				// The connection may have closed while the provider was working, in which case the
				// write is skipped.
				if (reader.is_cancelled()) {
					/* somebody must have called cancel() on us */
					debug("Cancelled request " + id);
				} else {
					writer.write(buffer, new IHandleWriteKeepAlive(){
						public void handle_write_keep_alive(IOError error) {
							if (error.isOK()) {
								debug("Done request " + id);
							} else {
								cancel("Write failed for request " + id + ": " + error);
							}
						}
					});
				}
			}
		});
	}
	private abstract class ProcessGet<T> implements Runnable {
		final T request;
		private final int id;
		public ProcessGet(T request) {
			this.request = request;
			// Runs in the reader callback, so ids follow arrival order.
			this.id = ++requestCount;
			debug("Received request " + id + ": " + request);
		}
		public void run() {
			debug("Begin request " + id);
			
			// getData calls the provider on the executor thread, so slow lookups do not hold up
			// the reader.
			sendResultBack(getData(), id);
		}
		abstract PutBase<?> getData();
	}
	private class ProcessGetSequenceNumberV1 extends ProcessGet<GetSequenceNumberV1> {
		public ProcessGetSequenceNumberV1(GetSequenceNumberV1 request) {super(request);}
		public PutBase<?> getData() {
			final SequenceNumberResult snr;
			final int seq;
			final long time;
			// First: the interval from the request time to the far future, taking its first entry.
			// Last: the interval from 0 up to the request time, taking its last entry.
			if (request.requestFirst()) {
				snr = provider.getSequenceInterval(request.getDescriptor(), request.getTime(), TimeUtils.futureTime);
				// The sequence field comes from the sequence interval, the time field from the
				// time interval.
				seq = snr.sequenceInterval.getFirst(); time = snr.timeInterval.getFirst();
			} else {
				snr = provider.getSequenceInterval(request.getDescriptor(), 0, request.getTime());
				seq = snr.sequenceInterval.getLast(); time = snr.timeInterval.getLast();
			}
			// The old reply carries a single point, so the chosen sequence and time fill both ends
			// of the result.
			return new PutSequenceNumberV1(request.getRefNum(), SequenceNumberResult.make(snr.code, seq, time, seq, time));
		}
	}
	private class ProcessGetSequenceInterval extends ProcessGet<GetSequenceNumber> {
		ProcessGetSequenceInterval(GetSequenceNumber request) {
			super(request);
		}
		PutBase<?> getData() {
			SequenceNumberResult snr = provider.getSequenceInterval(request.getDescriptor(), request.getFromTime(), request.getToTime());
			return new PutSequenceNumber(request.getRefNum(), snr);
		}
	}
	private class ProcessGetSequenceData extends ProcessGet<GetSequenceData> {
		ProcessGetSequenceData(GetSequenceData request) {
			super(request);
		}
		PutBase<?> getData() {
			final SequenceDataResult sdr = SequenceDataResult.getAllSequenceData(provider, request.getDescriptor(), request.getIntervals(), request.getMaxCount());
			return new PutSequenceData(request.getRefNum(), sdr);
		}
	}
	private class ProcessGetLatestData extends ProcessGet<GetLatestData> {
		ProcessGetLatestData(GetLatestData request) {
			super(request);
		}
		PutBase<?> getData() {
			final LatestDataResult ldr = provider.getLatestData(request.getDescriptor());
			return new PutLatestData(request.getRefNum(), ldr);
		}
	}
	private void gotSignIn(final SignIn signIn) {
		final String id = signIn.get_group() + "/" + signIn.get_identifier();
		// The writer's keep-alive interval is the one the client asked for in its sign-in.
		writer = new WriterKeepAlive(reader.getSocket(), this, signIn.get_keep_alive().inMillis());
		state = State.writing_signin;
		writer.write( RecordWriter.allocate_and_encode(new SignIn("StoredDataTcpBridge", String.valueOf(myNum), reqLimit, GallaToDefaults.DefaultKeepAlive)),
			new IHandleWriteKeepAlive(){
				public void handle_write_keep_alive(IOError error) {
					if (error.isOK()) {
						// Sign-in counts as complete only once the reply has been written, so the
						// timer stays armed until then.
						signInTimer.cancel();
						signInTimer = null;
						state = State.signin_ok;
						info("Sign-in ok | " + id + ", protocol version " + signIn.custom());
					} else {
						cancel("Sending sign-in: " + error);
					}
				}
			});
	}
	private static final IRecordFactory factory = new ARecordFactory() {
		public IRecord fromBuffer(RecordInfo header, ByteBuffer buf) {
			final int id = header.getID();
			// Sign-in is recognised by the major part of the id, before the reference-number
			// masking used for requests.
			if (GallaToProtocol.getMajor(id) == SignIn.id) {
				return new SignIn(header, buf);
			}
			// the low 20 bits carry the reference number
			switch (id & ~StoredDataProviderTCP.refNumMask) {
				case StoredDataProviderTCP.idGetSequenceNumberMix:
					// Old clients send this id with a 10-byte body, matching V1's sizeRecord of
					// sizeBase + 10.
					if (header.getRecordSize() == GetSequenceNumberV1.sizeRecord) {
						logger.info("Got GetSequenceNumberMix - old version");
						return new GetSequenceNumberV1(header, buf);
					} else {
						logger.info("Got GetSequenceNumberMix - new version");
					}
				// Also reached by falling through from the mix id when the size is not the old
				// one, so such records are decoded with two times.
				case StoredDataProviderTCP.idGetSequenceNumber:
					return new GetSequenceNumber(header, buf);
				case StoredDataProviderTCP.idGetSequenceData:
					return new GetSequenceData(header, buf, maxSequenceCount);
				case StoredDataProviderTCP.idGetLatestData:
					return new GetLatestData(header, buf);
			}
			return null;
		}
	};
	public void handle_read_record_keep_alive(IRecord record) {
		if (record == null) {
			warn("Got null record");
		} else if (state == State.signin_ok) {
			if (record instanceof GetSequenceNumberV1) {
				executor.execute(new ProcessGetSequenceNumberV1((GetSequenceNumberV1) record));
			} else if (record instanceof GetSequenceNumber) {
				executor.execute(new ProcessGetSequenceInterval((GetSequenceNumber) record));
			} else if (record instanceof GetSequenceData) {
				executor.execute(new ProcessGetSequenceData((GetSequenceData) record));
			} else if (record instanceof GetLatestData) {
				executor.execute(new ProcessGetLatestData((GetLatestData) record));
			} else {
				// Unknown records are logged, but the connection stays open.
				warn("Received unknown record: " + record);
			}
		} else if (state == State.reading_signin) {
			if (record instanceof SignIn) {
				gotSignIn((SignIn)record);
			} else {
				cancel("Expecting sign-in");
			}
		} else {
			// Any record received while the sign-in reply is still being written closes the
			// connection.
			cancel("Received record in wrong state");
		}
	}
	public void handle_keep_alive_error(IOError error, KeepAliveError type) {
		// A read timeout is reported as text. Other errors pass the IOError itself, so an end of
		// stream is logged only at debug level.
		cancel(type == KeepAliveError.ReadTimeout ? "Timeout" : error);
	}
}
