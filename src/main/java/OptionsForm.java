/*
 * Shows trip statistics in five items that start empty and drives track recording through its
 * commands. Enable and Disable swap places so only one is present, and Reset is offered only while
 * recording is on. Back returns to the main screen and Info opens the GPS info screen.
 */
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
		cmdInfo = new Command(Strings.infoTitle, Command.SCREEN, 1);
	StringItem elapsedTimeItem = new StringItem(Strings.timeLabel, ""), 
		distanceItem = new StringItem(Strings.distanceLabel, ""), 
		currentSpeedItem = new StringItem(Strings.speedLabel, ""),
		averageSpeedItem = new StringItem(Strings.averageSpeedLabel, ""), 
		topSpeedItem = new StringItem(Strings.topSpeedLabel, "");

	public OptionsForm(GpsTracker owner) 
	{
		super(Strings.statsTitle);
		this.append(elapsedTimeItem);
		this.append(distanceItem);
		this.append(currentSpeedItem);
		this.append(averageSpeedItem);
		this.append(topSpeedItem);
		addCommand(cmdEnable);
		addCommand(cmdInfo);
		addCommand(cmdBack);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable displayable) 
	{
		if (cmd == cmdBack) 
		{
			MMap.display.setCurrent(MMap.appState);
		} 
		else if (cmd == cmdInfo) 
		{
			MMap.display.setCurrent(GpsTracker.infoScreen);
		} 
		else if (cmd == cmdEnable) 
		{
			GpsTracker.startRecording();
			// Commands are changed on GpsTracker.statsScreen, not on this instance, so the swap
			// shows here only when the two are the same form.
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
			// Reset clears the track but leaves recording running and keeps the current commands.
			GpsTracker.clearTrack();
		}
	}
}
