/*
 * Runs a loop that every 250 ms steps the owner canvas's throbber index from 0 up to 5 and back to
 * 0, then asks the controller to repaint. The loop ends after stopLoop, when the controller has no
 * status canvas, or when that canvas reports state 2. Any exception in a pass is swallowed and the
 * loop goes on.
 */
package unnamed;

class CyclingThread extends Thread {

    private volatile boolean running;

    private int maxIndex;

    private final StatusCanvas owner;

    public void stopLoop() {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            try {
                this.sleep(250);


                // Wraps at maxIndex: index 5 becomes 0, any lower index goes up by 1.
                StatusCanvas.setThrobberIndex(this.owner, StatusCanvas.getThrobberIndex(this.owner) < maxIndex ? StatusCanvas.getThrobberIndex(this.owner) + 1 : 0);
                // Checked again after the sleep, so a stopLoop during it skips the repaint.
                if (running) {
                    if (StatusCanvas.getController(this.owner).getStatusCanvas() != null) {

                        if ((StatusCanvas.getController(this.owner).getStatusCanvas().getState() != 2)) {
                            StatusCanvas.getController(this.owner).repaintCanvas();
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

    CyclingThread(StatusCanvas owner) {
        this.owner = owner;
        this.running = true;
        this.maxIndex = 5;
    }
}
