/*
 * Holds a fixed-size byte frame and a write cursor used for byte-by-byte parsing. reset() only
 * rewinds the cursor and leaves the bytes, and getData returns the live array.
 */
package nu.obtalix.ct007.protocol;

import java.io.Serializable;

abstract class BasePacket implements Serializable {

    protected byte[] data;
    protected int size;
    protected int position;

    protected BasePacket(int size)
    {
        this.size = size;
        this.data = new byte[this.size];
        this.position = 0;
        for (int index = 0; index < this.size; index++)
        {
            this.data[index] = 0;
        }
    }

    public void reset()
    {
        this.position = 0;
    }

    public byte[] getData()
    {
        return this.data;
    }
}
