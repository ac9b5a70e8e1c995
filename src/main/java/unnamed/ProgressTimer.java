/*
 * Runs on its own thread and rechecks the screen's playing state after each one-second step, so
 * the loop ends only when playback stops.
 */
package unnamed;

/**
 * Advances a gauge once per second while the screen keeps playing, scaling the elapsed seconds to
 * the gauge range.
 */
public class ProgressTimer extends Thread {
	private final AttachmentScreen screen;

	private boolean started, reverse;
	private int scaledTotal, ratio, elapsed;

	public ProgressTimer(AttachmentScreen screen) {
		this.screen = screen;
		started = false;
		reverse = false;
		scaledTotal = 0;
		ratio = 0;
		elapsed = 0;
	}

	public void run() {
		while (AttachmentScreen.isPlayingStatic(screen)) {

			// Scaling is fixed once, on the first pass, in tenths: gauge max 100 over 20 seconds
			// gives ratio 50, while 300 seconds over max 100 switches to reverse with scaledTotal
			// 30.
			if (!started) {
				if (AttachmentScreen.getPlaybackSeconds(screen) > screen.getGauge().getMaxValue()) {
					reverse = true;
				}

				if (!reverse) {
					ratio = (screen.getGauge().getMaxValue() * 10) / AttachmentScreen.getPlaybackSeconds(screen);

				} else {
					scaledTotal = (AttachmentScreen.getPlaybackSeconds(screen) * 10) / screen.getGauge().getMaxValue();
				}
				started = true;
			}

			try {
				Thread.sleep(1000);

			} catch (InterruptedException e) {
			}

			elapsed++;

			if (screen.getGauge() != null) {
				int value;
				// After 4 seconds the forward case sets 4*50/10 = 20, and after 60 seconds the
				// reverse case sets 600/30 = 20; when elapsed equals the full length, onFinished
				// is called instead.
				if (elapsed != AttachmentScreen.getPlaybackSeconds(screen)) {

					if (reverse) {
						value = (elapsed * 10) / scaledTotal;
						screen.getGauge().setValue(value);
					} else {
						value = (elapsed * ratio) / 10;
						screen.getGauge().setValue(value);
					}

				} else {
					screen.getGauge().onFinished();
				}
			}
		}

	}
}
