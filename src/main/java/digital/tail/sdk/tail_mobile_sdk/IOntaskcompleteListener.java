package digital.tail.sdk.tail_mobile_sdk;

/**
 * Told when a task that it started has finished.
 */
interface IOntaskcompleteListener {
    void onTaskCompleted(String result);
}
