/*
 * Device stand-in: the life cycle (JSR-135 Player states, listeners, a clock) shared by the capture
 * players (CameraPlayer, MicrophonePlayer) and by the quiet playback Manager falls back to on a
 * machine without a sound device. Not a device itself.
 */
package javax.microedition.media;

import java.util.Vector;

class StandInPlayer implements Player {
    private final String type;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long startedAt;
    private long played;
    private Thread ender;

    /** duration in microseconds, or TIME_UNKNOWN for a live capture. */
    StandInPlayer(String type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    public void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        notifyListeners(PlayerListener.STARTED, new Long(getMediaTime()));
        if (duration != TIME_UNKNOWN) {
            final long left = (duration - played) / 1000;
            ender = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(Math.max(0, left));
                    } catch (InterruptedException e) {
                        return;
                    }
                    ended();
                }
            };
            ender.start();
        }
    }

    private synchronized void ended() {
        if (state == STARTED && Thread.currentThread() == ender) {
            played = 0;
            state = PREFETCHED;
            notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            played = getMediaTime();
            state = PREFETCHED;
            ender = null;
            notifyListeners(PlayerListener.STOPPED, new Long(played));
        }
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        deallocate();
        if (state != CLOSED) {
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        played = now;
        return now;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) {
            long t = played + (System.currentTimeMillis() - startedAt) * 1000;
            return duration == TIME_UNKNOWN ? t : Math.min(t, duration);
        }
        return played;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
        if (l != null) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String name) {
        return null;
    }

    private void checkNotClosed() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
