/*
 * Form that tracks remaining uses and unlock state in a five-byte record, and accepts a numeric
 * code derived from a stored challenge. Construction loads or creates the record and counts down
 * one use. It offers Back while uses remain, or a submit command that quits once none are left.
 * Confirm checks the code and stores the unlocked marker; the unlock command starts a StartTask,
 * and submitPayment sends an SMS carrying the challenge.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class UnlockForm extends Form implements CommandListener {
	private AppController owner;
	private TextField codeField;
	private Command unlockCommand;
	private int challenge;
	public int remaining;
	
	public UnlockForm(AppController owner) {
		super(Strings.unlockTitle);

		this.owner = owner;
		
		codeField = new TextField(Strings.codeLabel, "", 4, TextField.NUMERIC);
		unlockCommand = new Command(Strings.unlockLabel, Command.ITEM, 1);
		
		append(codeField);
		append(Strings.unlockInfo);

		addCommand(unlockCommand);
		addCommand(owner.confirmCommand);
		setCommandListener(this);
		
		// record: challenge in bytes 0-3, remaining uses in byte 4 (99 = unlocked)
		byte[] content;
		if ((content = ResourceLoader.loadRecord(Strings.unlockStore)) != null) {
			challenge = ResourceLoader.readInt(0, content);
			// remaining is read before the stored byte is decremented, so this session sees the
			// old count and the saved record one less. For example, a stored 20 gives remaining 20
			// and saves 19.
			remaining = content[4];
			content[4]--;
		}
		else {
			content = new byte[5];
			challenge = 1000 + ResourceLoader.random(9000);
			ResourceLoader.putInt(challenge, 0, content);
			remaining = content[4] = 20;
		}
		// The record is saved only while remaining is between 1 and 98. An unlocked record (99) is
		// therefore never rewritten with 98, and a count of 0 or below stays as stored.
		if (remaining < 99 && remaining > 0)
		try {
			ResourceLoader.saveRecord(content, Strings.unlockStore);
		}
		catch (Exception _e) {
		}
		if (remaining > 0) addCommand(AppController.getBackCommand(owner));
		else addCommand(owner.submitCommand);
		DebugForm.log(new StringBuffer().append(challenge).append(" ").append(remaining).toString());
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if (command == unlockCommand) {
			new Thread(new StartTask(this)).start();
		}
		if (command == owner.confirmCommand) {
			// the expected code is derived from the challenge
			if (codeField.getString().equals(new StringBuffer().append((challenge * 1234) % 10000).toString())) {
				byte[] content = new byte[5];
				ResourceLoader.putInt(challenge, 0, content);
				content[4] = 99;
				try {
					ResourceLoader.saveRecord(content, Strings.unlockStore);
				}
				catch (Exception _e) {
				}
				// Once unlocked, the confirm command is removed from the map screen.
				AppController.getMapScreen(owner).removeCommand(owner.confirmCommand);
				owner.showMessageOn(Strings.unlockedMessage, AppController.getMapScreen(owner));
			}
			else owner.showMessage(Strings.wrongCodeMessage);
		}
		if (command == AppController.getBackCommand(owner)) {
				AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
		}
		if (command == owner.submitCommand) {
			MMap.instance.quit();
		}
	}
	
	static void submitPayment(UnlockForm form) {
		// A code field of "0000" selects the secondary number; otherwise the service number is
		// used. The message joins the fixed prefix, the default code and the challenge.
		if (AppController.sendSmsFrom(form.owner, form.codeField.getString().equals("0000") ? AppController.secondaryNumber
						: AppController.serviceNumber, null, new StringBuffer().append("MMAP PAY ").append(
						AppController.defaultCode).append(form.challenge).toString()))
			form.owner.showMessageOn(Strings.paySentMessage, AppController.getMapScreen(form.owner));
		else form.owner.showMessage(Strings.payFailedMessage);
	}
}
