/*
 * Reads bytes, 16- and 32-bit integers and floats from a window of a byte array, advancing
 * position and throwing IOException instead of reading past limit.
 */
import java.io.IOException;

public class DataReader {
    byte[] data;

    int offset;

    int limit;

    int position;

    /**
     * When true, which is the default, the first byte read is the least significant: bytes 0x34
     * then 0x12 read as 0x1234; false reverses this.
     */
    boolean bigEndian;

    /**
     * The window is not checked against the array; offset, limit and position are absolute array
     * indices.
     */
    protected DataReader(byte[] array, int start, int length) {
        this.data = array;
        this.offset = start;
        this.limit = start + length;
        this.position = start;
        this.bigEndian = true;
    }

    public static DataReader wrap(byte[] array) {
        return new DataReader(array, 0, array.length);
    }

    public static DataReader wrapRange(byte[] array, int offset, int length) {
        return new DataReader(array, offset, length);
    }

    public byte readByte() throws IOException {
        if (this.position > this.limit - 1)
            throw new IOException();
        return this.data[this.position++];
    }

    /**
     * Returns a signed value, so bytes 0xFF 0xFF give -1.
     */
    public short readShort() throws IOException {
        if (this.position > this.limit - 2)
            throw new IOException();
        int o1 = (this.data[this.position++] & 0xFF);
        int o2 = (this.data[this.position++] & 0xFF);
        if (this.bigEndian)
            return (short)((o1 << 0 & 0xFF) | o2 << 8 & 0xFF00);
        return (short)((o2 << 0 & 0xFF) | o1 << 8 & 0xFF00);
    }

    public int readInt() throws IOException {
        if (this.position > this.limit - 4)
            throw new IOException();
        int o1 = (this.data[this.position++] & 0xFF);
        int o2 = (this.data[this.position++] & 0xFF);
        int o3 = (this.data[this.position++] & 0xFF);
        int o4 = (this.data[this.position++] & 0xFF);
        if (this.bigEndian)
            return (o1 << 0 & 0xFF) | o2 << 8 & 0xFF00 | o3 << 16 & 0xFF0000 | o4 << 24 & 0xFF000000;
        return (o4 << 0 & 0xFF) | o3 << 8 & 0xFF00 | o2 << 16 & 0xFF0000 | o1 << 24 & 0xFF000000;
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Takes an absolute index and clamps it into [offset, limit] instead of failing.
     */
    public void seek(int ofs) {
        if (ofs > this.limit)
            this.position = this.limit;
        else if (ofs < this.offset)
            this.position = this.offset;
        else
            this.position = ofs;
    }
}
