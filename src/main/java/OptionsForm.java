import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class OptionsForm extends Form implements CommandListener 
{
	private Command 
		cmdBack = new Command(Strings.backLabel, Command.BACK, 1), 
		cmdEnable = new Command(Strings.enableLabel, Command.SCREEN, 1),
		cmdDisable = new Command(Strings.disableLabel, Command.SCREEN, 1), 
		cmdReset = new Command(Strings.resetLabel, Command.SCREEN, 1),
		cmdMenu = new Command(Strings.infoTitle, Command.SCREEN, 1);
	StringItem itemOne = new StringItem(Strings.itemOneLabel, ""), 
		itemTwo = new StringItem(Strings.itemTwoLabel, ""), 
		itemThree = new StringItem(Strings.itemThreeLabel, ""),
		itemFour = new StringItem(Strings.itemFourLabel, ""), 
		itemFive = new StringItem(Strings.itemFiveLabel, "");

	public OptionsForm(GpsTracker owner) 
	{
		super(Strings.statsTitle);
		this.append(itemOne);
		this.append(itemTwo);
		this.append(itemThree);
		this.append(itemFour);
		this.append(itemFive);
		addCommand(cmdEnable);
		addCommand(cmdMenu);
		addCommand(cmdBack);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable displayable) 
	{
		if (cmd == cmdBack) 
		{
			MMap.display.setCurrent(MMap.appState);
		} 
		else if (cmd == cmdMenu) 
		{
			MMap.display.setCurrent(GpsTracker.infoScreen);
		} 
		else if (cmd == cmdEnable) 
		{
			GpsTracker.startRecording();
			GpsTracker.statsScreen.removeCommand(cmdEnable);
			GpsTracker.statsScreen.addCommand(cmdDisable);
			GpsTracker.statsScreen.addCommand(cmdReset);
		} 
		else if (cmd == cmdDisable) 
		{
			GpsTracker.stopRecording();
			GpsTracker.statsScreen.addCommand(cmdEnable);
			GpsTracker.statsScreen.removeCommand(cmdDisable);
			GpsTracker.statsScreen.removeCommand(cmdReset);
		} 
		else if (cmd == cmdReset) 
		{
			GpsTracker.clearTrack();
		}
	}
}
