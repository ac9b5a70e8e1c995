/*
 * Periodic task that drives the roster's unread indication and the connection blink. While a
 * RosterScreen is shown with unread messages, it works on alternate ticks: one tick moves
 * notificationType on and rebuilds the list, the next only resets slot. If nothing changed it
 * calls scheduleIdle instead of redrawing.
 */
package unnamed;

import java.util.TimerTask;

public class RefreshTask extends TimerTask 
{
	private int slot;
	private final AppController2 app;

	public RefreshTask(AppController2 app)
	{
		this.app = app;
		this.slot = 0;
	}


		   public void run()
		   {
		   	try {
				
				boolean changed = false;
				if ((AppController2.getScreen() instanceof RosterScreen) 
						&& AppController2.getUnreadTotal()> 0) {

						
					

					if (this.slot == 0) {

						if (AppController2.notificationType != -1) {
							this.advanceSlot(0, AppController2.notificationType);
						} else {
							this.advanceSlot(0, 0);
						}
						if (AppController2.getScreen() != null) {
							AppController2.getScreen().rebuildList();
						}
						this.slot += 1;

					} else {
						this.slot = 0;
					}
					changed = true;
				}
				if (AppController2.connectionIndicator) {
					AppController2.connectionBlinkOn = !AppController2.connectionBlinkOn;
					changed = true;
				}
				if (!changed) {
					this.app.scheduleIdle();
					return;
				}
				app.redraw();
				return;
			} catch (OutOfMemoryError err) {
							
							AppController2.handleOutOfMemory();
						}
		   }

	/**
	 * With exactly one non-empty slot and a type other than 0 or -1, it resets notificationType to
	 * 0 and stops. Otherwise it scans for the next non-empty slot, wrapping to 0 past the end.
	 * Because run passes the 1-based type as the 0-based start, the scan begins at the next slot:
	 * with counts {0,3,4} and type 2 it starts at index 2 and sets the type to 3.
	 */
	private void advanceSlot(int nonEmpty, int index) {
		int slotsInUse = 0;
		for (int i = 0; i < AppController2.slotCounts.length; i++) {
			if (AppController2.slotCounts[i] > 0) {
				slotsInUse += 1;
			}
		}
		boolean single = slotsInUse == 1;
		if (
			single && AppController2.notificationType != 0 && 
					AppController2.notificationType != -1) {
			AppController2.notificationType = 0;
			return;
		}
		if (index == AppController2.slotCounts.length) {
			index = 0;
		}
		while (nonEmpty == 0 && (index < AppController2.slotCounts.length) && 
						(index != -1)) {
			nonEmpty = AppController2.slotCounts[index];
			if (nonEmpty == 0) {
				if (nonEmpty == 0 && index == AppController2.slotCounts.length - 1) {
					index = 0;
				} else {
					index += 1;
				}
			} else {
				AppController2.notificationType = (short) (index + 1);
			}
		}
	}
}
