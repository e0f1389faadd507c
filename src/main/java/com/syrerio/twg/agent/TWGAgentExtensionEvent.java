package com.syrerio.twg.agent;

import java.util.EventObject;

/**
 * Lifecycle event of an agent extension. The source is the extension.
 */
public class TWGAgentExtensionEvent extends EventObject
{
  public TWGAgentExtensionEvent(TWGAgentExtension ext)
  {
    super(ext);
  }
}
