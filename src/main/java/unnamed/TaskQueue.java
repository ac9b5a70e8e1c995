package unnamed;

import java.util.Vector;

// A thread that services a queue of elements, handing each one to the listener.
public class TaskQueue extends Thread {

  private SessionManager listener = null;
  private Vector queue = new Vector();
  /**
   * Set before start() in the constructor so the loop in run() does not exit at once.
   */
  boolean isRunning = false;

  public void setListener(SessionManager listener) {
    this.listener = listener;
  }

  public TaskQueue() {
    isRunning = true;
    start();
  }

  public void shutdown() {
    isRunning = false;
    // Wakes a waiting run() so it sees the cleared flag without waiting for the timeout.
    synchronized (queue) {
      queue.notify();
    }
  }

  public void enqueue(XmlElement elem) {
    synchronized (queue) {
      queue.addElement(elem);
      queue.notify();
    }
  }

  public void run() {

    try {
      while (isRunning) {
        XmlElement elem;
        // wait for object in queue
        synchronized (queue) { // Lock the queue while taking an element from it
          elem = null;
          // Elements are taken in the order they were enqueued, one per pass.
          if (queue.size() > 0) {
            elem = (XmlElement) queue.elementAt(0); // get the message
            queue.removeElementAt(0); // remove the first element
          }
          else {
            // there is no more element to process, wait() until an element is added
            try {
              if (queue.size() == 0)
                queue.wait(5000); // timed wait, so the running flag is checked again
            } catch (InterruptedException ex) {
            }
          }
        }
        // Hand the element to the listener
        if ( (elem != null) && (listener != null)) {
          // Processing runs outside the lock so enqueue is not blocked while the listener works.
          listener.handlePacket(elem);
        }
      }
    } catch (OutOfMemoryError ex) {
      // Out of memory ends the loop; the thread stops servicing the queue after this.
      DeviceContext.onOutOfMemory();
   }
  }

  public void reportError(Exception ex) {
    if (listener != null) {
      listener.onConnectionClosed(ex);
    }
  }

  public void reportException(Exception ex) {
    if (listener != null) {
      listener.onConnectionError(ex);
    }
  }
}
