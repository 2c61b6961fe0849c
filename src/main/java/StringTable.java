/*
 * Reads a short count and then that many strings, each a short length followed by its bytes,
 * storing each with a terminating 0 byte; get returns null for any index outside the table.
 */
import java.io.IOException;

class StringTable {

    short count = 0;

    byte[][] table = null;

    boolean load(DataReader reader) {
        try {
            this.count = reader.readShort();
            if (this.count > 0) {
                this.table = new byte[this.count][];
                for (int i = 0; i < this.count; i++) {
                    short size = reader.readShort();
                    // Example: length 3 gives a 4-byte array whose last byte is 0.
                    byte[] cstring = new byte[size + 1];
                    for (int j = 0; j < size; j++)
                        cstring[j] = reader.readByte();
                    cstring[size] = 0;
                    this.table[i] = cstring;
                }
                return true;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    byte[] get(int index) {
        if (index >= 0 && index < this.count)
            return this.table[index];
        return null;
    }
}
