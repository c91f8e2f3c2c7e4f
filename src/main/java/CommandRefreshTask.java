final class CommandRefreshTask implements Runnable {
    private ListScreen screen;
    CommandRefreshTask(ListScreen screen) { this.screen = screen; }
    /**
     * Reloads the list first, then puts the select and menu commands back.
     */
    public final void run() {
        ListScreen.reload(screen);
        screen.addCommand(ListScreen.getSelectCommand(screen));
        screen.addCommand(screen.owner.menuCommand);
    }
}
