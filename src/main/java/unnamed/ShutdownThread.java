/*
 * Shows an alert, waits up to one second on its own monitor, then closes the application; an
 * interrupt only cuts the wait short.
 */
package unnamed;

import com.quabedor.Quabedor;

class ShutdownThread extends Thread {

    private final AppController2 controller;

    ShutdownThread(AppController2 controller) {
        this.controller = controller;
    }

    /**
     * Synchronized because wait requires holding this object's monitor.
     */
    public synchronized void run() {
        try {
            // keep the alert up for a second before continuing
            this.controller.openAlert(1, null, SystemInfo.getString((short) 764), SystemInfo.getString((short) 407), null);
            this.wait(1000);
        } catch (InterruptedException e) {
        }
        Quabedor.close();
    }
}
