/*
 * When the timer fires, sets TextUtil's state to 0, then refreshes and updates the owner.
 */
package unnamed;

import java.util.TimerTask;

class DelayedCallTask extends TimerTask
{

	private final TextUtil owner;
	
	public void run()
	{
		TextUtil.setState(0);
		TextUtil.refresh(owner);
		TextUtil.update(owner);
	}
	
	private DelayedCallTask(TextUtil owner)
	{
		this.owner = owner;
	}

}
