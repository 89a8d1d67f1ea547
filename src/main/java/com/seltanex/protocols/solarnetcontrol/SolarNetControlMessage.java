package com.seltanex.protocols.solarnetcontrol;

import java.util.UUID;

/**
 * Base of all control messages. Each subclass dispatches itself to its handler method in invoke.
 */
public abstract class SolarNetControlMessage
{
  
  /**
   * Every instance gets a fresh random UUID when it is constructed.
   */
  String messageId = UUID.randomUUID().toString();
  /** optional Id of a message that the message is a response to **/
  String correlationId = null;

  /**
   * The unique Id of the message. If the message is a request, the response must contain a correlation Id set to the messageId of the request.
   * */

  public String getMessageId()
  {
    return messageId;
  }
  /**
   * Id of a previous message that this message is a reply to
   * **/
  public void setCorrelationId(String id)
  {
    correlationId = id;
  }

  public String getCorrelationId()
  {
    return correlationId;
  }

  /**
   * By default there is no binary payload. Subclasses that carry one override this and binaryBlob
   * as a pair.
   */
  public byte[] getBinaryBlob()
  {
    return null;
  }
  
  public void binaryBlob(byte[] data)
  {
  }
  
  public abstract void invoke( SolarNetControlPacketHandler h );
}
