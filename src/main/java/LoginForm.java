/*
 * Shows a login screen whose numeric id and password fields are prefilled from MMap. OK copies the
 * entries back into MMap and starts a FlagRunTask thread with this form; Back returns to the map
 * and Cancel to the registration form. fetchInfo sends the MMap credentials to the server, stores
 * the returned session id, may open an update screen and gathers message lines into one toast.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener
{
	private AppController owner;
	private TextField uidField;
    private TextField pwdField;

	private Command okCommand;
	private Command cancelCommand;

	boolean busy;

	public LoginForm(AppController owner)
	{
		super(Strings.loginTitle);
	    this.owner = owner;

		uidField = new TextField(Strings.uidLabel, "", 20, TextField.NUMERIC);
		pwdField = new TextField(Strings.pwdLabel, "", 20, TextField.PASSWORD | TextField.NUMERIC);
		okCommand = new Command(Strings.okLabel, Command.SCREEN, 1);
		cancelCommand = new Command(Strings.cancelLabel, Command.SCREEN, 2);
		busy = false;
		append(uidField);
        append(pwdField);

		// setString throws when a value breaks the field's numeric rule or its 20-character limit;
		// the error is only logged and the form still opens.
		try{
			uidField.setString(MMap.userName);
	        pwdField.setString(MMap.userPassword);
		}
		catch (Exception e) {DebugForm.log("Set text" + e.toString());}
		addCommand(okCommand);
		addCommand(cancelCommand);
		addCommand(AppController.getBackCommand(owner));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == AppController.getBackCommand(owner))
			{AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));}
		else if (command == cancelCommand)
			AppController.getDisplay(owner).setCurrent(owner.regForm);
		else if (command == okCommand)
		{
			if (busy) return;

			// Stored before the thread starts, because fetchInfo builds its request from MMap, not
			// from these fields.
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
    	            // A line "sid err Bad login" shows "Bad login" as a message; any other sid
    	            // value becomes the session id.
    	            if (s.startsWith("err "))
    	                owner.showMessage(s.substring(4));
    	            else{
    	                MMap.sessionId = s;
    	                // Moves to the map only while this form is still shown, so a late reply
    	                // does not replace another screen.
    	                if (AppController.getDisplay(owner).getCurrent() == this)
    	                    AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));
    	            }
    	        }
    	        if (tokens[i].startsWith("ver ")){
    	            s = tokens[i].substring(4);
    	            if (!s.equals("1.1.5")){
    	            	hasNews = true;
    	            	AppController.getDisplay(owner).setCurrent(new UpdateForm(owner));
    	            }
    	        }
    	        // Update lines are kept only after a differing ver line has set hasNews, so they
    	        // must follow that line in the reply.
    	        if (tokens[i].startsWith("update ") && hasNews)
    	            notes += tokens[i].substring(7);
    	        if (tokens[i].startsWith("mes ")){
    	            s = Strings.localize(tokens[i].substring(4));
    	            notes += s;
    	        }
    	    }

    	    if (notes.length() > 0)
    	        AppController.getMapScreen(owner).showToast(notes);
    	}
    	catch (Exception e){owner.showMessage(Strings.errorPrefix + e.toString());}
    }
}
