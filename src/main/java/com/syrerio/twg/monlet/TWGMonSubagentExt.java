package com.syrerio.twg.monlet;

import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.agent.TWGAgentExtensionRunner;

/**
 * Agent extension whose termination shuts down every running extension of the monlet type.
 */
public class TWGMonSubagentExt extends TWGAgentExtension 
    implements MonletConstants {

  public void terminateAgentExtension() {
    try {
      // Failures on termination are ignored, so shutdown goes on.
      TWGAgentExtensionRunner.termAllType("TWGMonlet");
    }
    catch(TWGAgentExtensionException e) { }
  }
}
