/*
 * Encodes and decodes one frame whose 24-byte header holds, in this order, version, type, id, body
 * length, IPv4 address, flags, sequence, priority and timestamp, each int as four big-endian bytes
 * and the rest as one byte. Stream code uses readFrom and write; socket code reads a header with
 * parseBuffer, fills the content from the body that follows, and sends with send, which writes
 * header and body through SocketConnection.write. The version byte is always written as 0 and is
 * skipped on reading. Checked I/O errors in readFrom and write are rethrown unchecked.
 */
package com.brivanix.sdk.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Fixed binary frame: a header of headerSize bytes in big-endian order, followed by `bodyLength`
 * content bytes.
 */
public class Packet {
    public static int addressSize = 4;
    public static int flagsSize = 1;
    public static int idSize = 4;
    public static int prioritySize = 1;
    public static int sequenceSize = 4;
    public static int bodyLengthSize = 4;
    public static int timestampSize = 4;
    public static int typeSize = 1;
    public static int versionSize = 1;
    /**
     * Sums to 24; ReadThread and send allocate header buffers of this size, so it must equal the
     * bytes writeHeader writes and parseBuffer reads.
     */
    public static int headerSize = typeSize + versionSize + idSize + addressSize + sequenceSize + prioritySize + timestampSize + flagsSize + bodyLengthSize;
    private byte[] content;
    private int id;
    private int address;
    private int flags;
    private int sequence;
    private int priority;
    private int timestamp;
    /**
     * Set only by parseBuffer from the header; the constructors and readFrom leave it 0, and the
     * bytes actually sent take their length from content instead.
     */
    private int bodyLength;
    private int type;

    public Packet(int type, int id, byte[] content) {
        this.address = 0;
        this.flags = 0;
        this.sequence = 0;
        this.priority = 0;
        this.timestamp = 0;
        this.type = type;
        this.id = id;
        this.setContent(content);
    }

    public Packet(int type, int id, byte[] content, String address) {
        this.address = 0;
        this.flags = 0;
        this.sequence = 0;
        this.priority = 0;
        this.timestamp = 0;
        this.type = type;
        this.id = id;
        this.setAddressFromString(address);
        this.setContent(content);
    }


    public static Packet readFrom(DataInputStream input) {
        int address = 0;
        Packet packet = null;
        try {
            int version = input.readByte();
            int type = input.readByte();
            int id = input.readInt();
            int bodyLength = input.readInt();
            address = input.readInt();
            // Masking keeps flags in 0 to 255, while type and priority come back sign-extended, so
            // a byte written as 200 reads back as -56.
            int flags = input.readByte() & 255;
            int sequence = input.readInt();
            int priority = input.readByte();
            int timestamp = input.readInt();
            packet = new Packet(type, id, null);
            packet.setAddress(address);
            packet.setFlags(flags);
            packet.setSequence(sequence);
            packet.setPriority(priority);
            packet.setTimestamp(timestamp);
            // Rejects lengths below zero or above 4 MiB before allocating the body array; the
            // header fields set above are discarded with the packet.
            if (bodyLength < 0 || bodyLength > 4194304) {
                throw new IOException("packet size out of range: " + bodyLength);
            }
            byte[] reqData = new byte[bodyLength];
            // readFully throws EOFException if the stream ends early, which reaches the caller
            // unchecked through rethrow.
            input.readFully(reqData);
            packet.setContent(reqData);
            return packet;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }


    /**
     * Decodes only the header. The content length ends up in `bodyLength`, and the content itself is
     * left null for the caller to fill.
     */
    public static Packet parseBuffer(ByteBuffer buff) {
        Packet packet = new Packet(0, 0, null);
        ((Buffer) buff).rewind();
        buff.get();
        packet.type = buff.get();
        packet.id = buff.getInt();
        packet.bodyLength = buff.getInt();
        packet.address = buff.getInt();
        packet.flags = buff.get() & 255;
        packet.sequence = buff.getInt();
        packet.priority = buff.get();
        packet.timestamp = buff.getInt();
        return packet;
    }


    private void writeHeader(ByteBuffer buff) {
        buff.put((byte) 0);
        buff.put((byte) this.type);
        buff.putInt(this.id);
        // The length field is recomputed from content, so 0 is sent for null content regardless of
        // bodyLength.
        buff.putInt(this.getContentLength());
        buff.putInt(this.address);
        buff.put((byte) this.flags);
        buff.putInt(this.sequence);
        buff.put((byte) this.priority);
        buff.putInt(this.timestamp);
    }

    private int getContentLength() {
        return this.content != null ? this.content.length : 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void send(SocketConnection connection) throws IOException {
        ByteBuffer headerBuffer = ByteBuffer.allocateDirect(Packet.headerSize);
        this.writeHeader(headerBuffer);
        ((Buffer) headerBuffer).flip();
        // Header and body are sent as two writes; SocketConnection.write keeps writing until each
        // buffer is drained.
        connection.write(headerBuffer);
        if (this.content != null) {
            connection.write(ByteBuffer.wrap(this.content));
        }
    }

    public void write(DataOutputStream output) {
        try {
            int version = 0;
            // DataOutputStream.write(int) sends only the low byte, the same truncation writeHeader
            // does with its byte casts.
            output.write(version);
            output.write(this.type);
            output.writeInt(this.id);
            output.writeInt(this.getContentLength());
            output.writeInt(this.address);
            output.write(this.flags);
            output.writeInt(this.sequence);
            output.write(this.priority);
            output.writeInt(this.timestamp);
            if (this.content != null) {
                output.write(this.content);
            }
            output.flush();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void setAddressFromString(String address) {
        try {
            this.address = 0;
            if (address != null) {
                byte[] addrBytes = InetAddress.getByName(address).getAddress();
                for (int offset = 0; offset < addrBytes.length; offset++) {
                    this.address |= (addrBytes[offset] & 255) << (((4 - offset) - 1) * 8);
                }
            }
        } catch (Exception e) {
        }
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return this.content;
    }

    public int getType() {
        return this.type;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getAddress() {
        return this.address;
    }

    public String addressToString(int address) {
        String result = "";
        byte[] addrBytes = new byte[4];
        for (int offset = 3; offset >= 0; offset--) {
            addrBytes[(4 - offset) - 1] = (byte) (address >> (offset * 8));
        }
        try {
            result = InetAddress.getByAddress(addrBytes).getHostAddress();
        } catch (Exception e) {
        }
        return result;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getAddressString() {
        return this.addressToString(this.address);
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
