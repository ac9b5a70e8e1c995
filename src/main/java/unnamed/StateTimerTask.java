/*
 * When the timer fires and the owner canvas is deactivated, it acts on the current state read from
 * StatusCanvas. States 10, 12, 14, 16 and 19 stop running tasks, drop the listener and call show
 * with 11, 13, 15, 18 or 20 respectively. State 1 opens the controller and shows 2, and states 3
 * to 6 clear pending work and show 8. Any other state gets no further action.
 */
package unnamed;

import java.util.TimerTask;

class StateTimerTask extends TimerTask {

	private final StatusCanvas owner;

	public void run() {

		// Deactivates the canvas first (its animation stops).
		StatusCanvas.deactivate(owner);

		switch (StatusCanvas.getCurrentState()) {

		case 10:
			AppController.stopTasks();
			AppController.setListener(null);
			StatusCanvas.getController(owner).show((short) 11, false);
			break;

		case 12:
			AppController.stopTasks();
			AppController.setListener(null);
			StatusCanvas.getController(owner).show((short) 13, false);
			break;

		case 14:
			AppController.stopTasks();
			AppController.setListener(null);
			StatusCanvas.getController(owner).show((short) 15, false);
			break;

		case 16:
			AppController.stopTasks();
			AppController.setListener(null);
			StatusCanvas.getController(owner).show((short) 18, false);
			break;

		case 19:
			AppController.stopTasks();
			AppController.setListener(null);
			StatusCanvas.getController(owner).show((short) 20, false);
			break;

		case 1:
			StatusCanvas.getController(owner).open(false, false);
			StatusCanvas.getController(owner).show((short) 2, false);
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		    AppController.clearPending();
			StatusCanvas.getController(owner).show((short) 8, false);
			break;

		}

	}

	/**
	 * The second argument is not used.
	 */
	StateTimerTask(StatusCanvas controller, AppController app) {

		this(controller);

	}

	private StateTimerTask(StatusCanvas controller) {

		owner = controller;

	}

}
