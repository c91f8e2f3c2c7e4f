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
			uidField.setString(MMap.uid);
	        pwdField.setString(MMap.pwd);
		}
		catch (Exception e) {DebugForm.log("Set text" + e.toString());}
		addCommand(okCommand);
		addCommand(cancelCommand);
		addCommand(AppController.backCommand(midlet));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == AppController.backCommand(midlet))
			{AppController.display(midlet).setCurrent(AppController.mainMenu(midlet));}
		else if (command == cancelCommand)
			AppController.display(midlet).setCurrent(midlet.lastScreen);
		else if (command == okCommand)
		{
			if (busy) return;

			MMap.uid = uidField.getString();
		    MMap.pwd = pwdField.getString();

			new Thread(new FlagRunTask(this)).start();
		}
	}

    public final void fetchInfo()
    {
        try{
    	    String url = "info.php?uid=" + MMap.uid + "&pwd=" + MMap.pwd;
    	    byte[] data = ResourceLoader.fetch(AppController.baseUrl + url);
    	    String s = new String(data, ResourceLoader.charset);
    	    String[] tokens = ResourceLoader.split(s, '\n');
    	    String notes = "";

    	    boolean hasNews = false;

    	    for (int i = 0; i < tokens.length; i++){
    	        if (tokens[i].startsWith("sid ")){
    	            s = tokens[i].substring(4);
    	            if (s.startsWith("err "))
    	                midlet.showError(s.substring(4));
    	            else{
    	                MMap.sid = s;
    	                if (AppController.display(midlet).getCurrent() == this)
    	                    AppController.display(midlet).setCurrent(AppController.mainMenu(midlet));
    	            }
    	        }
    	        if (tokens[i].startsWith("ver ")){
    	            s = tokens[i].substring(4);
    	            if (!s.equals("1.1.5")){
    	            	hasNews = true;
    	            	AppController.display(midlet).setCurrent(new UpdateForm(midlet));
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
    	        AppController.mainMenu(midlet).addText(notes);
    	}
    	catch (Exception e){midlet.showError(Strings.errorPrefix + e.toString());}
    }
}
