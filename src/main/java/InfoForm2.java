/*
 * Builds a form of five empty text items for position readings and maps its commands to GPS
 * actions. Back returns to the main map screen, GPS on and off call the shared tracker, and the
 * trip command opens the statistics screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm2 extends Form 
			implements CommandListener 
{
	private Command cmdBack = new Command(Strings.backLabel, Command.BACK, 1);
	
	/**
	 * These have package access, and only cmdGpsOn is added in the constructor. So cmdGpsOff and
	 * cmdTrip reach commandAction only after being added to this form.
	 */
	Command cmdTrip = new Command(Strings.statsTitle, Command.SCREEN, 1),
				cmdGpsOn = new Command(Strings.gpsOnLabel, Command.SCREEN, 1),
				cmdGpsOff = new Command(Strings.gpsOffLabel, Command.SCREEN, 1);
	
	/**
	 * Each item is created with empty text, so a value has to be set from outside this class
	 * before it shows anything.
	 */
	StringItem longitudeItem = new StringItem(Strings.nameLabel, ""), 
				latitudeItem = new StringItem(Strings.latitudeLabel, ""), 
				accuracyItem = new StringItem(Strings.accuracyLabel, ""),
				altitudeItem = new StringItem(Strings.altitudeLabel, ""), 
				altitudeAccuracyItem = new StringItem(Strings.altitudeAccuracyLabel, "");
	
	public InfoForm2(GpsTracker owner) 
	{
		super(Strings.infoTitle);
		append(longitudeItem);
		append(latitudeItem);
		append(accuracyItem);
		append(altitudeItem);
		append(altitudeAccuracyItem);
		addCommand(cmdBack);
		addCommand(cmdGpsOn);
		setCommandListener(this);
	}
	
	public final void commandAction(Command cmd, Displayable displayable) 
	{
		if (cmd == cmdBack) 
		{
			MMap.display.setCurrent(MMap.appState);
		} 
		else if (cmd == cmdGpsOn) 
		{
			AppState.gps.initProvider();
		} 
		else if (cmd == cmdGpsOff) 
		{
			AppState.gps.turnGpsOff();
		} 
		else if (cmd == cmdTrip) 
		{
			MMap.display.setCurrent(GpsTracker.statsScreen);
		}
	}
}
