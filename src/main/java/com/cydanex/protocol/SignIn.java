package com.cydanex.protocol;

import com.cydanex.asio.record.IRecord;
import com.cydanex.asio.record.IRecordFactory;
import com.cydanex.utils.Duration;

import java.nio.ByteBuffer;

/**
 * Opens a session, both ways:
 * [long custom][long keep-alive ms][int group length][group bytes][identifier bytes].
 * The keep-alive asks the peer to send something at least that often. An empty group reads as
 * null.
 */
public class SignIn implements IRecord {

    public static final int id = 0x01000000;

    /**
     * Decodes a SignIn or a Shutdown, null for anything else.
     */
    public static final IRecordFactory signInFactory = new ARecordFactory(){
        @Override
        public IRecord fromBuffer(RecordInfo header, ByteBuffer buffer){
            // Only the major number decides, so any low bits under SignIn.id or Shutdown.id are
            // ignored.
            switch(GallaToProtocol.getMajor(header.getID())){
            case SignIn.id:
                return new SignIn(header, buffer);
            case Shutdown.id:
                return Shutdown.create(header, buffer);
            }
            return null;
        }
    };

    private final String group;
    private final String identifier;
    private final long custom;
    private final Duration keepAlive;

    /**
     * @param group may be null
     * @param custom what the sender adds: a client number, a version or a request limit
     */
    public SignIn(String group, String identifier, long custom, Duration keepAlive){
        this.group = group;
        this.identifier = identifier;
        this.custom = custom;
        this.keepAlive = keepAlive;
    }

    /**
     * 20 = 8 custom + 8 keep-alive + 4 group length; the identifier is what remains.
     */
    public SignIn(RecordInfo header, ByteBuffer buffer){
        custom = buffer.getLong();
        keepAlive = new Duration(buffer.getLong(), Duration.Unit.MILLISECONDS);
        int groupLength = buffer.getInt();
        String g = Helpers.getString(buffer, groupLength);
        // A null group is written as length 0, so it reads back as null, as does an empty group.
        group = g.isEmpty() ? null : g;
        identifier = Helpers.getString(buffer, header.getRecordSize() - 20 - groupLength);
    }

    public String get_group(){
        return group;
    }

    public String get_identifier(){
        return identifier;
    }

    public long custom(){
        return custom;
    }

    public Duration get_keep_alive(){
        return keepAlive;
    }

    private byte[] groupBytes(){
        return group==null ? new byte[0] : group.getBytes();
    }

    @Override
    public RecordInfo getHeader(){
        // The identifier must not be null here or in toBuffer.
        return new RecordInfo(id, 20 + groupBytes().length + identifier.getBytes().length);
    }

    @Override
    public void toBuffer(ByteBuffer buffer){
        byte[] g = groupBytes();
        buffer.putLong(custom);
        buffer.putLong(keepAlive.inMillis());
        buffer.putInt(g.length);
        buffer.put(g);
        buffer.put(identifier.getBytes());
    }

    @Override
    public String toString(){
        return "SignIn group " + group + ", id " + identifier + ", custom " + custom + ", keep-alive " + keepAlive;
    }
}
