/*
 * Background sender for an AttachmentScreen's queued upload entries. The first pass sizes the job
 * in 4096-byte chunks, picks a progress scale and opens an uploader session. Each pass then holds
 * the queue's monitor and waits until the uploader and screen are ready. It sends the oldest entry
 * to the "saf" or "avatar" target, reports progress and waits for a notify on the queue. When the
 * transfer is done and the queue is empty, it finishes the upload. The loop ends only when
 * stopRunning has cleared running and the thread next checks it.
 */
package unnamed;

import java.util.Vector;

public class UploadThread extends Thread {

	private final AttachmentScreen owner;

	public void stopRunning()
	{
		// run sets running to true when it starts, so a call made before the thread starts has no
		// effect.
		running = false;
	}

	private boolean running;
	private boolean initialized;

	private int sentCount;
	private boolean reverse;
	private int scaledTotal;
	private int pacing;

	public UploadThread(AttachmentScreen owner) {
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
				if (AttachmentScreen.getPendingQueue(owner) == null) {
					AttachmentScreen.setPendingQueue(owner, new Vector());
				}

				if (initialized == false) {
					// Chunks are totalSize/4096 rounded up, with a minimum of 1: 10000 bytes gives
					// 3, 8192 gives 2 and 0 gives 1.
					owner.chunkCount = (int) (owner.totalSize / 4096);
					if (owner.chunkCount == 0 || owner.totalSize % 4096 != 0) {
						owner.chunkCount += 1;
					}
					if (owner.chunkCount > AttachmentScreen.progressScreen
							.getMaxChunks()) {
						this.reverse = true;
					}

					// Progress is scaled in tenths. With 300 chunks on a maximum of 100,
					// scaledTotal is 30 and progress after 150 chunks is 50. With 3 chunks, pacing
					// is 333 and progress after 2 chunks is 66.
					if (this.reverse) {
						this.scaledTotal = owner.chunkCount * 10
								/ AttachmentScreen.progressScreen.getMaxChunks();

					} else {
						this.pacing = AttachmentScreen.progressScreen
								.getMaxChunks()
								* 10 / owner.chunkCount;

					}
					AppController.getUploader().begin(
							AttachmentScreen.getSessionKey());

					initialized = true;

				}
				synchronized (AttachmentScreen.getPendingQueue(owner)) {

					// Readiness is re-checked at least every 2000 ms; wait releases the monitor so
					// other threads can add entries meanwhile.
					while (!AppController.getUploader().isReady()
							|| !AttachmentScreen.ready) {
						try {
							// waits on the queue, whose monitor is held here
							AttachmentScreen.getPendingQueue(owner).wait(2000);
						} catch (InterruptedException ex1) {
						}
					}
					if (AttachmentScreen.getPendingQueue(owner) != null
							&& AttachmentScreen.getPendingQueue(owner).size() > 0) {
						String entry = (String) AttachmentScreen
								.getPendingQueue(owner).firstElement();

						// Without avatar mode or a current item, the entry stays queued and
						// nothing is sent on this pass.
						if (owner.manager.avatarMode
								|| AttachmentScreen.getCurrentItem(owner) != null) {
							AppController.getUploader().begin(
									AttachmentScreen.getSessionKey());
							String target = "saf";
							if (owner.manager.avatarMode) {
								target = "avatar";
							}
							AppController.getUploader().upload(target, entry,
									AttachmentScreen.getTransactionId(owner),
									AttachmentScreen.getFileName(owner));
							AttachmentScreen.getPendingQueue(owner)
									.removeElementAt(0);

							AttachmentScreen.countSentChunk(owner);
							sentCount += 1;
							if (AttachmentScreen.progressScreen != null) {

								if (sentCount != owner.chunkCount) {
									if (!this.reverse) {
										int progressToSend = this.sentCount
												* this.pacing / 10;
										AttachmentScreen.progressScreen
												.onProgress(progressToSend);

									} else {
										int progressToSend = sentCount * 10
												/ scaledTotal;
										AttachmentScreen.progressScreen
												.onProgress(progressToSend);

									}

								} else {
									AttachmentScreen.progressScreen.onDone();
								}

							}
						}
					}

					try {
						// With no timeout, the thread sleeps here after every pass until another
						// thread notifies the queue, even if entries remain.
						AttachmentScreen.getPendingQueue(owner).wait();
					} catch (InterruptedException ex) {
					}
					if (AttachmentScreen.isTransferDone(owner)
							&& (AttachmentScreen.getPendingQueue(owner) == null || AttachmentScreen
									.getPendingQueue(owner).size() == 0)) {
						String target = "saf";

						AppController.getUploader().begin(
								AttachmentScreen.getSessionKey());
						if (owner.manager.avatarMode) {
							target = "avatar";
						}
						AppController.getUploader().finish(target,
								AttachmentScreen.getFileName(owner));
						owner.finishUpload();
					}
				}
			}
		} catch (OutOfMemoryError err) {
			AppController2.handleOutOfMemory();
		}
	}
}
