package unnamed;

import java.util.Vector;

public class UploadThread extends Thread {

	private final AppController2 owner;

	public void stopRunning()
	{
		running = false;
	}

	private boolean running;
	private boolean initialized;

	private int sentCount;
	private boolean reverse;
	private int scaledTotal;
	private int pacing;

	public UploadThread(AppController2 owner) {
		this.owner = owner;
		this.initialized = false;
		this.reverse = false;
		this.scaledTotal = 0;
		this.pacing = 0;
		this.sentCount = 0;
	}

	public void run() {
		try {
			running = true;
			while (running) {
				Object queue = AppController2.getPendingQueue(owner);
				if (queue == null) {
					AppController2.setPendingQueue(owner, new Vector());
				}

				if (initialized == false) {
					// The chunk count is the total size divided by 4096, plus one when it is zero
					// or not a multiple of 4096; for example 10000 bytes gives 2, then 3.
					owner.chunkCount = (int) (owner.totalSize / 4096);
					if (owner.chunkCount == 0 || owner.chunkCount % 4096 != 0) {
						owner.chunkCount += 1;
					}
					// Reverse mode is used when there are more chunks than the progress screen can
					// show, so the scaling direction flips.
					if (owner.chunkCount > AppController2.progressScreen
							.getMaxChunks()) {
						this.reverse = true;
					}

					if (this.reverse) {
						// Tenths of a chunk per progress step; for example 30 chunks over a
						// maximum of 10 gives 30.
						this.scaledTotal = owner.chunkCount * 10
								/ AppController2.progressScreen.getMaxChunks();

					} else {
						// Tenths of a progress step per chunk; for example a maximum of 10 over 4
						// chunks gives 25, and 1 chunk sent then reports 2.
						this.pacing = AppController2.progressScreen
								.getMaxChunks()
								* 10 / owner.chunkCount;

					}
					AppController.getUploader().begin(
							AppController2.getSessionKey());

					initialized = true;

				}
				// All queue access below happens under the queue's monitor, so producers that lock
				// the same object cannot change it mid-step.
				synchronized (AppController2.getPendingQueue(owner)) {

					// Loops in two-second waits until both the uploader and the controller report
					// ready.
					while (!AppController.getUploader().isReady()
							|| !AppController2.ready) {
						try {
							// waits on the queue, whose monitor is held here
							AppController2.getPendingQueue(owner).wait(2000);
						} catch (InterruptedException ex1) {
						}
					}
					if (AppController2.getPendingQueue(owner) != null
							&& AppController2.getPendingQueue(owner).size() > 0) {
						String entry = (String) AppController2
								.getPendingQueue(owner).firstElement();

						// An entry is only sent in avatar mode or when a pending file exists;
						// otherwise it stays at the head of the queue.
						if (owner.avatarMode
								|| AppController2.getPendingFile(owner) != null) {
							AppController.getUploader().begin(
									AppController2.getSessionKey());
							String target = "saf";
							if (owner.avatarMode) {
								target = "avatar";
							}
							AppController.getUploader().upload(target, entry,
									AppController2.getUploadUrl(owner),
									AppController2.getFileName(owner));
							// The head is removed only after the upload call returns, so an entry
							// is never dropped before being passed on.
							AppController2.getPendingQueue(owner)
									.removeElementAt(0);

							AppController2.advance(owner);
							sentCount += 1;
							if (AppController2.progressScreen != null) {

								// The final chunk reports completion instead of a progress value.
								if (sentCount != owner.chunkCount) {
									if (!this.reverse) {
										int progressToSend = this.sentCount
												* this.pacing / 10;
										AppController2.progressScreen
												.onProgress(progressToSend);

									} else {
										int progressToSend = sentCount * 10
												/ scaledTotal;
										AppController2.progressScreen
												.onProgress(progressToSend);

									}

								} else {
									AppController2.progressScreen.onDone();
								}

							}
						}
					}

					try {
						// Blocks until another thread notifies on the queue; with no notify, the
						// loop does not go on.
						AppController2.getPendingQueue(owner).wait();
					} catch (InterruptedException ex) {
					}
					// Finishing happens only once the transfer is marked done and nothing is left
					// queued.
					if (AppController2.isTransferDone(owner)
							&& (AppController2.getPendingQueue(owner) == null || AppController2
									.getPendingQueue(owner).size() == 0)) {
						String target = "saf";

						AppController.getUploader().begin(
								AppController2.getSessionKey());
						if (owner.avatarMode) {
							target = "avatar";
						}
						AppController.getUploader().finish(target,
								AppController2.getFileName(owner));
						owner.finishUpload();
					}
				}
			}
		} catch (OutOfMemoryError err) {
			AppController2.handleOutOfMemory();
		}
	}
}
