final class FlagRunTask implements Runnable {
	private LoginForm lif;
	FlagRunTask(LoginForm lif) {
		this.lif = lif;
	}

	public final void run() {
		// busy is true while fetchInfo runs and false once it returns.
		lif.busy = true;
		lif.fetchInfo();
		lif.busy = false;
	}
}
