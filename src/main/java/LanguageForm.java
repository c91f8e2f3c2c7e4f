/*
 * Implicit list that sets the shared Strings language index and text mode from the picked entry.
 * If no controller exists yet, it then starts the game through MMap.appState; otherwise it shows
 * the language message over that state.
 */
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
			// Entries 0 to 2 all select language 0 and differ only in text mode (0, 1 or 2). Entry
			// 3 selects language 1 with text mode 0.
			switch (getSelectedIndex()) {
			case 0:
				Strings.languageIndex = 0; Strings.textMode = 0;
				break;
			case 1:
				Strings.languageIndex = 0; Strings.textMode = 1;
				break;
			case 2:
				Strings.languageIndex = 0; Strings.textMode = 2;
				break;
			case 3:
				Strings.languageIndex = 1; Strings.textMode = 0;
				break;
			}
			if (AppState.controller == null) {
				MMap.appState.startGame();
			}
			else AppState.controller.showMessageOn(Strings.languageMessage, MMap.appState);
		}
	}
}
