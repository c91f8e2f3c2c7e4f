import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener
{
	private AppController midlet;
	private TextField uidField;
    private TextField pwdField;

	private Command okCommand;
	private Command cancelCommand;

	boolean busy;

	public LoginForm(AppController midlet)
	{
		super(Strings.loginTitle);
	    this.midlet = midlet;

		uidField = new TextField(Strings.uidLabel, "", 20, TextField.NUMERIC);
		pwdField = new TextField(Strings.pwdLabel, "", 20, TextField.PASSWORD | TextField.NUMERIC);
		okCommand = new Command(Strings.okLabel, Command.SCREEN, 1);
		cancelCommand = new Command(Strings.cancelLabel, Command.SCREEN, 2);
		busy = false;
		append(uidField);
        append(pwdField);

		try{
			uidField.setString(MMap.userName);
	        pwdField.setString(MMap.userPassword);
		}
		catch (Exception e) {DebugForm.log("Set text" + e.toString());}
		addCommand(okCommand);
		addCommand(cancelCommand);
		addCommand(AppController.getBackCommand(midlet));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == AppController.getBackCommand(midlet))
			{AppController.getDisplay(midlet).setCurrent(AppController.getMapScreen(midlet));}
		else if (command == cancelCommand)
			AppController.getDisplay(midlet).setCurrent(midlet.regForm);
		else if (command == okCommand)
		{
			if (busy) return;

			MMap.userName = uidField.getString();
		    MMap.userPassword = pwdField.getString();

			new Thread(new FlagRunTask(this)).start();
		}
	}

    public final void fetchInfo()
    {
        try{
    	    String url = "info.php?uid=" + MMap.userName + "&pwd=" + MMap.userPassword;
    	    byte[] data = ResourceLoader.fetch(AppController.baseUrl + url);
    	    String s = new String(data, ResourceLoader.encoding);
    	    String[] tokens = ResourceLoader.split(s, '\n');
    	    String notes = "";

    	    boolean hasNews = false;

    	    for (int i = 0; i < tokens.length; i++){
    	        if (tokens[i].startsWith("sid ")){
    	            s = tokens[i].substring(4);
    	            if (s.startsWith("err "))
    	                midlet.showMessage(s.substring(4));
    	            else{
    	                MMap.sessionId = s;
    	                if (AppController.getDisplay(midlet).getCurrent() == this)
    	                    AppController.getDisplay(midlet).setCurrent(AppController.getMapScreen(midlet));
    	            }
    	        }
    	        if (tokens[i].startsWith("ver ")){
    	            s = tokens[i].substring(4);
    	            if (!s.equals("1.1.5")){
    	            	hasNews = true;
    	            	AppController.getDisplay(midlet).setCurrent(new UpdateForm(midlet));
    	            }
    	        }
    	        if (tokens[i].startsWith("update ") && hasNews)
    	            notes += tokens[i].substring(7);
    	        if (tokens[i].startsWith("mes ")){
    	            s = Strings.localize(tokens[i].substring(4));
    	            notes += s;
    	        }
    	    }

    	    if (notes.length() > 0)
    	        AppController.getMapScreen(midlet).showToast(notes);
    	}
    	catch (Exception e){midlet.showMessage(Strings.errorPrefix + e.toString());}
    }
}
