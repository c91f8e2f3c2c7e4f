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

        addCommand(AppController.backCommand(owner));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == AppController.backCommand(owner))
            {AppController.display(owner).setCurrent(AppController.mainMenu(owner));}
        else switch (((List)owner.menuList).getSelectedIndex())
        {
          case 0:
              owner.showPlaces();
              break;
          case 1:
              AppController.display(owner).setCurrent(GpsTracker.infoScreen);
              break;
          case 2:
              if(MMap.sid == ""){
                  owner.showMessage(Strings.loginRequired, owner.loginForm);
                  return;
              }
              owner.state = 5;
              owner.reset();
              owner.openScreen(Strings.placesTitle);
              break;
          case 3:
              AppController.typeList(owner).setSelectedFlags(PlaceManager.typeVisible);
              AppController.display(owner).setCurrent(AppController.typeList(owner));
              break;
          case 4:
              AppController.optionsList(owner).set(0, Strings.optionShowTiles
                    + (MapView.showTiles ? Strings.on : Strings.off), null);
              AppController.optionsList(owner).set(1, Strings.optionUnits + Settings.units, null);
              AppController.optionsList(owner).set(2, Strings.optionAutoRotate
                    + (MapView.autoRotate ? Strings.on : Strings.off), null);
              AppController.optionsList(owner).set(3, Strings.optionFlag
                    + (AppController.mainMenu(owner).enabled ? Strings.on : Strings.off), null);
              AppController.display(owner).setCurrent(AppController.optionsList(owner));
              break;
          case 5: // Login
              AppController.display(owner).setCurrent(owner.loginForm);
              break;
          case 6:
            AppController.display(owner).setCurrent(new LanguageForm());
        }
    }
}
