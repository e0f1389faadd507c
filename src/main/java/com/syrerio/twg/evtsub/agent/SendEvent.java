package com.syrerio.twg.evtsub.agent;

import com.syrerio.twg.alertmgr.TWGBaseEvent;

/**
 * Public utility class used by TWG event providers
 * for sending events. The event goes to all connected subscribers.
 */

public class SendEvent
{
     /**
      * Default lifetime in minutes for an event.
      */
     public static final int DEFAULT_LIFE_SPAN = SendEventCommand.DEFAULT_LIFE_SPAN;

     /**
      * Successful completion.
      */
     public static final int RETURN_CODE_OK = SendEventCommand.RETURN_CODE_OK;

     /**
      * Unable to communicate with the TWG Event Subagent service node.
      */
     public static final int RETURN_CODE_SUBAGENT_NOT_READY =
          SendEventCommand.RETURN_CODE_SUBAGENT_NOT_READY;

     /**
      * Only static methods are offered, so no instance is ever created.
      */
     private SendEvent()
     {
     }

     /**
      * Sends an event to all connected subscribers. The default lifetime of 720
      * minutes is used for the event.
      *
      * @param event event to send.
      * @return completion code.
      */
     public static int toSubscribers(TWGBaseEvent event)
     {
          // DEFAULT_LIFE_SPAN is 720 minutes, that is 12 hours.
          return toSubscribers(event, DEFAULT_LIFE_SPAN);
     }

     /**
      * Sends an event to all connected subscribers.
      *
      * @param event event to send.
      * @param lifeSpan lifetime in minutes for the event.
      * @return completion code.
      */
     public static int toSubscribers(TWGBaseEvent event, int lifeSpan)
     {
          // The return value is passed through unchanged, so callers compare it with the
          // RETURN_CODE constants here.
          return TWGEventSubagent.sendEvent(event, lifeSpan);
     }
}
