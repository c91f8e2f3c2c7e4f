/*
 * Form that asks, in fixed text, whether to update now. OK asks the platform to open the update
 * address and then quits; Cancel returns to the map screen.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class UpdateForm extends Form implements CommandListener {
	private AppController owner;
	
	public UpdateForm(AppController owner) {
		super("Update");
		this.owner = owner;
		append("Da co phien ban moi, ban co muon cap nhat ngay bay gio?");
		addCommand(AppController.getOkCommand(owner));
		addCommand(AppController.getCancelCommand(owner));
		setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if (command == AppController.getOkCommand(owner)) {
			try { 
				// On ConnectionNotFoundException the error is shown and the app keeps running;
				// quit is reached only when the request was accepted without that exception.
				MMap.instance.platformRequest("http://update.example/m");
			} catch (ConnectionNotFoundException cnfe) {
				owner.showMessage(Strings.errorPrefix + cnfe.toString());
				return;
			}
			MMap.instance.quit();
		}
		if (command == AppController.getCancelCommand(owner)) AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
	}
}
