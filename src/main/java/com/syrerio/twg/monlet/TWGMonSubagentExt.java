package com.syrerio.twg.monlet;

import com.syrerio.twg.agent.TWGAgentException;
import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.agent.TWGAgentExtensionRunner;

/**
 * Agent extension that registers the monitor service node and whose termination shuts down every
 * running extension of the monlet type.
 */
public class TWGMonSubagentExt extends TWGAgentExtension 
    implements MonletConstants {

  public void initAgentExtension() throws TWGAgentExtensionException {
    try {
      // The service node creates the monlet manager, which starts the monlets.
      super.registerService("TWGMonitorClientNC", "com.syrerio.twg.monlet.TWGMonSubagent", true);
    }
    catch(TWGAgentException e) {
      throw new TWGAgentExtensionException(e.toString());
    }
  }

  public void terminateAgentExtension() {
    try {
      // Failures on termination are ignored, so shutdown goes on.
      TWGAgentExtensionRunner.termAllType("TWGMonlet");
    }
    catch(TWGAgentExtensionException e) { }
  }
}
