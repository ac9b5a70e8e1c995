/*
 * Timer task that cancels the shared timer when it fires, then acts on the tick state: state 4
 * resets the session, state 5 ends loading, updates status, flushes, reconnects if disconnected
 * and gives up once no retries remain.
 */
package unnamed;

import java.util.TimerTask;

class TimerTick extends TimerTask {
	public void run() {
		SystemInfo.getTimer().cancel();
		switch (SystemInfo.getTickState()) {
		case 4:
			SystemInfo.resetSession();
			break;
		case 5:
			SystemInfo.setLoading(false);
			SystemInfo.updateStatus();
			SystemInfo.getSession().flush();
			if (!SystemInfo.isConnected()) {
				SystemInfo.reconnect();
			}
			if (SystemInfo.getRetryCount() == 0) {
				SystemInfo.giveUp();
			}
		}
	}
	
	private TimerTick() {
		
	}

	// lets the owning class create the task through the private constructor
	TimerTick(ConstructorAccess access) {
		this();
	}
}
