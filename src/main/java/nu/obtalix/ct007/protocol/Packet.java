/*
 * Builds and parses the 15-byte device frame: two 0xFF header bytes, a type byte at index 2, a
 * sequence byte at 3, an eight-byte little-endian payload at 4–11 and three 0xEE trailer bytes.
 * The typed constructors stamp header, trailer, type and a fresh sequence on outgoing packets.
 * Incoming packets start from the no-argument constructor and are filled through append, and
 * getPayload yields bytes only once isValid holds.
 */
package nu.obtalix.ct007.protocol;

import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.CommonUtils;

public class Packet extends BasePacket {

    public Packet()
    {
        super(15);
    }

    public Packet(byte packetType)
    {
        super(15);
        resetFrame();
        setType(packetType);
        assignSequence();
    }

    public Packet(byte packetType, float value)
    {
        super(15);
        resetFrame();
        setType(packetType);
        assignSequence();
        setPayload(floatToBytes(value));
    }

    public Packet(byte packetType, long value)
    {
        super(15);
        resetFrame();
        setType(packetType);
        assignSequence();
        setPayload(longToBytes(value));
    }

    /**
     * Copies at most eight bytes into data[4..11]. A shorter array leaves the remaining payload
     * bytes unchanged, and a longer one is cut at eight.
     */
    public void setPayload(byte[] payload)
    {
        int maxLength = 8;
        if (payload.length < 8)
        {
            maxLength = payload.length;
        }
        for (int index = 0; index < maxLength; index++)
        {
            this.data[index + 4] = payload[index];
        }
    }

    public boolean append(byte dataRecv)
    {
        boolean success = false;

        // Expect 0xEE at the end of data
        if (this.position > (this.size - 3))
        {
            // Reached only for positions above size - 3, which is 12, so positions 13 and 14 must
            // receive 0xEE. Index 12 falls to the body branch and is checked only later, by
            // isValid.
            if (dataRecv == -18)
            {
                this.data[this.position] = dataRecv;
                this.position++;
            }
            else
            {
                // A wrong byte rewinds to position 0 without being stored, so the next frame must
                // begin with 0xFF.
                this.reset();
                return success;
            }
        }

        // Body bytes are taken as they come
        else if (this.position > 1)
        {
            this.data[this.position] = dataRecv;
            this.position++;
        }
        // Expect 0xFF at beginning of stream
        else if (dataRecv == -1)
        {
            this.data[this.position] = dataRecv;
            this.position++;
        }
        else
        {
            this.reset();
            return success;
        }

        success = true;
        return success;
    }

    /**
     * Writes the 32 IEEE 754 bits of f low byte first into b[0..3]. b[4..7] stay zero, so the
     * value fills the eight-byte payload.
     */
    public byte[] floatToBytes(float f) {
        byte[] b = new byte[8];
        int i = Float.floatToIntBits(f);
        for (int k = 0; k < 4; k++)
        {
            b[k] = (byte)((i >> k*8)&0xFF);
        }
        return b;
    }

    public byte[] longToBytes(long longValue)
    {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            // The unsigned shift takes byte i from bit 8*i; for 0x0102, b[0] is 0x02 and b[1] is
            // 0x01.
            b[i] = (byte)((longValue >>> i*8)&0xFF);
        }
        return b;
    }

    public void setType(byte type) {
        this.data[2] = type;
    }

    /**
     * AppState.instance.mode serves as the running sequence counter; as a byte it wraps from 127
     * to -128.
     */
    public void assignSequence() {
        this.data[3] = AppState.instance.mode;
        AppState.instance.mode++;
    }

    public byte getSequence() {
        return this.data[3];
    }

    public byte getType() {
        return this.data[2];
    }

    public boolean isValid() {
        return (data.length == 15) &&
                    (data[0] == -1) &&
                    (data[1] == -1) &&
                    (data[12] == -18) &&
                    (data[13] == -18) &&
                    (data[14] == -18);
    }

    /**
     * Returns null when the frame fails isValid().
     */
    public byte[] getPayload() {
        byte []payload = null;
        if (this.isValid()) {
            payload = new byte[8];
            for (int i = 0; i < 8; i++) {
                payload[i] = data[i + 4];
            }
        }
        return payload;
    }

    public long getPayloadAsLong() {
        long temp = 0;
        long longPayload = 0;
        byte[] payload = getPayload();
        for (int i = 0; i < payload.length; i++) {
            // Masking with 0xFF stops sign extension, so a payload byte of -1 adds 255 << 8*i
            // rather than a negative value. This mirrors longToBytes.
            temp = ((long) (payload[i] & 0xFF)) << i * 8;
            longPayload = longPayload + temp;
        }
        return longPayload;
    }

    public String getPayloadAsString() {
        return new String(getPayload());
    }

    public void setTrailer() {
        for (int index = 12; index < 15; index++) {
            this.data[index] = -18;
        }
    }

    public void setHeader() {
        for (int index = 0; index < 2; index++) {
            this.data[index] = -1;
        }
    }

    public void resetFrame() {
        setTrailer();
        setHeader();
    }

    @Override
    public String toString() {
        StringBuffer toString = new StringBuffer();
        toString.append("0x");
        if (this.isValid()) {

            for (int i = 0; i < this.data.length; i++) {
                toString.append(CommonUtils.toHex(this.data[i]));
            }
        }
        else
        {
            toString.append("Not a Valid Packet.");
        }
        return toString.toString();
    }
}
