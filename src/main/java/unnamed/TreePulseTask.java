/*
 * Timer task: each run calls TextUtil.pulse, then TextUtil.pulseOwner with its stored owner; the
 * XmppStream argument is ignored.
 */
package unnamed;

import java.util.TimerTask;

class TreePulseTask extends TimerTask {
    private final TextUtil owner;

    public void run() {
        TextUtil.pulse();
        TextUtil.pulseOwner(owner);
    }

    private TreePulseTask(TextUtil owner) {
        this.owner = owner;
    }

    TreePulseTask(TextUtil owner, XmppStream marker) {
        this(owner);
    }
}
