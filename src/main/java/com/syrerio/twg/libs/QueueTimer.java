package com.syrerio.twg.libs;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A named timer thread: each enqueued element is processed once on it,
 * after its delay. The thread is a daemon and is started with the first
 * element.
 */
public class QueueTimer
{
    private String name;
    private Timer timer;

    public QueueTimer(String name)
    {
        this.name = name;
    }

    /**
     * Calls e.process(0) on the timer thread after delay ms. The flag is
     * not used by this timer.
     */
    public synchronized void enqueue(final QueueElement e, long delay, boolean flag)
    {
        if (timer == null)
            timer = new Timer(name, true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    e.process(0);
                }
                catch (RuntimeException ex)
                {
                    com.syrerio.twg.log.TWGRas.error(64L, "QueueTimer " + name + ": " + ex, ex);
                }
            }
        }, delay);
    }
}
