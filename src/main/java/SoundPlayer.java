/**
 * Plays queued sound playlists on one background thread: every 50 ms it takes at most one entry
 * from each of two ring queues, primary with 20 slots and secondary with 10, and calls playNext on
 * it. Each queue has its own one-permit semaphore around every read and write, and a null slot
 * marks free space. enqueue feeds only the primary queue.
 */
public class SoundPlayer implements Runnable {

    static boolean enabled = true;

    static Thread thread = null;

    static Semaphore primarySemaphore = new Semaphore(1);

    static SoundPlaylist[] primaryQueue = new SoundPlaylist[20];

    /**
     * Head is the next slot to read and tail the next to write; an empty queue has a null slot at
     * head.
     */
    static int primaryHead = 0;

    static int primaryTail = 0;

    static Semaphore secondarySemaphore = new Semaphore(1);

    static SoundPlaylist[] secondaryQueue = new SoundPlaylist[10];

    static int secondaryHead = 0;

    static int secondaryTail = 0;

    static SoundPlaylist takePrimary() {
        try {
            SoundPlaylist fetch = null;
            primarySemaphore.acquire();
            if (primaryQueue[primaryHead] != null) {
                fetch = primaryQueue[primaryHead];
                primaryQueue[primaryHead] = null;
                primaryHead++;
                if (primaryHead >= 20)
                    primaryHead = 0;
            }
            primarySemaphore.release();
            return fetch;
        } catch (InterruptedException e) {
            return null;
        }
    }

    static void enqueuePrimary(SoundPlaylist sound) {
        if (sound == null)
            return;
        try {
            primarySemaphore.acquire();
            // Does not check for a full ring; a 21st pending entry overwrites the oldest unread
            // one, and the next oldest is read first.
            boolean full = primaryQueue[primaryTail] != null;
            primaryQueue[primaryTail] = sound;
            primaryTail++;
            if (primaryTail >= 20)
                primaryTail = 0;
            if (full)
                primaryHead = primaryTail;
            primarySemaphore.release();
        } catch (InterruptedException e) {
            return;
        }
    }

    static SoundPlaylist takeSecondary() {
        try {
            SoundPlaylist fetch = null;
            secondarySemaphore.acquire();
            if (secondaryQueue[secondaryHead] != null) {
                fetch = secondaryQueue[secondaryHead];
                secondaryQueue[secondaryHead] = null;
                secondaryHead++;
                if (secondaryHead >= 10)
                    secondaryHead = 0;
            }
            secondarySemaphore.release();
            return fetch;
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void run() {
        try {
            while (true) {
                SoundPlaylist list = takePrimary();
                if (list != null)
                    list.playNext();
                list = takeSecondary();
                if (list != null)
                    list.playNext();
                Thread.sleep(50L);
            }
        } catch (InterruptedException e) {
            // An interrupt during the sleep ends the loop and clears thread, so start can launch a
            // new player.
            thread = null;
            return;
        }
    }

    public static void start() {
        // Does nothing while a thread is recorded, so repeated calls start only one player.
        if (thread == null) {
            thread = new Thread(new SoundPlayer());
            thread.setPriority(6);
            thread.setName("sound");
            thread.start();
        }
    }

    public static void enqueue(SoundPlaylist sound) {
        // Queues only when enabled, and a null sound is dropped.
        if (enabled && sound != null)
            enqueuePrimary(sound);
    }

    /**
     * Only gates later enqueue calls; entries already queued still play.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
