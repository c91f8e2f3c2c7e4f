import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class LanguageForm extends List implements CommandListener {
	public LanguageForm() {
		super("Language", List.IMPLICIT);
		append("Ti\u1ebfng Vi\u1ec7t", null);
		append("Tieng Viet (khong dau)", null);
		append("Ti\u00ea\u0301ng Vi\u00ea\u0323t (BlackBerry)", null);
		append("English", null);
		setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable s) {
		if (command == List.SELECT_COMMAND) {
			switch (getSelectedIndex()) {
			case 0:
				Lang.language = 0; Lang.variant = 0;
				break;
			case 1:
				Lang.language = 0; Lang.variant = 1;
				break;
			case 2:
				Lang.language = 0; Lang.variant = 2;
				break;
			case 3:
				Lang.language = 1; Lang.variant = 0;
				break;
			}
			if (MessageScreen.instance == null) {
				MMap.startScreen.show();
			}
			else MessageScreen.instance.show(Lang.languageMessage, MMap.startScreen);
		}
	}
}
