import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class UpdateForm extends Form implements CommandListener {
	private ScreenManager owner;
	
	public UpdateForm(ScreenManager owner) {
		super("Update");
		this.owner = owner;
		append("Da co phien ban moi, ban co muon cap nhat ngay bay gio?");
		addCommand(ScreenManager.getYesCommand(owner));
		addCommand(ScreenManager.getCancelCommand(owner));
		setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if (command == ScreenManager.getYesCommand(owner)) {
			try { 
				((MIDlet) MMap.midlet).platformRequest("http://update.example/m");
			} catch (ConnectionNotFoundException cnfe) {
			}
			MMap.midlet.exit();
		}
		if (command == ScreenManager.getCancelCommand(owner)) ScreenManager.getDisplay(owner).setCurrent(ScreenManager.getMainScreen(owner));
	}
}
