package water.maken.enums;

/**
 * Task lifecycle states. INTERRUPTED is separate from FINISHED.
 */
public enum ETaskStatus {
    /** Indicates that the task has not been executed yet. */
    PENDING,
    /** Indicates that the task is running. */
    RUNNING,
    /** Indicates that the task has finished. */
    FINISHED,
    /** Indicates that the task has been interrupted */
    INTERRUPTED
}
