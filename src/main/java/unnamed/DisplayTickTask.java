package unnamed;

import java.util.TimerTask;

class DisplayTickTask extends TimerTask {

  private final MediaController controller;

  DisplayTickTask(MediaController controller) {
      this.controller = controller;
  }

  /**
   * Keeps the hold state in step with pause, sets a 500 ms wait, and posts an update only while
   * the controller is displayable and not stopped.
   */
  public void run() {
      if (MediaController.isActive(controller)) {
          MediaController.setHeld(controller, MediaController.isPaused(controller) == false);
      }

      MediaController.setWait(controller, 500);
      if (MediaController.shouldRefresh(controller)) {
          MediaController.refreshLayout(controller);
      }
      if (MediaController.isDisplayable(controller) && 
                      !MediaController.isStopped(controller)) {
          AppController2.getInstance().postUpdate(MediaController.getUpdateTarget(controller));
      }

      // The tick callback runs last, after any refresh and update.
      MediaController.onTick(controller);
  }
}
