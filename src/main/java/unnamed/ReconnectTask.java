/*
 * Timer task for a RosterActionScreen. For message types 1, 79 and 80 it fires the dialog's active
 * item, replaces the dialog text with resource 409, repaints, clears the session's pending task
 * and pauses for three seconds. Type 79 is also switched to 3 with status text 765. The listener
 * then receives the message type, which is the new value where it changed.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Timer task that ends a pending connection step of the screen and notifies its listener.
 *
 */
class ReconnectTask extends TimerTask {

    private final RosterActionScreen outer;

    public void run() {
        
        // The timer is cancelled first, so this task runs only once.
        outer.timer.cancel();

        if (RosterActionScreen.getMessageType(outer) == 1 || 79 == RosterActionScreen.getMessageType(outer)
                || RosterActionScreen.getMessageType(outer) == 80) {

            if (RosterActionScreen.getDialog(outer) != null) {

                if (RosterActionScreen.getDialog(outer).getActiveItem() != null) {

                    RosterActionScreen.getDialog(outer).getActiveItem().onFireKey();

                }
                
                RosterActionScreen.getDialog(outer).setMessages(new String[]{AppController.getResource((short) 409)});

            }

            if (RosterActionScreen.getMessageType(outer) == 79) {
                
                RosterActionScreen.setMessageType(outer, 3);
                outer.setStatusText(AppController.getResource((short) 765));
                
                outer.relayout();
                
            }

            RosterActionScreen.getActivityManager(outer).repaint();

            RosterActionScreen.getSession(outer).pendingTask = null;

            try {

                // The sleep runs on the timer's thread and delays the listener call by three
                // seconds.
                Thread.sleep(3000);

            } catch (InterruptedException ie) {
                
            }

        }

        if (RosterActionScreen.getListener(outer) != null) {
            
            RosterActionScreen.getListener(outer).onIndexChanged(RosterActionScreen.getMessageType(outer));

        }

    }

    /**
     * Constructor.
     *
     * @param outer screen this task works on.
     */
    private ReconnectTask(RosterActionScreen outer) {
        this.outer = outer;
    }

    ReconnectTask(RosterActionScreen outer, AppController controller) {
        this(outer);
    }
}
