/*
 * Watches the controller's last activity time from a background thread and calls its stall handler
 * once more than 4000 ms pass without activity, checking every 300 ms otherwise.
 */
package unnamed;

class TimeoutWatchdog implements Runnable {
		private final AppController parser;
		private volatile boolean running;
		/** Current handler thread */
		private Thread thread;

		TimeoutWatchdog(AppController parser) {
			this.parser = parser;
		}

		public void run() {
			Thread current = Thread.currentThread();

			// Comparing with the stored thread makes an older worker exit after a later start(),
			// and a zero activity time never counts as a stall.
			while (thread == current && running) {
				try {
					long now = System.currentTimeMillis();
					if (parser.lastActivityTime != 0 && now - parser.lastActivityTime > 4000) {
						running = false;
						parser.handleStall();
					} else {
						try {
							Thread.sleep(300);
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Creates and starts the background worker.
		 */
		public void start() {
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Requests the background worker to stop.
		 */
		public void stop() {
			running = false;
		}
	}
