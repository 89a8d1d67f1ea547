package com.seltanex.protocols.solarnetcontrol;

public class MsgUserMessageSlotPrefs extends SolarNetControlMessage
{
  public boolean query = false;
  private int[] slotPrefs;  // Int array of slot numbers in order to be used, from slot 0 to slotPrefs.length-1
  
  
  public MsgUserMessageSlotPrefs(boolean query)
  {
    this.query = query;
  }

  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.userMsgSlotPrefs(this);
  }
  
  
  /**
   * Returns the stored array itself, so callers share it.
   */
  public int[] getSlots()
  {
    return slotPrefs;
  }
  
  /**
   * Keeps the given array by reference without copying.
   */
  public void setSlots(int[] slots)
  {
    slotPrefs = slots;
  }
  
  public static final int ID = 34;
}
