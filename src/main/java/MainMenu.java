/*
 * Shows the main menu as an implicit list and runs the action for the chosen row, while Back
 * returns to the map screen. Each case number in commandAction is the position of a row appended
 * in the constructor, so the two must change together.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener
{
    private AppController owner;

    public MainMenu(AppController owner)
    {
        super(Strings.menuTitle, Choice.IMPLICIT);
        this.owner = owner;
        append(Strings.menuItem0, null);
        append(Strings.menuItem1, null);
        append(Strings.menuItem2, null);
        append(Strings.menuItem3, null);

        append(Strings.menuItem4, null);
        append(Strings.loginTitle, null);

        append(Strings.menuItem6, null);

        addCommand(AppController.getBackCommand(owner));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == AppController.getBackCommand(owner))
            {AppController.getDisplay(owner).setCurrent(AppController.getMapScreen(owner));}
        else switch (owner.mainMenu.getSelectedIndex())
        {
          case 0:
              owner.showLocalMaps();
              break;
          case 1:
              AppController.getDisplay(owner).setCurrent(GpsTracker.infoScreen);
              break;
          case 2:
              // Places need a session: with none set, the login-required message is shown with the
              // login screen as its target and no work starts.
              if(MMap.sessionId == ""){
                  owner.showMessageOn(Strings.loginRequired, owner.loginScreen);
                  return;
              }
              // Records task type 5 on the controller and shows a notice titled with the places
              // caption before the worker is started.
              owner.taskType = 5;
              owner.showNotice(Strings.placesTitle);
              owner.startWorker();
              break;
          case 3:
              // Copies the current per-type visibility into the filter list's checks before
              // showing it.
              AppController.getTypeFilterList(owner).setSelectedFlags(PlaceManager.typeVisible);
              AppController.getDisplay(owner).setCurrent(AppController.getTypeFilterList(owner));
              break;
          case 4:
              // Rows 0 to 3 of the settings list are rewritten from the current values each time,
              // so they reflect changes made elsewhere.
              AppController.getSettingsList(owner).set(0, Strings.showTilesOption
                    + (MapView.showTiles ? Strings.onText : Strings.offText), null);
              AppController.getSettingsList(owner).set(1, Strings.modeOption + Settings.renderMode, null);
              AppController.getSettingsList(owner).set(2, Strings.autoRotateOption
                    + (MapView.autoRotate ? Strings.onText : Strings.offText), null);
              AppController.getSettingsList(owner).set(3, Strings.showArrowsOption
                    + (Settings.showArrows ? Strings.onText : Strings.offText), null);
              AppController.getDisplay(owner).setCurrent(AppController.getSettingsList(owner));
              break;
          case 5: // Login
              AppController.getDisplay(owner).setCurrent(owner.loginScreen);
              break;
          case 6:
            AppController.getDisplay(owner).setCurrent(new LanguageForm());
        }
    }
}
