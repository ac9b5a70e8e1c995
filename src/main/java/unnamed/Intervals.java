package unnamed;

/**
 * Waiting times scaled for the current connection (see StatusCanvas.scaleDuration: doubled in
 * session mode 2).
 */
final class Intervals {

    private Intervals() {
    }

    static long adjust(long millis) {
        return StatusCanvas.scaleDuration(millis);
    }

    static int adjustInt(int millis) {
        // The scaled value is narrowed to int; a result above Integer.MAX_VALUE wraps negative.
        return (int) StatusCanvas.scaleDuration(millis);
    }
}
