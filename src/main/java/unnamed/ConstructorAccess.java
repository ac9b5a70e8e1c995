package unnamed;

/**
 * Marker parameter of the package-private constructors that let an owning class create a task
 * whose own constructor is private (TimerTick). Callers pass null.
 */
final class ConstructorAccess {

    /**
     * Private, so no instance can exist; null is the only value callers can pass.
     */
    private ConstructorAccess() {
    }
}
