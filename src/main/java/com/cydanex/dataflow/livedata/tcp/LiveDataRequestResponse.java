/*
 * A reply to a LiveDataRequest: the original request echoed back, a 2-byte status of OK, Denied or
 * Error, and an optional text message. Instances come only from the static factories; create
 * decodes one from a buffer, and the others build replies to send. The message has no length
 * field, so its size is derived from the record size.
 */
package com.cydanex.dataflow.livedata.tcp;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;
import com.cydanex.protocol.Helpers;
import com.cydanex.protocol.RecordInfo;

import java.nio.ByteBuffer;

public class LiveDataRequestResponse implements IRecord {
	
	private static final short OK = 0x00;
	private static final short Denied = 0x01;
	private static final short Error = 0x02;
	
	private final LiveDataRequest request;
	private final short response;
	private final String message;
	
	private LiveDataRequestResponse(LiveDataRequest request, short response, String message) {
		this.request = request;
		this.response = response;
		this.message = message;
	}
	
	/**
	 * Example: a record size of 45 minus 38 request bytes minus 2 status bytes leaves a 5-byte
	 * message.
	 */
	public static LiveDataRequestResponse create(RecordInfo header, ByteBuffer buffer) {
		int reqsize = header.getRecordSize();
		LiveDataRequest request = new LiveDataRequest(buffer);
		short res = buffer.getShort();
		// Uses the request's declared size rather than counting the bytes read, so the two must
		// agree.
		int tmp = request.getHeader().getRecordSize();
		String mes = Helpers.getString(buffer, reqsize - tmp - 2);
		return new LiveDataRequestResponse(request, res, mes);
	}
	
	public static LiveDataRequestResponse createOK(LiveDataRequest request) {
		return new LiveDataRequestResponse(request, OK, null);
	}
	
	public static LiveDataRequestResponse createDenied(LiveDataRequest request, String message) {
		return new LiveDataRequestResponse(request, Denied, message);
	}

	public static LiveDataRequestResponse createError(LiveDataRequest request, String message) {
		return new LiveDataRequestResponse(request, Error, message);
	}

	@Override
	public RecordInfo getHeader() {
		// A null message adds no bytes, so an OK reply is 40 bytes. The message length comes from
		// getBytes() in the platform default charset, the same call toBuffer uses to write it.
		return new RecordInfo(LiveDataProviderTCP.idLiveDataRequestResponse, 
				request.getHeader().getRecordSize()
				+ (message != null ? message.getBytes().length : 0)
				+ 2);
	}

	@Override
	public void toBuffer(ByteBuffer buffer) {
		request.toBuffer(buffer);
		buffer.putShort(response);
		if (message != null)
			buffer.put(message.getBytes());
	}
	
	/**
	 * A status read from the wire outside 0 to 2 makes all three of these checks false.
	 */
	public boolean isOK() {
		return response == OK;
	}
	
	public boolean isDenied() {
		return response == Denied;
	}
	
	public boolean isError() {
		return response == Error;
	}

	public String getMessage() {
		return message;
	}
	
	public LiveDataRequest getRequest() {
		return request;
	}

}
