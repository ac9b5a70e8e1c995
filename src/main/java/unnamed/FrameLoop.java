package unnamed;

public class FrameLoop
        implements Runnable {

    final private AnimatedIconItem _this;

    protected FrameLoop(AnimatedIconItem _this) {
        this._this = _this;
    }

    public void run() {

        try {
            
            // Runs until isActive returns true, advancing and wrapping the frame index on each
            // pass.
            while (!AnimatedIconItem.isActive(_this)) {

                long start = System.currentTimeMillis();

                AnimatedIconItem.nextFrame(_this);
                AnimatedIconItem.wrapFrame(_this, AnimatedIconItem.getFrames(_this).length);

                AnimatedIconItem.refresh(_this);
                long end = System.currentTimeMillis();
                
                // The time spent on the frame is subtracted from the interval. Example: an
                // interval of 100 ms and 30 ms of work gives a 70 ms sleep.
                long sleep = end - start;

                if (sleep < AnimatedIconItem.getInterval(_this)) {

                    try {
                        
                        Thread.sleep(AnimatedIconItem.getInterval(_this) - sleep);

                    } catch (InterruptedException ie) {
                        //ignore
                    }
                }

                Thread.yield();

            }

        } catch (OutOfMemoryError e) {

            // Running out of memory ends the animation loop after memory is released.
            AppController2.releaseMemory();

        }
        
    }
}
