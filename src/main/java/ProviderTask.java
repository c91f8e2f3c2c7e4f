/* Internal utility class for running asynchronous operations. */
final class ProviderTask implements Runnable {
    private AppController controller;
    ProviderTask(AppController controller) {
        this.controller = controller;
    }
    /**
     * Defers controller.autoRegister to whichever thread runs this task.
     */
    public final void run() {
        controller.autoRegister();
    }
}
