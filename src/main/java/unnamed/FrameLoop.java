/*
 * Animates an AnimatedIconItem: each pass advances the frame, wraps it to the frame count,
 * refreshes the item and sleeps out the rest of the item's interval, and the loop stops once
 * isActive reports true for the item.
 */
package unnamed;

public class FrameLoop
        implements Runnable {

    final private AnimatedIconItem item;

    protected FrameLoop(AnimatedIconItem item) {
        this.item = item;
    }

    public void run() {

        try {
            
            while (!AnimatedIconItem.isActive(item)) {

                long start = System.currentTimeMillis();

                AnimatedIconItem.nextFrame(item);
                AnimatedIconItem.wrapFrame(item, AnimatedIconItem.getFrames(item).length);

                AnimatedIconItem.refresh(item);
                long end = System.currentTimeMillis();
                
                long spent = end - start;

                // Example: an interval of 100 ms with 30 ms spent gives a 70 ms sleep, and a
                // slower pass does not sleep at all.
                if (spent < AnimatedIconItem.getInterval(item)) {

                    try {
                        
                        Thread.sleep(AnimatedIconItem.getInterval(item) - spent);

                    } catch (InterruptedException ie) {
                        //ignore
                    }
                }

                Thread.yield();

            }

        } catch (OutOfMemoryError e) {

            // Running out of memory ends the loop after a call to release memory.
            AppController2.releaseMemory();

        }
        
    }
}
