/*
 * Splits ints and shorts into low and high bytes, and joins a big-endian byte pair into a signed
 * short or an unsigned int.
 */
package nu.obtalix.ct007.firmwareUpdate;

public class ByteUtils {

    public static byte lowByte(int value) {
        return (byte) (value & 0xFF);
    }

    public static byte lowByte(short value) {
        return (byte) (value & 0xFF);
    }

    public static short bytesToShort(byte msb, byte lsb) {
        return (short) ((msb << 8) + (0xFF & lsb));
    }

    public static byte highByte(int value) {
        return (byte) ((value >> 8) & 0xFF);
    }

    public static byte highByte(short value) {
        return (byte) (value >> 8);
    }

    public static int bytesToInt(byte msb, byte lsb) {
        // The 0xFF00 mask keeps the result unsigned: msb 0xFF and lsb 0x10 give 0xFF10 = 65296,
        // where bytesToShort gives -240.
        return ((0xFF00 & (msb << 8)) + (0xFF & lsb));
    }

}
