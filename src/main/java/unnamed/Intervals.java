package unnamed;

/**
 * Waiting times scaled for the current connection (see AppController3.scaleDuration: doubled in
 * session mode 2).
 */
final class Intervals {

    private Intervals() {
    }

    static long adjust(long millis) {
        return AppController3.scaleDuration(millis);
    }

    static int adjustInt(int millis) {
        return (int) AppController3.scaleDuration(millis);
    }
}
