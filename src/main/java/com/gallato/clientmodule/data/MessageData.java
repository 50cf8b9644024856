/*
 * Turns message records into MessageData values, which carry a kind, a device id, text and an
 * optional blob. There are six subscribe methods, made of three delivery styles for two scopes.
 * Each style (online, latest and sequence) has one version for a whole event and one for a single
 * race, whose descriptor adds the race id. Online messages have no stored counterpart, so their
 * callback always reports live. Latest messages pass on the controller's live flag. Sequence
 * messages also pass on the live flag, are bounded by fromTime and toTime, and are stamped with
 * the record time. No lookup is done, so every decoded record reaches the callback.
 */
package com.gallato.clientmodule.data;

import com.cydanex.client.io.ILatestDataReceiver;
import com.cydanex.client.io.IOnlineDataReceiver;
import com.cydanex.client.io.ISequenceDataReceiver;
import com.cydanex.client.io.LatestDataController;
import com.cydanex.client.io.OnlineDataController;
import com.cydanex.client.io.SequenceDataController;
import com.cydanex.client.io.TypeController;
import com.cydanex.dataflow.data.DataLatestBytes;
import com.cydanex.dataflow.data.DataLatestMessage;
import com.cydanex.dataflow.data.DataOnlineBytes;
import com.cydanex.dataflow.data.DataOnlineMessage;
import com.cydanex.dataflow.data.DataSequenceMessage;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.protocol.TypeDescriptor;
import com.cydanex.utils.Comparators;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;

import java.util.Arrays;

public class MessageData extends TimeObject
{
	/**
	 * Each call hands out a new key from this class's own static AttachmentKeys, separate from
	 * those of the other data classes.
	 */
	private static AttachmentKeys attKeys = new AttachmentKeys();

	public static AttKey newAttKey()
	{
		return attKeys.newKey();
	}

	//////////////////////////////////////////////////////////////////////

	private final int kind;
	private final long deviceId;
	private final String string;
	/**
	 * The array is stored as received and returned as is by getBlob, with no copy made.
	 */
	private final byte[] blob;

	//////////////////////////////////////////////////////////////////////

	public MessageData(long timestamp, int kind, long deviceId, String string, byte[] blob)
	{
		// This constructor is public, unlike those of the position classes, so messages can also
		// be built outside the subscribe methods.
		super(timestamp);
		this.kind = kind;
		this.deviceId = deviceId;
		this.string = string;
		this.blob = blob;
	}

	//////////////////////////////////////////////////////////////////////

	public int getKind()
	{
		return kind;
	}

	public long getDeviceId()
	{
		return deviceId;
	}

	public String getText()
	{
		return string;
	}

	/**
	 * @return binary data, maybe null
	 */
	public byte[] getBlob()
	{
		return blob;
	}

	//////////////////////////////////////////////////////////////////////

	public static TypeController subscribeOnline(final Event event, final ICallbackData<Event, MessageData> callback)
	{
		// This uses the event id and the OnlineMessage type only, without a race id, so messages
		// for the whole event arrive here.
		return new OnlineDataController(new TypeDescriptor(event.getId(), DataTypes.OnlineMessage),
										new IOnlineDataReceiver()
										{
											@Override
											public void onlineData(DataOnlineBytes data)
											{
												DataOnlineMessage rec = new DataOnlineMessage(data);
												// The live flag is fixed at true because an online
												// receiver gets no flag of its own.
												callback.gotData(
													event,
													new MessageData(rec.getTimestamp(), rec.getKind(), rec.getDeviceId(), rec.getText(), rec.getBlob()),
													true);
											}
										});
	}

	public static TypeController subscribeOnline(final Race race, final ICallbackData<Race, MessageData> callback)
	{
		// The descriptor takes the event id from the race and adds the race id, which narrows the
		// online messages to this race.
		return new OnlineDataController(new TypeDescriptor(race.getEvent().getId(), race.getId(), DataTypes.OnlineMessage),
										new IOnlineDataReceiver()
										{
											@Override
											public void onlineData(DataOnlineBytes data)
											{
												DataOnlineMessage rec = new DataOnlineMessage(data);
												callback.gotData(
													race,
													new MessageData(rec.getTimestamp(), rec.getKind(), rec.getDeviceId(), rec.getText(), rec.getBlob()),
													true);
											}
										});
	}

	public static TypeController subscribeLatest(final Event event, final ICallbackData<Event, MessageData> callback)
	{
		// The latest message for the event is delivered, and the receiver's isLiveData tells
		// whether it came from live or stored data.
		return new LatestDataController(new TypeDescriptor(event.getId(), DataTypes.LatestMessage),
										new ILatestDataReceiver()
										{
											@Override
											public void latestData(DataLatestBytes data, boolean isLiveData)
											{
												// The timestamp comes from the record itself, not
												// from a sequence time.
												DataLatestMessage rec = new DataLatestMessage(data);
												callback.gotData(
													event,
													new MessageData(rec.getTimestamp(), rec.getKind(), rec.getDeviceId(), rec.getText(), rec.getBlob()),
													isLiveData);
											}
										});
	}

	public static TypeController subscribeLatest(final Race race, final ICallbackData<Race, MessageData> callback)
	{
		// This is the race version of the latest subscription, with the race id added to the
		// descriptor.
		return new LatestDataController(new TypeDescriptor(race.getEvent().getId(), race.getId(), DataTypes.LatestMessage),
										new ILatestDataReceiver()
										{
											@Override
											public void latestData(DataLatestBytes data, boolean isLiveData)
											{
												DataLatestMessage rec = new DataLatestMessage(data);
												callback.gotData(
													race,
													new MessageData(rec.getTimestamp(), rec.getKind(), rec.getDeviceId(), rec.getText(), rec.getBlob()),
													isLiveData);
											}
										});
	}

	public static TypeController subscribeSequence(Event event, final ICallbackData<Event, MessageData> callback, long fromTime, long toTime)
	{
		// This asks for the event's message sequence between fromTime and toTime, each message
		// stamped with its sequence time via getTime().
		return new SequenceDataController(new TypeDescriptor(event.getId(), DataTypes.SequenceMessage),
										  new ISequenceDataReceiver()
										  {
											@Override
											public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData)
											{
												// A sequence record is decoded with
												// DataSequenceMessage, and its time comes from
												// getTime() rather than getTimestamp().
												DataSequenceMessage rec = new DataSequenceMessage(data);
												callback.gotData(
													event,
													new MessageData(rec.getTime(), rec.getKind(), rec.getDeviceId(), rec.getText(), rec.getBlob()),
													isLiveData);
											}
										  },
										  fromTime,
										  toTime);
	}

	public static TypeController subscribeSequence(Race race, final ICallbackData<Race, MessageData> callback, long fromTime, long toTime)
	{
		// This is the race version of the sequence subscription, bounded by the same fromTime and
		// toTime.
		return new SequenceDataController(new TypeDescriptor(race.getEvent().getId(), race.getId(), DataTypes.SequenceMessage),
										  new ISequenceDataReceiver()
										  {
											@Override
											public void sequenceData(DataSequenceTimeBytes data, boolean isLiveData)
											{
												DataSequenceMessage rec = new DataSequenceMessage(data);
												callback.gotData(
													race,
													new MessageData(rec.getTime(), rec.getKind(), rec.getDeviceId(), rec.getText(), rec.getBlob()),
													isLiveData);
											}
										  },
										  fromTime,
										  toTime);
	}

	//////////////////////////////////////////////////////////////////////

	@Override
	public String toString()
	{
		// A null blob is reported as 0 bytes, so a message without binary data still prints.
		return "kind " + kind + " string '" + string + "' blob " + (blob == null ? 0 : blob.length) + " bytes";
	}

	//////////////////////////////////////////////////////////////////////

	@Override
	public boolean equals(Object obj)
	{
		// After the base-class check, equality compares kind, text (which may be null on either
		// side) and blob contents. The blob is compared byte by byte through Arrays.equals, which
		// treats two null blobs as equal.
		if (super.equals(obj) && obj instanceof MessageData)
		{
			MessageData that = (MessageData) obj;

			return this.kind == that.kind &&
					Comparators.equalObjects(this.string, that.string) &&
					Arrays.equals(this.blob, that.blob);
		}
		else return false;
	}

	@Override
	public int hashCode()
	{
		// Only the base hash is used, so messages equal under equals still hash alike.
		return super.hashCode();
	}
}
