package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.QueueElement;
import com.syrerio.twg.libs.QueueTimer;

/**
 * An action run once by the default timer after a wait.
 */
public abstract class TimerNode
{
    private static QueueTimer defaultTimer = new QueueTimer("TimerNode");

    public abstract void process();

    public void startDefaultWaiter(int ms)
    {
        defaultTimer.enqueue(new QueueElement()
        {
            public void process(int qtype)
            {
                TimerNode.this.process();
            }
        }, ms, false);
    }
}
