/*
 * Collects debug text in one shared form reached through static fields: the constructor records
 * the display and makes itself the instance, log appends text to that instance, and Back shows the
 * returnTo screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * A form for showing debug output
 */
public final class DebugForm extends Form implements CommandListener {
	private Command backCommand;
	static Display display;
	static DebugForm instance;
	/**
	 * Must be set elsewhere before Back is pressed, since commandAction shows it as-is.
	 */
	static Displayable returnTo;

	public DebugForm(MIDlet midlet) {
		super("Debug");
		this.backCommand = new Command("Back", Command.BACK, 1);
		addCommand(this.backCommand);
		display = Display.getDisplay(midlet);
		instance = this;
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable formScreen) {
		if (c == this.backCommand) {
			display.setCurrent(returnTo);
		}
	}

	/**
	 * Drops the message when no DebugForm has been built yet.
	 */
	public static void log(String msg) {
		if (instance == null) {
			return;
		}
		instance.append(msg);
	}
}
