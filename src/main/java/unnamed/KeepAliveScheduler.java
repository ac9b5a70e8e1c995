package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keep-alive scheduler. All fields but the interval are static, so every scheduled instance shares
 * the same timer and the stopped and pending flags.
 */
class KeepAliveScheduler extends TimerTask {
	private static Timer timer;
	private static boolean stopped;
	private static boolean pending;
	
	private long interval;
	
	/**
	 * The interval tells the two tasks apart. run compares it with the same constants that start
	 * and restart schedule with.
	 */
	private KeepAliveScheduler(long period) {
		interval=period;
	}
	
	/**
	 * The stopped flag is set before cancelling so that a tick which has not yet checked it
	 * neither sends nor reschedules. A later start() clears the flag.
	 */
	public static void stop() {
		if(timer != null) { 
			stopped = true;
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Has an effect only while a timer exists. Every tick clears the flag at its end.
	 */
	public static void markPending() {
		if(timer != null) {
			if(!pending) {
				pending = true;
			}
		}
	}
		
	@Override
	public void run() {
		// && binds before ||, so the 160 s task always sends, and the 80 s task sends only when
		// markPending was called since the last tick.
		if(interval==80000L && pending || interval==160000L) {
			if(!stopped) {
				try {
					// a single space is sent as keep-alive; without a connection the listener is told it dropped
					if(SessionManager.getXmppConnection() == null) {
						if(SessionManager.getConnectionListener() != null) { 
							SessionManager.setPaused(false);
							SessionManager.setConnecting(false);
							SessionManager.getConnectionListener().onConnectionChanged(false);
						}
					} else {
						SessionManager.getXmppConnection().write(" ");
					}
				} catch(Exception e) {
					if(SessionManager.getConnectionListener() != null) { 
						SessionManager.setPaused(false);
						SessionManager.setConnecting(false);
						SessionManager.getConnectionListener().onConnectionChanged(false);
					}
				}
				// This runs after both a send and a failure. Rescheduling on a fresh Timer pushes
				// both periods a full 160 s and 80 s out from now.
				restart();
			}
		}
		// Every tick clears the flag, including one that sent nothing.
		pending = false;
	}

	public static void start() {
		// Timer.schedule with a period runs each task with a fixed delay after the previous run.
		timer = new Timer();
		stopped = false;
		timer.schedule(new KeepAliveScheduler(160000L), 160000L, 160000L);
		timer.schedule(new KeepAliveScheduler(80000L), 80000L, 80000L);
	}
	
	/**
	 * Does nothing after stop(), because the timer is null then.
	 */
	public static void restart() {
		if(timer != null) {
			// Cancelling from inside a task of this timer is allowed. The current run still
			// finishes and clears pending.
			timer.cancel();
			timer = new Timer();
			timer.schedule(new KeepAliveScheduler(160000L), 160000L, 160000L);
			timer.schedule(new KeepAliveScheduler(80000L), 80000L, 80000L);
		}
	}
	
}
