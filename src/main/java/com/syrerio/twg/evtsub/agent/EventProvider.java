package com.syrerio.twg.evtsub.agent;

import com.syrerio.twg.evtsub.TWGEventDescriptor;
import com.syrerio.twg.evtsub.TWGEventSourceDescriptor;

/**
 * Contract for a TWG Event Provider.
 */

public interface EventProvider
{
     /**
      * Fully qualified interface name, kept as a string so it can be matched without loading the
      * class.
      */
     public static final String INTERFACE_NAME = "com.syrerio.twg.evtsub.agent.EventProvider";

     /**
      * Initialize the event provider.
      *
      * @return true if initialized successfully or false if not
      */
     public boolean initialize();

     /**
      * Get descriptors for all events that can be provided.
      *
      * @return array of event descriptors
      */
     public TWGEventSourceDescriptor[] getEventSourceDescriptors();

     /**
      * This is called after the event provider is initialized, all of its
      * exported services are made available to other SDK components, and
      * its has been added to the subagent service node.
      */
     public void activate();

     /**
      * This is called when the event provider is being unloaded.
      *
      * Note that exported SDK services are no longer available at this
      * point but it is still possible to send events through the subagent
      * service node.
      */
     public void terminate();

     /**
      * This is called after subscribers are added or updated.
      *
      * @param mySubscriptions the list of active subscriptions
      */
     public void updateSubscription(TWGEventDescriptor[] mySubscriptions);
}
