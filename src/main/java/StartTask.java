/**
 * Calls UnlockForm.submitPayment with the given form when run.
 */
final class StartTask implements Runnable {
    private UnlockForm ls;
    StartTask(UnlockForm ls) { this.ls = ls; }
    public final void run() { UnlockForm.submitPayment(ls); }
}
