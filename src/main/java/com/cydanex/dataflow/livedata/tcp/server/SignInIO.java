/*
 * Runs the sign-in handshake for one freshly accepted socket before it becomes a ClientIO. The
 * constructor starts a sign-in deadline timer, and start reads a single SignIn record.
 * handle_read_record chooses a reply (a SignIn acceptance or a Shutdown), and handle_write then
 * either hands the socket, permissions and keep-alive to the parent or ends the attempt. Every
 * failure path goes through cancel, which reports the failure to the parent once.
 */
package com.cydanex.dataflow.livedata.tcp.server;

import com.cydanex.asio.IHandleTimeout;
import com.cydanex.asio.IHandleWrite;
import com.cydanex.asio.IOError;
import com.cydanex.asio.TCPSocket;
import com.cydanex.asio.Timer;
import com.cydanex.asio.record.IHandleReadRecord;
import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.RecordReader;
import com.cydanex.asio.record.RecordWriter;
import com.cydanex.autolog.Logger;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.utils.Asio;
import com.cydanex.utils.Duration;
import com.cydanex.utils.Pair;

public class SignInIO implements IHandleReadRecord, IHandleWrite {
	private static final Logger logger = Logger.getLogger(SignInIO.class);

	private final LiveDataServerTCP parent;

	private final TCPSocket socket;

	private final int serial_number;

	private final Timer timer;

	private IClientPermissions permissions;

	private Duration client_keep_alive;

	/**
	 * Set when the reply is a Shutdown, so handle_write closes instead of handing over.
	 */
	private String shutdown_after_write = null;

	private final IHandleTimeout handleTimeout = new IHandleTimeout() {
		@Override
		public void handle_timeout(final IOError error) {
			// Only an OK expiry counts; a timer cancelled after success or failure is ignored.
			if (error.isOK()) {
				cancel("Timeout");
			}
		}
	};

	/*
	 * Constructor
	 */
	public SignInIO(final LiveDataServerTCP parent, final TCPSocket socket, final int serial_number) {
		this.parent = parent;
		this.socket = socket;
		this.serial_number = serial_number;
		this.timer = Asio.waitFromNowOnce(socket.getIOService(), parent.signinTimeout, handleTimeout);
	}

	/*
	 * Start sign-in sequence
	 */
	public void start() {
		RecordReader reader = new RecordReader(socket, SignIn.signInFactory);
		reader.read_record(this);
	}

	/*
	 * Terminate sign-in sequence
	 */
	private void cancel(String reason) {
		// Guards against a second report, for example the timeout firing after a write error
		// already cancelled the socket, so signinFailed runs once per connection.
		if (socket.cancelled()) {
			return;
		}
		socket.cancel();
		timer.cancel();
		parent.signinFailed(serial_number, reason);
	}

	/*
	 * Logging
	 */
	private void logDebug(Object mes) {
		logger.debug("(" + serial_number + ") " + mes);
	}

	/*
	 * Process reading of sign-in record
	 */
	@Override
	public void handle_read_record(final IRecord record, final IOError error) {
		if (error.isOK()) {
			IRecord send_back;
			if ((record != null) && (record instanceof SignIn)) {
				SignIn signin = (SignIn) record;
				logDebug("Received sign-in | " + signin);
				client_keep_alive = signin.get_keep_alive();
				// Example: a client keep-alive of 1 s against the 2 s minimum is refused with a
				// Shutdown of severity 100.
				if (client_keep_alive.compareTo(parent.minimumClientKeepAlive) < 0) {
					shutdown_after_write = "Keep-alive too low (" + client_keep_alive + " < "
							+ parent.minimumClientKeepAlive + ")";
					send_back = new Shutdown(100, shutdown_after_write);
				} else {
					permissions = parent.getPermissions(signin);
					// Null means accept; otherwise the pair carries an optional message and an
					// optional severity, and a missing severity becomes 0.
					Pair<String, Short> reject = permissions.mayConnect();
					if (reject != null) {
						String mes = reject.first();
						short severity = (reject.second() != null ? reject.second() : 0);
						shutdown_after_write = "Access denied";
						if (mes != null) {
							shutdown_after_write += " | " + mes;
						}
						send_back = new Shutdown(severity, mes);
					} else {
						send_back = new SignIn(null, parent.getServerIdentifier(), serial_number,
								parent.serverKeepAlive);
					}
				}
			} else {
				cancel("Expecting sign-in record");
				return;
			}
			// Every reply is written before acting on it, so a Shutdown with its reason is sent
			// before the socket is cancelled.
			socket.write(RecordWriter.allocate_and_encode(send_back), this);
		} else {
			cancel(error.toString());
		}
	}

	/*
	 * Process completion of writing of sign-in record
	 */
	@Override
	public void handle_write(final IOError error) {
		if (error.isOK()) {
			if (shutdown_after_write == null) {
				// Stopping the timer first keeps the sign-in timeout from cancelling a socket that
				// ClientIO now owns.
				timer.cancel();
				parent.addClient(socket, permissions, client_keep_alive, serial_number);
			} else {
				cancel(shutdown_after_write);
			}
		} else {
			cancel(error.toString());
		}
	}
}
