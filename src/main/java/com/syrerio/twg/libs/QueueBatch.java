package com.syrerio.twg.libs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.syrerio.twg.log.TWGRas;

/**
 * A work queue: each enqueued element's process(0) runs on one of the queue's worker threads,
 * in the order enqueued when there is one worker. A worker that has been idle for the idle
 * time ends (a new one starts with the next element).
 */
public class QueueBatch
{
  private final ThreadPoolExecutor pool;

  /**
   * @param name    name of the worker threads
   * @param threads number of worker threads
   * @param daemon  whether the workers are daemon threads
   * @param idleMs  how long an idle worker waits for work before it ends
   */
  public QueueBatch(final String name, int threads, final boolean daemon, int idleMs)
  {
    pool = new ThreadPoolExecutor(threads, threads, idleMs, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue(), new ThreadFactory()
      {
        public Thread newThread(Runnable r)
        {
          Thread t = new Thread(r, name);
          t.setDaemon(daemon);
          return t;
        }
      });
    pool.allowCoreThreadTimeOut(true);
  }

  public void enqueue(final QueueElement e)
  {
    pool.execute(new Runnable()
    {
      public void run()
      {
        try
        {
          e.process(0);
        }
        catch (Throwable t)
        {
          TWGRas.error(64L, "QueueBatch: element failed: " + e, t);
        }
      }
    });
  }
}
