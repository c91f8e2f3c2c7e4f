/**
 * Sets the form's busy flag while fetchInfo runs, then clears it.
 */
final class FlagRunTask implements Runnable {
	private LoginForm loginForm;
	FlagRunTask(LoginForm loginForm) {
		this.loginForm = loginForm;
	}

	public final void run() {
		loginForm.busy = true;
		loginForm.fetchInfo();
		loginForm.busy = false;
	}
}
