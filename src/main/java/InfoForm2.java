import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm2 extends Form 
			implements CommandListener 
{
	private Command cmdBack = new Command(Strings.backLabel, Command.BACK, 1);
	
	Command cmdHome = new Command(Strings.statsTitle, Command.SCREEN, 1),
				cmdOption1 = new Command(Strings.primaryActionLabel, Command.SCREEN, 1),
				cmdOption2 = new Command(Strings.secondaryActionLabel, Command.SCREEN, 1);
	
	StringItem nameItem = new StringItem(Strings.nameLabel, ""), 
				valueItem = new StringItem(Strings.valueLabel, ""), 
				statusItem = new StringItem(Strings.statusLabel, ""),
				detailItem = new StringItem(Strings.detailLabel, ""), 
				noteItem = new StringItem(Strings.noteLabel, "");
	
	public InfoForm2(GpsTracker owner) 
	{
		super(Strings.infoTitle);
		append(nameItem);
		append(valueItem);
		append(statusItem);
		append(detailItem);
		append(noteItem);
		addCommand(cmdBack);
		addCommand(cmdOption1);
		setCommandListener(this);
	}
	
	public final void commandAction(Command cmd, Displayable displayable) 
	{
		if (cmd == cmdBack) 
		{
			MMap.display.setCurrent(MMap.appState);
		} 
		else if (cmd == cmdOption1) 
		{
			AppState.gps.initProvider();
		} 
		else if (cmd == cmdOption2) 
		{
			AppState.gps.startLoop();
		} 
		else if (cmd == cmdHome) 
		{
			MMap.display.setCurrent(GpsTracker.statsScreen);
		}
	}
}
