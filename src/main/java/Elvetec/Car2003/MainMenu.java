/*
 * Lists the five main-menu entries and routes the choice: Exit quits, while OK or a selection
 * opens the screen whose index equals the item's position, unless that screen is already current.
 */
package Elvetec.Car2003;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener, RallyConstants {
    public Displayable backScreen;

    public MainMenu() {
        super(driverName, List.IMPLICIT);
        this.populateMenu();
    }

    public void commandAction(Command command, Displayable client) {
        byte selectedScreen;
        int cmdType = command.getCommandType();
        if (cmdType == Command.EXIT) {
            MainClass.quit();
        } else if (cmdType == Command.OK || cmdType == Command.SCREEN) {
            selectedScreen = (byte)this.getSelectedIndex();
            if (MainClass.screen != selectedScreen) {
                // Items 0 and 1 set playerCount to 1 or 2 before the name form opens, since
                // ScreenForm sizes its text fields from it.
                if (selectedScreen < 2) {
                    GameData.playerCount = (byte)(selectedScreen + 1);
                }
                MainClass.instance.switchScreen(selectedScreen);
            }
        }
    }

    private void populateMenu() {
        this.append(mainMenuItems[0], null);
        this.append(mainMenuItems[1], null);
        this.append(mainMenuItems[2], null);
        this.append(mainMenuItems[3], null);
        this.append(mainMenuItems[4], null);
        this.setCommandListener(this);
        this.addCommand(new Command(menuButtons[3], Command.EXIT, 1));
        this.addCommand(new Command(menuButtons[4], Command.OK, 1));
        try {
            // Closes the record store when the menu is built; an exception from a store that is
            // already closed is ignored.
            MainClass.instance.recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }
}
