/*
 * Timer step for an ItemListPanel. While the panel is blinking, it sets held to the inverse of
 * paused. It always sets the wait to 500 and refreshes the layout when asked. It posts an update
 * only for a displayable, unstopped panel, and always ends with onTick.
 */
package unnamed;

import java.util.TimerTask;

class DisplayTickTask extends TimerTask {

  private final ItemListPanel controller;

  DisplayTickTask(ItemListPanel controller) {
      this.controller = controller;
  }

  public void run() {
      if (ItemListPanel.isBlinking(controller)) {
          ItemListPanel.setHeld(controller, ItemListPanel.isPaused(controller) == false);
      }

      ItemListPanel.setWait(controller, 500);
      if (ItemListPanel.shouldRefresh(controller)) {
          ItemListPanel.refreshLayout(controller);
      }
      if (ItemListPanel.isDisplayable(controller) && 
                      !ItemListPanel.isStopped(controller)) {
          AppController2.getInstance().postUpdate(ItemListPanel.getUpdateTarget(controller));
      }

      ItemListPanel.onTick(controller);
  }
}
