/*
 * Splits a byte buffer into length-prefixed records and logs each one. A DataPacket itself keeps
 * no fields; its constructor only logs the length, type and payload.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataPacket
{

    public DataPacket(int length,int type,byte[] payload){

        String payloadtext="";

        try {
           payloadtext = new String(payload, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String content = "Length: "+length+" Type : "+type+" Data : "+ MainActivity.ByteArrayToString(payload);

        Log.d("TAG","Test: "+content);

    }

    // Each record: length byte, type byte, then (length - 1) data bytes
    public static List<DataPacket> parsePackets(byte[] buffer){

        List<DataPacket> packets = new ArrayList<>();

        int pos = 0;
        int lenval = 0;
        int typeval = 0;

        while (pos < buffer.length){

            lenval= buffer[pos] & 0xFF;

            pos++;

            // Parsing stops at a zero length, at a length longer than the bytes left, or at a zero
            // type. Records read before the stop are kept.
            if (lenval==0) break;

            if (lenval > buffer.length - pos) break;

            // The type is read as a signed byte, so type values above 127 arrive negative.
            typeval= buffer[pos];

            if (typeval == 0) break;

            // The length counts the type byte plus the data. For example, with a buffer starting
            // {3, 7, 10, 11, ...}: lenval is 3, the type is 7, the payload is the bytes at indices
            // 2 and 3, and pos moves to 4.
            byte[] payload = Arrays.copyOfRange(buffer,pos+1,pos+lenval);

            packets.add(new DataPacket(lenval,typeval,payload));

            pos+=lenval;

        }


        return  packets;

    }

}
