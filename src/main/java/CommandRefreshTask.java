/**
 * Runs AccountForm.search on the screen, then adds the screen's goto command and the controller's
 * confirm command.
 */
final class CommandRefreshTask implements Runnable {
    private AccountForm screen;
    CommandRefreshTask(AccountForm screen) { this.screen = screen; }
    public final void run() {
        AccountForm.search(screen);
        screen.addCommand(AccountForm.getGotoCommand(screen));
        screen.addCommand(screen.controller.confirmCommand);
    }
}
