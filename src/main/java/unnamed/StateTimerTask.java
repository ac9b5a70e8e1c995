package unnamed;

import java.util.TimerTask;

class StateTimerTask extends TimerTask {

	private final AppController3 owner;

	public void run() {

		// Runs the state check first so the switch sees the latest state.
		AppController3.checkState(owner);

		switch (AppController3.getCurrentState()) {

		// For these states background work is stopped and the listener removed before the next
		// screen shows, so no further callbacks reach the old state.
		case 10:
			AppController.stopTasks();
			AppController.setListener(null);
			AppController3.getReconnectScreen(owner).show((short) 11, false);
			break;

		case 12:
			AppController.stopTasks();
			AppController.setListener(null);
			AppController3.getWaitScreen(owner).show((short) 13, false);
			break;

		case 14:
			AppController.stopTasks();
			AppController.setListener(null);
			AppController3.getRetryScreen(owner).show((short) 15, false);
			break;

		case 16:
			AppController.stopTasks();
			AppController.setListener(null);
			AppController3.getRosterScreen(owner).show((short) 18, false);
			break;

		case 19:
			AppController.stopTasks();
			AppController.setListener(null);
			AppController3.getMainScreen(owner).show((short) 20, false);
			break;

		// State 1 opens the login screen before showing the connect screen.
		case 1:
			AppController3.getLoginScreen(owner).open(false, false);
			AppController3.getConnectScreen(owner).show((short) 2, false);
			break;

		// States 3 to 6 share one error screen after pending work is cleared.
		case 3:
		case 4:
		case 5:
		case 6:
		    AppController.clearPending();
			AppController3.getErrorScreen(owner).show((short) 8, false);
			break;

		}

	}

	/**
	 * The second argument is ignored.
	 */
	StateTimerTask(AppController3 controller, AppController app) {

		this(controller);

	}

	private StateTimerTask(AppController3 controller) {

		owner = controller;

	}

}
