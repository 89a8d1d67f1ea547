/*
 * Edits a work zone speed limit held in one editable item. edit steps the value with wraparound,
 * reset restores 60, and action reads the item and passes it to setWorkZoneSpeedLimit, which only
 * prints it.
 */
package com.seltanex.rstdisplay.rstpages;

public class WorkZoneSpeedLimitPage extends CharCellPage
{
    DisplayItem speedItem;
    int speed=60;
    int maxSpeed = 150;
    
    public WorkZoneSpeedLimitPage()
    {
        speed=60;
        addOption("WORK ZONE SPEED", 1, true);
        speedItem = addOption("LIMIT", 2, false).setEditable(true).setData(speed);
        speedItem.isStart();
    }
    
    public int action(DisplayItem action)
    {
        try
        {
            if (action == speedItem)
            {
                int userGivenSpeed = speedItem.getIntData();
                setWorkZoneSpeedLimit(userGivenSpeed);
                // Confirming the limit returns 38, and any other item returns -1.
                return 38;
            }
        }
        catch (Error | Exception e)
        {
            System.out.println("Error setting workzone speed limt");
            return -1;
        }
        return -1;
    }
    
    public void reset()
    {
        speed =60;
        speedItem.setData(speed);
    }
    
    public int edit(DisplayItem edit, int direction)
    {
        if (edit != speedItem) return -1;
        
        // Direction 0 counts up and wraps 150 to 0; direction 1 counts down and wraps below 0 to
        // maxSpeed, so 0 down gives 150.
        if (direction == 0)
        {
          speed ++;
          if (speed > 150) speed = 0;
        }
        
        if (direction==1)
        {
          speed--;
          if (speed < 0) speed = maxSpeed;
        }
      
        // Any other direction leaves speed unchanged but still writes it back to the item.
        speedItem.setData(speed);
        return edit.getEditIndex();
    }
    
    private void setWorkZoneSpeedLimit(int givenSpeed)
    {
        System.out.println("Set work zone speed limit!!!! " + givenSpeed);
    }
    
}
