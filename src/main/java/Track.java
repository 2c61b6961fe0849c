/*
 * A widget's numbered track holding a singly linked list of keyframes; each load call reads one
 * keyframe and appends it at the end, so keyframes keep file order.
 */
import java.io.IOException;

class Track {

    Widget owner;

    short state;

    int id;

    int flags;

    Keyframe head;

    Track(Widget owner, int id) {
        this.owner = owner;
        this.id = id;
        this.head = null;
        this.state = -1;
    }

    void reset() {
        this.state = -1;
    }

    boolean load(DataReader reader, ArchiveLoader data) {
        try {
            Keyframe current = new Keyframe();
            current.offsetX = reader.readShort();
            current.step = reader.readShort();
            current.offsetY = reader.readShort();
            current.originX = reader.readShort();
            current.layer = reader.readByte();
            current.blendMode = reader.readByte();
            current.next = null;
            // Bit 0x80 of blendMode adds an alpha byte, read as 0..255, and bit 0x40 adds a float
            // scale; when a bit is clear that field is not set here.
            if ((current.blendMode & 0x80) != 0) {
                int alpha = reader.readByte();
                current.alpha = alpha & 0xFF;
            }
            if ((current.blendMode & 0x40) != 0)
                current.scale = reader.readFloat();
            if (this.head != null) {
                Keyframe last = this.head;
                // Each append walks the whole list to its end.
                while (last.next != null)
                    last = last.next;
                last.next = current;
                return true;
            }
            this.head = current;
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
