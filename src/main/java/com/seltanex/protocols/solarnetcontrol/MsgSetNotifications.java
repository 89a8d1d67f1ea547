/*
 * Builds a batch of notification changes in two phases. First, callers add NotificationGroups
 * through addNotifications, which folds a group into an earlier one that has the same add and
 * remove lists by pooling their unit IDs. Then finalize turns every group's lists, and the list of
 * groups, into the public arrays. After finalize the list fields are null, so further adds or
 * merges throw a NullPointerException. Notification equality compares the condition and parameter
 * arrays by content, and that decides whether two groups merge.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.Arrays;

public class MsgSetNotifications extends SolarNetControlMessage
{
  public NotificationGroup[] notifications;
  ArrayList<NotificationGroup> groupsToAdd = new ArrayList<>();
  
  /**
   * Groups A (unit u1) and B (unit u2) with equal add and remove lists become one group holding u1
   * and u2; a group that differs in either list is appended. Order counts, because
   * ArrayList.equals compares element by element.
   */
  public void addNotifications(NotificationGroup n)
  {
    for(NotificationGroup g : groupsToAdd)
    {
      if(g.merge(n))
        return;
    }
    groupsToAdd.add(n);
  }
  
  /**
   * Call once, after all groups are added; a second call throws because groupsToAdd is then null.
   */
  public void finalize()
  {
    for(NotificationGroup g : groupsToAdd)
      g.finalize();
    
    notifications = groupsToAdd.toArray(new NotificationGroup[groupsToAdd.size()]);
    groupsToAdd = null;
  }
  
  public static class NotificationGroup
  {
    public String[] unitIDs;
    public Notification[] addNotifications;
    public Notification[] removeNotifications;
    
    public void add(Notification n)
    {
      notificationsToAdd.add(n);
    }
    
    public void remove(Notification n)
    {
      notificationsToRemove.add(n);
    }
    
    public void addUnit(String unitID)
    {
      unitsToSet.add(unitID);
    }
    
    ArrayList<String> unitsToSet = new ArrayList<>();
    ArrayList<Notification> notificationsToAdd = new ArrayList<>();
    ArrayList<Notification> notificationsToRemove = new ArrayList<>();
    
    public void finalize()
    {
      unitIDs = unitsToSet.toArray(new String[unitsToSet.size()]);
      addNotifications = notificationsToAdd.toArray(new Notification[notificationsToAdd.size()]);
      removeNotifications = notificationsToRemove.toArray(new Notification[notificationsToRemove.size()]);
      
      unitsToSet = null;
      notificationsToAdd = null;
      notificationsToRemove = null;
    }
    
    /**
     * Merges only when both the add list and the remove list match in order and content; units are
     * appended without removing duplicates.
     */
    public boolean merge(NotificationGroup n)
    {
      if(!notificationsToAdd.equals(n.notificationsToAdd))
        return false;
      if(!notificationsToRemove.equals(n.notificationsToRemove))
        return false;
      
      unitsToSet.addAll(n.unitsToSet);
      return true;
    }
    
    public static class Notification
    {
      public String condition;
      public int[] intParameters;
      public double[] doubleParameters;
      public String[] stringParameters;
      
      /**
       * Linear search that returns the first entry with a matching condition, or null; an entry
       * with a null condition never matches.
       */
      public static Notification findNotification(Notification[] list, String condition)
      {
        for(Notification n : list)
        {
          if(condition.equals(n.condition))
          {
            return n;
          }
        }
        
        return null;
      }

      public Notification()
      {
      }
      
      public Notification(String condition, int[] intParams, double[] doubleParams, String[] stringParams)
      {
        this.condition = condition;
        this.intParameters = intParams;
        this.doubleParameters = doubleParams;
        this.stringParameters = stringParams;
      }
      
      @Override
      public boolean equals(Object other)
      {
        // A null other fails the instanceof test and returns false.
        if (!(other instanceof Notification))
        {
          return false;
        }
        else
        {
          Notification n = (Notification) other;
          // Arrays.equals also treats two null arrays as equal, so the == checks are only a
          // shortcut; this object's condition must be non-null.
          return this.condition.equals(n.condition)
              && (this.intParameters == n.intParameters || Arrays.equals(this.intParameters, n.intParameters))
              && (this.doubleParameters == n.doubleParameters || Arrays.equals(this.doubleParameters, n.doubleParameters))
              && (this.stringParameters == n.stringParameters || Arrays.equals(this.stringParameters, n.stringParameters))
              ;
        }
      }
      
      @Override
      public String toString()
      {
        return this.condition;
      }
      
    }
  }
  
  @Override
  public void invoke( SolarNetControlPacketHandler h )
  {
    h.setNotifications(this);
  }
  
  public static final int ID = 17;
}
