package com.syrerio.twg.evtsub.agent;

import com.syrerio.twg.alertmgr.TWGBaseEvent;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * Used by TWG event providers for sending events. The event goes to the
 * specified server.
 */
public class SendEventCommand extends Command
{
  /**
   * Default lifetime in minutes for an event.
   */
  public static final int DEFAULT_LIFE_SPAN = 720;

  /**
   * SendEventCommand command code.
   */
  public static final int COMMAND_CODE = 512;

  /**
   * Successful completion.
   */
  public static final int RETURN_CODE_OK = 0;

  /**
   * Unspecified error returned by event subagent.
   */
  public static final int RETURN_CODE_ERROR = TWGEventSubagentServiceNode.RETURN_CODE_INVALID_COMMAND;

  /**
   * The specified server is not connected to this system's event subagent.
   */
  public static final int RETURN_CODE_UNKNOWN_SERVER = 2;

  /**
   * Unable to communicate with the TWG Event Subagent service node.
   */
  public static final int RETURN_CODE_SUBAGENT_NOT_READY = 3;

  //
  // How the server to send the event to is addressed in the send event command.
  //

  /**
   * The server is specified by network address (IP address, fastpath or
   * TCP/IP host name).
   */
  static final int SERVER_TYPE_ADDRESS = 0;

  /**
   * The server is specified by object identifier.
   */
  static final int SERVER_TYPE_IDENTIFIER = 1;


  /**
   * Creates a new SendEventCommand. The destination server is specified
   * by network address. The default lifetime of 720 minutes is used for
   * the event.
   *
   * @param serverAddress destination server address (IP address, fastpath
   *        or TCP/IP host name).
   * @param event event to send.
   */
  public SendEventCommand(String serverAddress, TWGBaseEvent event)
  {
    this(serverAddress, event, DEFAULT_LIFE_SPAN);
  }

  /**
   * Creates a new SendEventCommand. The destination server is specified
   * by network address.
   *
   * @param serverAddress destination server address (IP address, fastpath
   *        or TCP/IP host name).
   * @param event event to send.
   * @param lifeSpan lifetime in minutes for the event.
   */
  public SendEventCommand(String serverAddress, TWGBaseEvent event, int lifeSpan)
  {
    // Order matters: the event and lifetime parameters are attached before the destination, giving
    // the layout event, lifetime, destination.
    this(event, lifeSpan);

    attachDestination(serverAddress);
  }

  /**
   * Creates a new SendEventCommand. The destination server is specified
   * by object identifier. The default lifetime of 720 minutes is used for
   * the event.
   *
   * @param serverIdentifier destination server identifier.
   * @param event event to send.
   */
  public SendEventCommand(long serverIdentifier, TWGBaseEvent event)
  {
    this(serverIdentifier, event, DEFAULT_LIFE_SPAN);
  }

  /**
   * Creates a new SendEventCommand. The destination server is specified
   * by object identifier.
   *
   * @param serverIdentifier destination server identifier.
   * @param event event to send.
   * @param lifeSpan lifetime in minutes for the event.
   */
  public SendEventCommand(long serverIdentifier, TWGBaseEvent event, int lifeSpan)
  {
    this(event, lifeSpan);

    attachDestination(serverIdentifier);
  }

  /**
   * Every command is addressed to the local subagent service node; the final server travels inside
   * the destination parameter.
   */
  private SendEventCommand(TWGBaseEvent event, int lifeSpan)
  {
    super(COMMAND_CODE);

    //
    // Destination address
    //
    SetDestinationAddress(TWGEventSubagentServiceNode.SERVICE_NODE_NAME);

    //
    // Event body (including descriptor)
    //
    AttachInputParm(event.toIntelByteBuffer().GetBuffer());

    //
    // Lifetime
    //
    byte[] buf = new byte[4]; // lifeSpan
    // Lifetime is written as a 4-byte little-endian value at offset 0.
    IntelByteBuffer.WriteLONG(buf, lifeSpan, 0);

    AttachInputParm(buf);
  }

  private void attachDestination(String serverAddress)
  {
    // Layout: 4-byte server type followed by the compressed Unicode address from offset 4.
    int bufSize = 4 +                                         // serverType
                  IntelByteBuffer.GetCompUnicodeLength(serverAddress);
    byte[] buf = new byte[bufSize];

    IntelByteBuffer.WriteLONG(buf, SERVER_TYPE_ADDRESS, 0);   // serverType
    IntelByteBuffer.WriteCompUnicode(buf,                     // serverAddress
                                     serverAddress,
                                     4);

    AttachInputParm(buf);
  }

  private void attachDestination(long serverIdentifier)
  {
    // 4 bytes of server type plus an 8-byte identifier at offset 4: 4 + 8 = 12.
    int bufSize = 12;
    byte[] buf = new byte[bufSize];

    IntelByteBuffer.WriteLONG(buf, SERVER_TYPE_IDENTIFIER, 0);// serverType
    IntelByteBuffer.WriteLong64(buf, serverIdentifier, 4);    // serverId

    AttachInputParm(buf);
  }
}
