package com.syrerio.twg.agent;

/**
 * Told by TWGAgentExtensionRunner when an extension of the type it started has been
 * initialized or terminated.
 */
public interface TWGAgentExtensionLifecycleListener
{
  public void AgentExtensionInitialized(TWGAgentExtensionEvent evt);

  public void AgentExtensionTerminated(TWGAgentExtensionEvent evt);
}
