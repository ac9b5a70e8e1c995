package unnamed;

/**
 * Advances a gauge once per second while the task keeps playing, scaling the elapsed seconds to
 * the gauge range.
 */
public class ProgressTimer extends Thread {
	private final AttachmentScreen task;

	private boolean started, reverse;
	private int scaledTotal, ratio, elapsed;

	public ProgressTimer(AttachmentScreen task) {
		this.task = task;
		started = false;
		reverse = false;
		scaledTotal = 0;
		ratio = 0;
		elapsed = 0;
	}

	public void run() {
		while (AttachmentScreen.isPlayingStatic(task)) {

			// When the pending value exceeds the gauge maximum, scaling runs in reverse. Example:
			// a maximum of 10 with 40 pending gives scaledTotal 10, so at 20 seconds the gauge
			// shows 20*10/10 = 2.
			if (!started) {
				if (AttachmentScreen.getPlaybackSeconds(task) > AttachmentScreen.getControllerForLimit(task).getGauge().getMaxValue()) {
					reverse = true;
				}

				if (!reverse) {
					// The ratio is kept times 10 to hold one decimal in integer math. Example: a
					// maximum of 100 with 40 pending gives ratio 25, so at 8 seconds the gauge
					// shows 8*25/10 = 20.
					ratio = (AttachmentScreen.getControllerForRatio(task).getGauge().getMaxValue() * 10) / AttachmentScreen.getPlaybackSeconds(task);

				} else {
					scaledTotal = (AttachmentScreen.getPlaybackSeconds(task) * 10) / AttachmentScreen.getControllerForScale(task).getGauge().getMaxValue();
				}
				started = true;
			}

			try {
				Thread.sleep(1000);

			} catch (InterruptedException e) {
			}

			elapsed++;

			if (AttachmentScreen.getControllerForCheck(task).getGauge() != null) {
				int i;
				// When the elapsed seconds equal the pending value, the gauge is finished instead
				// of updated.
				if (elapsed != AttachmentScreen.getPlaybackSeconds(task)) {

					if (reverse) {
						i = (elapsed * 10) / scaledTotal;
						AttachmentScreen.getControllerForReverse(task).getGauge().setValue(i);
					} else {
						i = (elapsed * ratio) / 10;
						AttachmentScreen.getControllerForForward(task).getGauge().setValue(i);
					}

				} else {
					AttachmentScreen.getControllerForFinish(task).getGauge().onFinished();
				}
			}
		}

	}
}
