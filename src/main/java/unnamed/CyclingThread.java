package unnamed;

class CyclingThread extends Thread {

    private volatile boolean running;

    private int maxIndex;

    private final AppController3 owner;

    public void stopLoop() {
        this.running = false;
    }

    /**
     * Every 250 ms, advances the throbber index through 0 to 5 and repaints. Stops once there is
     * no alert screen or its state is 2. Exceptions are swallowed so the loop continues.
     */
    public void run() {
        while (this.running) {
            try {
                this.sleep(250);


                AppController3.setThrobberIndex(this.owner, AppController3.getThrobberIndex(this.owner) < maxIndex ? AppController3.getThrobberIndex(this.owner) + 1 : 0);
                // Rechecked after the sleep, so a stopLoop call during it skips the repaint.
                if (running) {
                    if (AppController3.getController(this.owner).getAlertScreen() != null) {

                        if ((AppController3.getStateController(this.owner).getAlertScreen().getState() != 2)) {
                            AppController3.getSessionController(this.owner).repaintCanvas();
                        } else {
                            this.running = false;
                        }
                    } else {
                        this.running = false;
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    CyclingThread(AppController3 owner) {
        this.owner = owner;
        this.running = true;
        this.maxIndex = 5;
    }
}
