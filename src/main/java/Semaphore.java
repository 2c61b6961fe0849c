/**
 * Counting semaphore built on the object monitor. The count is never negative.
 */
public class Semaphore
{
    private int count;

    public Semaphore()
    {
        this(0);
    }

    public Semaphore(int n)
    {
        if (n < 0)
            throw new IllegalArgumentException(n + " < 0");

        this.count = n;
    }

    public synchronized void release()
    {
        // Only a rise from zero can unblock a waiter. Every waiter is woken, because further
        // releases before they run do not notify again; each takes a permit or waits again.
        if (this.count == 0)
            this.notifyAll();

        this.count++;
    }

    public synchronized void acquire() throws InterruptedException
    {
        // Loops to guard against spurious wakeups and against another thread taking the permit
        // first.
        while (this.count == 0)
            this.wait();

        this.count--;
    }
}
