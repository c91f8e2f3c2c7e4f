import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class UnlockForm extends Form implements CommandListener {
	private ScreenManager owner;
	private TextField codeField;
	private Command unlockCommand;
	private int challenge;
	public int remaining;
	
	public UnlockForm(ScreenManager owner) {
		super(Lang.unlockTitle);

		this.owner = owner;
		
		codeField = new TextField(Lang.codeLabel, "", 4, TextField.NUMERIC);
		unlockCommand = new Command(Lang.unlockLabel, Command.ITEM, 1);
		
		append(codeField);
		append(Lang.unlockInfo);

		addCommand(unlockCommand);
		addCommand(owner.confirmCommand);
		setCommandListener(this);
		
		// record: challenge in bytes 0-3, remaining uses in byte 4 (99 = unlocked)
		byte[] content;
		if ((content = Util.readRecord(Lang.unlockStore)) != null) {
			challenge = Util.getInt(0, content);
			remaining = content[4];
			content[4]--;
		}
		else {
			content = new byte[5];
			challenge = 1000 + Util.random(9000);
			Util.putInt(challenge, 0, content);
			remaining = content[4] = 20;
		}
		if (remaining < 99 && remaining > 0)
		try {
			Util.writeRecord(content, Lang.unlockStore);
		}
		catch (Exception _e) {
		}
		if (remaining > 0) addCommand(ScreenManager.getBackCommand(owner));
		else addCommand(owner.exitCommand);
		Debug.log(new StringBuffer().append(challenge).append(" ").append(remaining).toString());
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if (command == unlockCommand) {
			new Thread(new StartTask(this)).start();
		}
		if (command == owner.confirmCommand) {
			// the expected code is derived from the challenge
			if (codeField.getString().equals(new StringBuffer().append((challenge * 1234) % 10000).toString())) {
				byte[] content = new byte[5];
				Util.putInt(challenge, 0, content);
				content[4] = 99;
				try {
					Util.writeRecord(content, Lang.unlockStore);
				}
				catch (Exception _e) {
				}
				ScreenManager.getMainScreen(owner).removeCommand(owner.confirmCommand);
				owner.showMessage(Lang.unlockedMessage, ScreenManager.getMainScreen(owner));
			}
			else owner.showError(Lang.wrongCodeMessage);
		}
		if (command == ScreenManager.getBackCommand(owner)) {
				ScreenManager.getDisplay(owner).setCurrent(ScreenManager.getMainScreen(owner));
		}
		if (command == owner.exitCommand) {
			MMap.midlet.exit();
		}
	}
	
	static void submitPayment(UnlockForm form) {
		if (ScreenManager.sendMessage(form.owner, form.codeField.getString().equals("0000") ? ScreenManager.testNumber
						: ScreenManager.payNumber, null, new StringBuffer().append("MMAP PAY ").append(
						ScreenManager.payCode).append(form.challenge).toString()))
			form.owner.showMessage(Lang.paySentMessage, ScreenManager.getMainScreen(form.owner));
		else form.owner.showError(Lang.payFailedMessage);
	}
}
