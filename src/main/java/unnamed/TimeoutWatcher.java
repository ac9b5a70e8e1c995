package unnamed;

/**
 * Sends the pending text once activity has paused for more than 500 ms and
 * reports a timeout to the owner after 4 s without activity.
 */
class TimeoutWatcher implements Runnable
{
  private final SystemInfo owner;
  
  private volatile boolean running;

  TimeoutWatcher(SystemInfo owner)
  {
    this.owner = owner;
  }
  
  public void stop()
  {
    running = false;
  }
  
  public void run()
  {
    long lastText = 0;
    running = true;

    // The loop polls every 300 ms and keeps running until stop is called or the 4 second timeout
    // fires.
    while( running )
    {
      try
      {
        long curTime = System.currentTimeMillis();
        // send pending data
        if (owner.lastActivity != 0 && 
            lastText != owner.lastActivity && 
            curTime -owner.lastActivity > 500 )
        {
          // Each activity timestamp triggers only one send, even while the pause goes on.
          lastText = owner.lastActivity;
          if (SystemInfo.getSink(owner) != null && owner.getPendingText() != null&&owner.getPendingText().trim().length()>0)
          {
            SystemInfo.getSink(owner).send(owner.getPendingText());
          }
        }      
        
        if ( owner.lastActivity != 0 && (curTime - owner.lastActivity) > 4000 )
        {
          // The loop stops before timedOut is called, so the owner is notified only once per run.
          running = false;
          owner.timedOut();
          continue;
        }
        
        try
        {
          Thread.sleep(300);
        }
        catch (Exception e) { }
        
      }
      catch (Exception e) {}
    }
  }
}
