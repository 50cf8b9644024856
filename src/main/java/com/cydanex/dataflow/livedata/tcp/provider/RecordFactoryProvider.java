/*
 * Turns each incoming record into its protocol class by masking off the low 16 bits of the header
 * id and switching on the type that remains. Unknown types yield null, which the provider's reader
 * handler logs and ignores.
 */
package com.cydanex.dataflow.livedata.tcp.provider;

import com.cydanex.asio.record.IRecord;
import com.cydanex.dataflow.livedata.tcp.ConnectionStatus;
import com.cydanex.dataflow.livedata.tcp.EventRaceWithData;
import com.cydanex.dataflow.livedata.tcp.EventWithData;
import com.cydanex.dataflow.livedata.tcp.HandleAlias;
import com.cydanex.dataflow.livedata.tcp.HandleWithData;
import com.cydanex.dataflow.livedata.tcp.LiveDataRequestResponse;
import com.cydanex.protocol.ARecordFactory;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.Shutdown;
import com.cydanex.protocol.SignIn;
import com.cydanex.protocol.UTCTime;

import java.nio.ByteBuffer;

public class RecordFactoryProvider extends ARecordFactory
{
    /**
     * For example, an id of 0x21300005 masks to 0x21300000 and decodes as a ConnectionStatus.
     * idLiveDataRequest is not matched here and comes back as null.
     */
    @Override
    public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer)
    {
        // record type lives in the upper 16 bits of the id
        switch (header.getID() & ~0xffff)
        {
        case Shutdown.id:
            return Shutdown.create(header, buffer);

        case SignIn.id:
            return new SignIn(header, buffer);

        case 0x03000000:
            return new HandleAlias(buffer);

        case 0x11000000:
            return new EventWithData(header, buffer);

        case 0x12000000:
            return new HandleWithData(header, buffer);

        case 0x10000000:
            return new EventRaceWithData(header, buffer);

        case UTCTime.id:
            return new UTCTime(buffer);

        case LiveDataProviderTCP.idLiveDataRequestResponse:
            return LiveDataRequestResponse.create(header, buffer);

        case LiveDataProviderTCP.idConnectionStatus:
            return new ConnectionStatus(buffer);
        }

        // Reached for any type not listed above.
        return null;
    }
}
