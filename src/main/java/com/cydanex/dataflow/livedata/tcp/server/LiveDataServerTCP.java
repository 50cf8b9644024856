/*
 * Runs the TCP side of the live-data server. An acceptor hands each new socket to SignInIO,
 * successful sign-ins become ClientIO objects held in a set, and the subscription table maps type
 * descriptors to those clients. The public entry points (send, status changes, subscription info,
 * listeners, cancel) queue their work as custom callbacks on the I/O service instead of changing
 * state within the call. Each data record is encoded once and sent as duplicates of one buffer to
 * every subscriber, and subscribers whose write queue has reached the limit are disconnected.
 * Connection counting pauses and resumes accepting at connectionsLimit, and optional periodic
 * logging reports throughput.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.Acceptor;
import com.cydanex.asio.IHandleAccept;
import com.cydanex.asio.IHandleCustomCallback;
import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IOError;
import com.cydanex.asio.IOService;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.dataflow.livedata.server.ILiveDataServer;
import com.cydanex.dataflow.livedata.server.ISubscriptionInfo;
import com.cydanex.dataflow.livedata.server.Subscriptions;
import com.cydanex.dataflow.livedata.tcp.ConnectionStatus;
import com.cydanex.dataflow.livedata.tcp.HandleWithData;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.GallaToDefaults;
import com.cydanex.utils.Duration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LiveDataServerTCP implements ILiveDataServer {
	private static final Logger logger = Logger.getLogger(LiveDataServerTCP.class);
	/**
	 * Time a new connection has to finish sign-in before SignInIO drops it.
	 */
	protected final Duration signinTimeout = new Duration(10, Duration.Unit.SECONDS);

	/**
	 * A sign-in asking for a shorter keep-alive than this is refused.
	 */
	protected final Duration minimumClientKeepAlive = new Duration(2, Duration.Unit.SECONDS);

	protected final Duration serverKeepAlive = GallaToDefaults.DefaultKeepAlive;

	/**
	 * Used as each ClientIO's read timeout.
	 */
	private final Duration serverTimeout = GallaToDefaults.DefaultTimeout;

	/**
	 * How long a client may hold no subscriptions before it is shut down.
	 */
	final Duration noSubscriptionsTimeout = new Duration(10, Duration.Unit.SECONDS);

	private final Duration statisticsTimeInterval = new Duration(5, Duration.Unit.SECONDS);

	private final Subscriptions<ClientIO> subs;

	/**
	 * Holds only signed-in clients; connections still signing in are counted in connected_count
	 * but are not in this set.
	 */
	private final Set<ClientIO> clients = new HashSet<ClientIO>();

	private final Acceptor acceptor;

	private final Timer statisticsTimer;

	private final int connectionsLimit;

	private final String identifier;

	private final IClientPermissionsProvider permissionProvider;

	private final List<IServerListener> listeners = new LinkedList<IServerListener>();

	/**
	 * A subscriber whose pending writes reach this count is disconnected instead of being sent
	 * more data.
	 */
	final int clientWriteQueueLimit;

	/**
	 * Deadline of the next statistics report in epoch milliseconds, advanced by a fixed step so
	 * the reports do not drift.
	 */
	private long statistics_expire_time;

	private int client_serial_counter = 0;

	/**
	 * Connections accepted and not yet gone, including those still signing in; compared with
	 * connectionsLimit to pause and resume accepting.
	 */
	private int connected_count = 0;

	/**
	 * Records passed to send since the last report; the outgoing count adds one for each
	 * subscriber a record was addressed to.
	 */
	private int incoming_record_count;

	private int outgoing_record_count;

	private long io_read_bytes;

	private long io_write_bytes;

	/**
	 * Last status announced to clients, so setConnectionStatusIoThread broadcasts only changes.
	 */
	private boolean connectedToDataSource = false;

	/**
	 * Server-wide count of pending client writes, updated directly by ClientIO and shown in the
	 * statistics.
	 */
	int queued_writes = 0;

	public LiveDataServerTCP(final IOService service, final IClientPermissionsProvider permissionProvider,
			final int port, final String identifier, final int connectionsLimit, final int clientWriteQueueLimit) {
		this.identifier = identifier;
		this.connectionsLimit = connectionsLimit;
		this.clientWriteQueueLimit = clientWriteQueueLimit;
		subs = new Subscriptions<ClientIO>();
		acceptor = new Acceptor(service, port);
		// Statistics are gathered only when info logging is enabled; otherwise the timer stays
		// null and no report is ever scheduled.
		statisticsTimer = (logger.isInfoEnabled() ? new Timer(service) : null);
		this.permissionProvider = permissionProvider;
		if (statisticsTimer != null) {
			// Seeded with the current time so the first report fires one interval later.
			statistics_expire_time = System.currentTimeMillis();
			resetStatisticsTimer();
		}
		listen();
	}

	private void listen() {
		logger.info("Listening on port " + acceptor.getPort());
		acceptor.accept(handleAccept);
	}

	private final IHandleAccept handleAccept = new IHandleAccept() {
		@Override
		public void handle_accept(final TCPSocket socket, final IOError error) {
			// A cancelled accept means the acceptor was shut down, so it is not re-armed.
			if (!(error.isCancelled())) {
				if (error.isOK()) {
					connectionNew(socket);
				} else {
					logger.warn("Accept error");
				}
				// connectionNew has already counted the new socket, so accepting the limit-th
				// connection leaves the acceptor idle until connectionGone re-arms it; accept
				// errors other than cancellation still re-arm it.
				if (connected_count < connectionsLimit) {
					listen();
				}
			} else {
				logger.debug("Accept cancelled");
			}
		}
	};

	private void connectionNew(final TCPSocket socket) {
		++connected_count;
		int id = ++client_serial_counter;
		logger.info("New connection " + id + " (" + connected_count + " connections)");
		for (IServerListener listener : listeners) {
			listener.newConnection(id);
		}
		new SignInIO(this, socket, id).start();
	}

	private void connectionGone() {
		// The test must come before the decrement, since a count equal to the limit means
		// accepting was paused. Example with limit 2: after two connections accepting stops; when
		// one leaves the count is still 2, listen is called, and then the count drops to 1.
		if ((connected_count == connectionsLimit) && (!(acceptor.is_cancelled()))) {
			listen();
		}
		--connected_count;
	}

	private void resetStatisticsTimer() {
		IOService service = acceptor.getIOService();
		outgoing_record_count = 0;
		incoming_record_count = 0;
		io_read_bytes = service.get_read_count();
		io_write_bytes = service.get_write_count();
		// Advances from the previous deadline, not from now: with the 5 s interval, reports fall
		// at start+5 s, start+10 s and so on, however late a handler runs.
		statistics_expire_time += statisticsTimeInterval.inMillis();
		statisticsTimer.set_expire_time(statistics_expire_time);
		statisticsTimer.wait(handleTimeout);
	}

	/**
	 * Rounds to an integer and switches to k and M units (factor 1024) above 9999. Example: 12000
	 * per second gives "12 k", since 12000/1024 is about 11.7.
	 */
	private static String speedToString(float itemsPerSecond) {
		int v = Math.round(itemsPerSecond);
		if (v <= 9999) {
			return v + " ";
		}
		v = Math.round(itemsPerSecond / 1024);
		if (v <= 9999) {
			return v + " k";
		}
		v = Math.round(itemsPerSecond / (1024 * 1024));
		return v + " M";
	}

	private final IHandleTimeout handleTimeout = new IHandleTimeout() {
		@Override
		public void handle_timeout(final IOError error) {
			if (error.isOK()) {
				IOService service = acceptor.getIOService();
				// Differences from the snapshots taken by resetStatisticsTimer give the bytes for
				// this interval, which are then divided by its length in seconds.
				long read_bytes = service.get_read_count() - io_read_bytes;
				long write_bytes = service.get_write_count() - io_write_bytes;
				float seconds = 0.001f * statisticsTimeInterval.inMillis();
				// The per-client average prints "-" when there are no clients, which avoids
				// dividing by zero clients.
				logger.info("I/O stats: " + "reads " + speedToString(read_bytes / seconds) + "b/s" + ", writes "
						+ speedToString(write_bytes / seconds) + "b/s" + ", in "
						+ speedToString(incoming_record_count / seconds) + "/s" + ", out "
						+ speedToString(outgoing_record_count / seconds) + "/s" + ", clients " + clients.size()
						+ ", avg "
						+ (clients.isEmpty() ? "-" : speedToString(outgoing_record_count / seconds / clients.size()))
						+ "/client/s" + ", queued " + queued_writes);
				// Re-arms only on an OK expiry, so cancelling the timer stops the reports.
				resetStatisticsTimer();
			}
		}
	};

	IClientPermissions getPermissions(final SignIn signin) {
		return permissionProvider.getPermissions(signin.get_group());
	}

	void addClient(final TCPSocket socket, final IClientPermissions permissions, final Duration client_keep_alive,
			final int serial_number) {
		// The permissions' priority becomes the socket's default priority before any client
		// traffic is written.
		socket.setDefaultPriority(permissions.getPriority());
		ClientIO client = new ClientIO(client_keep_alive, serverTimeout, serial_number, permissions, this, socket);
		clients.add(client);
		logger.info("Added client " + serial_number + " (" + clients.size() + " clients)");
		for (IServerListener listener : listeners) {
			listener.addedClient(serial_number);
		}
		// A client that joins after the data source connected is told at once; otherwise it would
		// hear only of the next status change.
		if (connectedToDataSource) {
			client.send(RecordWriter.allocate_and_encode(new ConnectionStatus(true)));
		}
	}

	void signinFailed(final int serial_number, final String reason) {
		logger.info("Signin failed " + serial_number + " | " + reason + " (" + connected_count + " connections)");
		for (IServerListener listener : listeners) {
			listener.signinFailed(serial_number, reason);
		}
		// A failed sign-in counts as a departed connection, just like a removed client.
		connectionGone();
	}

	String getServerIdentifier() {
		return identifier;
	}

	void removeClient(final ClientIO client) {
		// Drops all of the client's subscriptions before forgetting it, so send no longer finds
		// it.
		subs.removeAll(client);
		clients.remove(client);
		connectionGone();
		int id = client.serial_number();
		logger.info("Removed client " + id + " (" + clients.size() + " clients, " + connected_count + " connections)");
		for (IServerListener listener : listeners) {
			listener.removedClient(id);
		}
	}

	int subscribe(final TypeDescriptor descriptor, final ClientIO client) throws Subscriptions.AlreadySet {
		return subs.addObject(descriptor, client);
	}

	void unsubscribe(final TypeDescriptor descriptor, final ClientIO client) throws Subscriptions.NotSet {
		subs.removeObject(descriptor, client);
	}

	/**
	 * Registers a listener told of the server's connections and clients.
	 */
	public void addServerListener(final IServerListener listener) {
		// Registration is queued to the I/O service instead of modifying the list from the caller.
		acceptor.getIOService().add_custom_callback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				listeners.add(listener);
			}
		});
	}

	@Override
	public void addSubscriptionInfo(final ISubscriptionInfo info) {
		acceptor.getIOService().add_custom_callback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				subs.addSubscriptionInfo(info);
			}
		});
	}

	@Override
	public void removeSubscriptionInfo(final ISubscriptionInfo info) {
		acceptor.getIOService().add_custom_callback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				subs.removeSubscriptionInfo(info);
			}
		});
	}

	private void setConnectionStatusIoThread(final boolean connectedToDataSource) {
		// Broadcasts only on a change; the one encoded buffer is shared, and duplicate gives each
		// client its own position and limit over the same bytes.
		if (this.connectedToDataSource != connectedToDataSource) {
			this.connectedToDataSource = connectedToDataSource;
			IRecord record = new ConnectionStatus(connectedToDataSource);
			ByteBuffer buffer = RecordWriter.allocate_and_encode(record);
			for (ClientIO client : clients) {
				client.send(buffer.duplicate());
			}
		}
	}

	@Override
	public void send(final TypeDescriptor descriptor, final byte[] bytes) {
		acceptor.getIOService().add_custom_callback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				// Any arriving data marks the source as connected, so clients get
				// ConnectionStatus(true) ahead of the first data record after an outage.
				setConnectionStatusIoThread(true);
				++incoming_record_count;
				Subscriptions.Entry<ClientIO> entry = subs.getObjects(descriptor);
				// A descriptor with no subscribers yields null, and the record is dropped after
				// being counted as incoming.
				if (entry != null) {
					IRecord record = new HandleWithData(entry.handle, bytes);
					ByteBuffer buffer = RecordWriter.allocate_and_encode(record);
					outgoing_record_count += entry.objects.size();
					List<ClientIO> toKill = new LinkedList<ClientIO>();
					for (ClientIO client : entry.objects) {
						// Slow clients are collected and cancelled after the loop, because cancel
						// removes a client from the subscriptions being iterated. Example: with a
						// limit of 100, a client with 100 pending writes is dropped and one with
						// 99 gets the record.
						if (client.getWriteQueueSize() >= clientWriteQueueLimit) {
							toKill.add(client);
						} else {
							client.send(buffer.duplicate());
						}
					}
					for (ClientIO client : toKill) {
						client.cancel("Write queue too large");
					}
				}
			}
		});
	}

	@Override
	public void setConnectionStatus(final boolean connectedToDataSource) {
		acceptor.getIOService().add_custom_callback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				setConnectionStatusIoThread(connectedToDataSource);
			}
		});
	}

	@Override
	public void cancel() {
		acceptor.getIOService().add_custom_callback(new IHandleCustomCallback() {
			@Override
			public void handle_custom_callback() {
				acceptor.cancel();
				if (statisticsTimer != null) {
					statisticsTimer.cancel();
				}
				// Iterates a copy because each client's cancel removes it from clients through
				// removeClient.
				for (ClientIO client : new ArrayList<ClientIO>(clients)) {
					client.cancel("Killed by parent");
				}
			}
		});
	}
}
