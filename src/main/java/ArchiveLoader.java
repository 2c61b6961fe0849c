/*
 * Holds the seven tables parsed from a game archive (strings, images, frames, fonts, widgets,
 * timelines, action blocks) and returns their entries by index. loadAll parses them from a
 * DataReader already in memory. run, used as a thread body, instead reads the input stream to its
 * end into a growing buffer, unzips the first zip entry and parses that with loadAll, publishing
 * state 1 while reading, 2 while unzipping, 3 while parsing, then 0, or -1 on failure. run needs
 * input open and totalSize set before it starts.
 */
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveLoader implements Runnable {

    StringTable strings = null;

    BitmapSet images = null;

    RectList frames = null;

    FontTable fonts = null;

    ElementList widgets = null;

    TimelineList timelines = null;

    BlockList blocks = null;

    /**
     * Reading starts with a 16 KB buffer, grows it by 64 KB at a time and asks for at most 16 KB
     * per read.
     */
    private int initialSize = 0x4000;

    private int growSize = 0x10000;

    private int readSize = 0x4000;

    private int chunkSize = 0x4000;

    private Thread loaderThread = null;

    private int totalSize = 0;

    private volatile int state;

    private volatile float progress;

    private BufferedInputStream input = null;

    private byte[] buffer = null;

    private int length = 0;

    private Component host = null;

    /**
     * Returns null when index is outside the string table.
     */
    byte[] getText(int index) {
        return strings.get(index);
    }

    Sprite getImage(int index) {
        return images.getBitmap(index);
    }

    Bounds getFrame(int index) {
        return frames.getRect(index);
    }

    BitmapFont getFont(int index) {
        return fonts.getFont(index);
    }

    Widget getWidget(int index) {
        return widgets.getElement(index);
    }

    Timeline getTimeline(int index) {
        return timelines.getTimeline(index);
    }

    ActionBlock getBlock(int index) {
        return blocks.getBlock(index);
    }

    /**
     * Parses the sections in a fixed order; fonts, widgets, timelines and blocks get this loader,
     * so they can look up the earlier tables while reading. The first failure stops the load.
     */
    boolean loadAll(DataReader reader, Component host) {
        // All seven tables are replaced before parsing, so after a failed load some hold partial
        // data and the rest stay freshly created.
        this.strings = new StringTable();
        this.images = new BitmapSet();
        this.frames = new RectList();
        this.fonts = new FontTable();
        this.widgets = new ElementList();
        this.timelines = new TimelineList();
        this.blocks = new BlockList();
        if (!this.strings.load(reader)) {
            return false;
        }
        if (!this.images.read(reader, host)) {
            return false;
        }
        if (!this.frames.read(reader)) {
            return false;
        }
        if (!this.fonts.read(reader, this)) {
            return false;
        }
        if (!this.widgets.readElements(reader, this)) {
            return false;
        }
        if (!this.timelines.read(reader, this)) {
            return false;
        }
        if (!this.blocks.read(reader, this)) {
            return false;
        }
        return true;
    }

    public void run() {
        try {
            this.progress = 0.0F;
            this.state = 1;
            int offset = 0;
            int count = 0;
            this.length = this.initialSize;
            this.buffer = new byte[this.initialSize];
            // Loops until read returns -1; a read of 0 bytes just tries again. Example: at offset
            // 16384 with a 16384-byte buffer the next chunk would not fit, so the buffer grows to
            // 81920 and is copied.
            while (count >= 0) {
                // Progress is bytes read over totalSize, capped at 1.0.
                float ratio = (float) offset / (float) this.totalSize;
                if (ratio > 1.0F)
                    ratio = 1.0F;
                this.progress = ratio;
                if (offset + this.chunkSize > this.length) {
                    int newLength = this.length + this.growSize;
                    byte[] newBuffer = new byte[newLength];
                    for (int i = 0; i < this.length; i++)
                        newBuffer[i] = this.buffer[i];
                    this.buffer = newBuffer;
                    this.length = newLength;
                    System.gc();
                }
                count = this.input.read(this.buffer, offset, this.chunkSize);
                if (count > 0)
                    offset += count;
            }
            this.progress = 1.0F;
            // Only the offset bytes actually read go to the zip reader, not the buffer's unused
            // tail.
            ByteArrayInputStream byteBuffer = new ByteArrayInputStream(this.buffer, 0, offset);
            BufferedInputStream buffStream = new BufferedInputStream(byteBuffer);
            ZipInputStream stream = new ZipInputStream(buffStream);
            ZipEntry entry = stream.getNextEntry();
            // When the data holds no zip entry, the raw bytes read are parsed as they are, unused
            // tail included.
            if (entry != null) {
                this.state = 2;
                this.progress = 0.0F;
                long entrySize = entry.getSize();
                // An unknown size (-1) or one past int range fails the load.
                if (entrySize < 0 || entrySize > Integer.MAX_VALUE)
                    throw new IOException();
                int size = (int) entrySize;
                // The output buffer starts at the smaller of size and 64 KB and, when full, grows
                // to twice its length or by 64 KB if that is more, capped at size; for 300000
                // bytes: 65536, 131072, 262144, 300000.
                byte[] newBuffer = new byte[Math.min(size, this.growSize)];
                int bytesLeft = size;
                int bufferOffset = 0;
                count = 0;
                while (bytesLeft > 0) {
                    float ratio = (float) bufferOffset / (float) size;
                    this.progress = ratio;
                    if (bufferOffset == newBuffer.length) {
                        long grown = Math.max((long) newBuffer.length * 2, (long) newBuffer.length + this.growSize);
                        byte[] larger = new byte[(int) Math.min(grown, (long) size)];
                        System.arraycopy(newBuffer, 0, larger, 0, bufferOffset);
                        newBuffer = larger;
                    }
                    count = stream.read(newBuffer, bufferOffset, newBuffer.length - bufferOffset);
                    // The stream ending before size bytes fails the load.
                    if (count < 0)
                        throw new IOException();
                    if (count > 0) {
                        bytesLeft -= count;
                        bufferOffset += count;
                    }
                }
                this.buffer = null;
                this.buffer = newBuffer;
                this.length = newBuffer.length;
                newBuffer = null;
            }
            stream.close();
            this.state = 3;
            DataReader reader = DataReader.wrap(this.buffer);
            if (!loadAll(reader, this.host))
                throw new IOException();
            this.state = 0;
        } catch (IOException e) {
            this.buffer = null;
            this.length = 0;
            this.state = -1;
        }
        // Runs after both success and failure: drops the host and buffer, closes the input and
        // clears loaderThread; a failure in close is ignored.
        this.host = null;
        try {
            this.buffer = null;
            this.length = 0;
            this.input.close();
            this.input = null;
        } catch (IOException e) {
        }
        this.loaderThread = null;
        System.gc();
        return;
    }
}
