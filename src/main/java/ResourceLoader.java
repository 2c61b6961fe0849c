import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads a resource package in a background thread.
 */
public class ResourceLoader implements Runnable
{
    /** Byte array for data read so far */
    private byte data[];

    /** How many bytes we have allocated - how large data is */
    private int dataLength = 0;

    /** Number of entries in resource table */
    private int entryCount;

    /** Entries in resource table */
    private ResourceEntry[] entries;

    /** How large array to be initialized with */
    private int initialSize;

    /** Buffer size of the input stream */
    private int bufferSize;

    /** How large chunks of data to read in */
    private int chunkSize;

    /** How much more capacity to grow the data by */
    private int growSize;

    /** Expected size of resource file, used for loading indicator */
    private int expectedSize;

    /** Progress of loading 0-1 */
    private volatile float progress;

    /** The input stream to read data from */
    private BufferedInputStream stream;

    /** Thread doing loading */
    private Thread loaderThread;

    /** Current loading state */
    private volatile int loadState;

    /**
     * Constructor
     */
    public ResourceLoader()
    {
        /* Use a 16kb buffer and 64kb expansion size for reading */
        this.initialSize = 16384;
        this.expectedSize = 0;
        this.growSize = 65536;
        this.bufferSize = 16384;
        this.chunkSize = 16384;

        /* Allocate thread */
        this.loaderThread = null;

        /* Set loading state */
        this.loadState = -1;

        /* Initialize loaded data array to null */
        this.stream = null;
        this.data = null;
        this.dataLength = 0;
        this.entryCount = 0;
        this.entries = null;
    }

    /**
     * Get loading state.
     *
     * @return 0 when loading is complete, 1 or 2 while loading, -1 on failure.
     */
    public int getState()
    {
        return this.loadState;
    }

    /**
     * Get loading progress from 0-1.
     *
     * @return floating point progress for progress bar
     */
    public float getProgress()
    {
        return this.progress;
    }

    /**
     * Get loaded data. Make sure getState()==0 before calling this.
     *
     * @return byte[] of data read, or null if not available
     */
    public byte[] getData()
    {
        return this.data;
    }

    /**
     * Get offset for entry with given id.
     *
     * @return offset or -1.
     */
    public int getEntryOffset(int id)
    {
        int k;
        ResourceEntry a;

        /* Look for entry with given id. */
        for (k = 0; k < this.entryCount; k++)
        {
            a = this.entries[k];
            if (a.id == id)
            {
                return a.offset;
            }
        }

        /* Entry not found */
        return -1;
    }

    /**
     * Get length for entry with given id.
     *
     * @return length or -1.
     */
    public int getEntryLength(int id)
    {
        int k;
        ResourceEntry a;

        /* Look for entry with given id. */
        for (k = 0; k < this.entryCount; k++)
        {
            a = this.entries[k];
            if (a.id == id)
            {
                return a.length;
            }
        }

        /* Entry not found */
        return -1;
    }

    /**
     * rl is the expected package size. It sizes the first buffer (rl + 1) and scales the progress
     * value. The load runs on a new thread; only opening the stream can fail here.
     */
    public boolean startLoad(URL url, int rl)
    {
        /* Get input stream to read url */
        try
        {
            /* Start from expected data length + 1 */
            this.initialSize = rl + 1;
            this.expectedSize = rl;

            /* Create buffered stream */
            this.stream = new BufferedInputStream(url.openStream(), this.bufferSize);

            /* Set loading state */
            this.loadState = 1;

            /* Allocate thread */
            this.loaderThread = new Thread(this);

            /* Start loader thread */
            this.loaderThread.setPriority(6);
            this.loaderThread.setName("pkl");
            this.loaderThread.start();
            return true;
        }
        catch (IOException q)
        {
            return false;
        }
    }

    /**
     * Load package data from stream.
     */
    public void run()
    {
        /* Handle exceptions due to loading package */
        try
        {
            /* Read package data */
            int i = 0;
            int n = 0;
            int od = 0;
            int nd = 0;
            byte nw[];
            int k = 0;
            float v;

            /* Reset progress */
            this.progress = 0;

            /* Allocate buffer to read stream from */
            this.loadState = 1;
            this.dataLength = this.initialSize;
            this.data = new byte[this.initialSize];

            /* Read file */
            while (n >= 0)
            {
                /* Calculate progress */
                v = (float)i / this.expectedSize;
                // Progress is capped at 1 because the stream may be longer than the expected size.
                if (v > 1)
                {
                    v = 1;
                }
                this.progress = v;

                /* If we have no more room */
                if ((i + this.chunkSize) > this.dataLength)
                {
                    /* Grow the buffer:
                     * - we have room for dataLength bytes
                     * - increase dataLength with growth
                     * - copy entire buffer over to new array
                     * - make data array point to new array
                     */
                    nd = this.dataLength + this.growSize;
                    nw = new byte[nd];
                    for (k = 0; k < this.dataLength; k++)
                    {
                        nw[k] = this.data[k];
                    }
                    this.data = nw; nw = null;
                    this.dataLength = nd;

                    /* Run gc to dispose old data array */
                    System.gc();
                }

                /* Attempt to read remainder of read buffer */
                n = this.stream.read(this.data, i, this.chunkSize);

                /* Increase read count on success */
                if (n > 0)
                {
                    i += n;
                }
            }

            /* Finished with reading entire buffer */
            this.progress = 1;

            /* Check if we have zip and unzip */
            ByteArrayInputStream bs = new ByteArrayInputStream(this.data, 0, i);
            BufferedInputStream d = new BufferedInputStream(bs);
            ZipInputStream z = new ZipInputStream(d);
            ZipEntry e = z.getNextEntry();
            // If the data is a zip, only its first entry is used. Otherwise the raw bytes are kept
            // and dataLength stays at the buffer capacity, not at the byte count read.
            if (e != null)
            {
                /* Compressed archive - read its first entry */
                this.loadState = 2;

                /* Reset progress as we're now unzipping */
                this.progress = 0;

                /* Read the whole decompressed entry; an unknown size (-1) fails the load */
                i = (int)e.getSize();
                if (i < 0)
                {
                    throw new IOException();
                }
                nw = new byte[i];
                int r = i;
                od = 0;
                n = 0;
                while (r > 0)
                {
                    /* Decompression progress */
                    this.progress = ((float)od) / i;

                    /* Read decompressed data */
                    n = z.read(nw, od, r);
                    if (n > 0)
                    {
                        r -= n;
                        od += n;
                    }
                }

                /* Set buffer to decompressed data */
                this.data = null;
                this.data = nw;
                this.dataLength = i;
            }
            z.close();

            /* Wrap our data to a reader. */
            DataReader d1 = DataReader.wrap(this.data);

            /* Do quick pass and decrypt buffer.
             * Fixed permutation with 8-bit rotation. */
            for (k = 0; k < d1.limit; k += 2)
            {
                int a = (int)(d1.data[k + 0]) & 0xff;
                int b = (int)(d1.data[k +1]) & 0xff;
                int s;

                /* Primitive expansion and 16-bit fixed transform */
                a = (a ^ ((b + 241) & 0xff)) & 0xff;
                s = b + ((b*b) + 3*(b>>4)) & 7;
                a = ((a >> s) | (a << (8-s))) & 0xff;

                b = (b ^ ((a + 132) & 0xff)) & 0xff;
                s = a + ((a*a) + 3*(a>>4)) & 7;
                b = ((b >> s) | (b << (8-s))) & 0xff;

                a = (a ^ ((159 - b) & 0xff)) & 0xff;
                s = b + ((b*b) + 3*(b>>4)) & 7;
                a = ((a >> s) | (a << (8-s))) & 0xff;

                b = (b ^ ((217 - a) & 0xff)) & 0xff;
                s = a + ((a*a) + 3*(a>>4)) & 7;
                b = ((b >> s) | (b << (8-s))) & 0xff;

                /* Set data */
                d1.data[k + 0] = (byte)a;
                d1.data[k + 1] = (byte)b;
            }

            /* Parse PKL */
            d1.readInt();
            this.entryCount = d1.readShort();
            i = d1.readInt();
            // The header length rounded up to a multiple of 16 must equal dataLength, e.g. 1000
            // becomes 1008. Otherwise loading fails.
            k = (i + 0xf) & ~0xf;
            if (k != this.dataLength)
            {
                throw new IOException();
            }

            /* Allocate entries */
            this.entries = new ResourceEntry[this.entryCount];
            int entry = 0;
            ResourceEntry t = null;
            ResourceEntry p = null;
            // Each entry's length is the next entry's offset minus its own, and the last entry
            // runs to dataLength. Offsets are therefore expected in ascending order.
            for (entry = 0; entry < this.entryCount; entry++)
            {
                /* Read entry and set length of previous */
                t = new ResourceEntry();
                this.entries[entry] = t;
                t.id = d1.readShort();
                t.offset = d1.readInt();
                if (p != null)
                {
                    p.length = t.offset - p.offset;
                }
                p = t;
            }
            if (p != null)
            {
                p.length = this.dataLength - p.offset;
            }

            /* Done loading */
            this.loadState = 0;
        }
        catch (IOException q)
        {
            // On any IOException all loaded state is discarded and the state becomes -1, so
            // getData returns null.
            this.data = null;
            this.dataLength = 0;
            this.entryCount = 0;
            this.entries = null;
            this.loadState = -1;
        }

        /* Dispose stream */
        try
        {
            // The stream is closed whether loading succeeded or failed.
            this.stream.close();
            this.stream = null;
        }
        catch (IOException dre)
        {
        }

        /* Dispose thread by setting to null. */
        this.loaderThread = null;

        /* Run GC to free leftover buffers */
        System.gc();
    }
}
