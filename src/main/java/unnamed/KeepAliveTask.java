package unnamed;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
    private final TextUtil owner;

    /**
     * Each tick pulses TextUtil, then the owner given at construction.
     */
    public void run() {
        TextUtil.pulse();
        TextUtil.pulseOwner(owner);
    }

    private KeepAliveTask(TextUtil owner) {
        this.owner = owner;
    }

    KeepAliveTask(TextUtil owner, XmppStream marker) {
        this(owner);
    }
}
