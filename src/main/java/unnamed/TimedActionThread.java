/*
 * Counts elapsed time in 100 ms sleeps that reset can rewind to zero from another thread;
 * afterwards it looks target up in AppController2 and applies its value, or reports the key
 * missing.
 */
package unnamed;

/**
 * Waits until 800 ms have passed since the last reset, then handles the target
 */
class TimedActionThread extends Thread 
{
	private int elapsed = 0;
	private String target = null;
	
	public void reset()
	{
		elapsed = 0;
	}
	
	public void setTarget(String value)
	{
		target = value;
	}
	
	private void handleTarget(String key) {
		if (AppController2.getInstance().find(key) == null) {
			AppController.reportMissing(key);

			return;
		}

		AppController.applyValue(key, AppController2.getInstance().getValue(key));
	}
	
	public void run()
	{
		// An interrupted sleep still counts as 100 ms.
		for (; elapsed < 800; elapsed += 100)
		{
			try 
			{
				sleep(100);
			} 
			catch (Exception e) 
			{
			}
		}

		if (target != null) {
			if (AppController.shouldRetry(target))
				handleTarget(target);
			else
				handleTarget(target);
		}
	}

	private TimedActionThread(TextUtil owner)
	{
	}

}
