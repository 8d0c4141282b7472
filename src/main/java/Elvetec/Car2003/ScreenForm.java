/*
 * Builds the form for one of screens 0 to 5, chosen by MainClass.screen, and handles its commands.
 * Screens 0 and 1 edit player names, 2 shows help, 3 and 5 list the records, and the remaining
 * branch edits the sound and vibration options. Changed values are written back through
 * saveRecords before control moves on with switchScreen.
 */
package Elvetec.Car2003;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ScreenForm extends Form implements CommandListener, RallyConstants {
    /**
     * Two labels per screen: the title at 2*screen and the cancel command's label at 2*screen+1.
     */
    public final String[] labels = {menuHeadings[0], menuButtons[1], menuHeadings[1], menuButtons[1], menuHeadings[2], menuButtons[1], menuHeadings[4], menuButtons[0], menuHeadings[3], menuButtons[1], menuHeadings[5], menuButtons[0]};
    public TextField[] textFields;
    public Image tempImage;
    public Graphics tempGraphics;
    public Command command;
    public ChoiceGroup choiceGroup;

    public ScreenForm() {
        super("");
        this.buildContent();
    }

    public void commandAction(Command command, Displayable client) {
        // Screens 3 and 5 are the records views. The OK command resets the scores, saves them and
        // redraws the view. Any other command falls through to the main menu.
        if (MainClass.screen == 3 || MainClass.screen == 5) {
            int commandType = command.getCommandType();
            if (commandType == Command.OK) {
                MainClass.resetScores();
                MainClass.instance.saveRecords(0);
                MainClass.instance.switchScreen((byte)3);
                return;
            }
        } else if (MainClass.screen == 0 || MainClass.screen == 1) {
            // Only the first playerCount fields exist, matching what buildContent created.
            for (int i = 0; i < GameData.playerCount; ++i) {
                MainClass.playerNames[i] = this.textFields[i].getString();
            }
            MainClass.instance.saveRecords(0);
            // Deletes from the last item down, so every item goes.
            for (int i = this.size() - 1; i >= 0; --i) {
                this.delete(i);
            }
            this.removeCommand(this.command);
            System.gc();
            MainClass.instance.switchScreen((byte)7);
            return;
        }
        if (MainClass.screen == 4) {
            MainClass.soundEnabled = this.choiceGroup.isSelected(0);
            MainClass.vibrationEnabled = this.choiceGroup.isSelected(1);
            MainClass.instance.saveRecords(0);
        }
        // Cancel on the records screens, and any command on screens 2 and 4, ends at the main
        // menu; screen 4 saves its choices first.
        MainClass.instance.switchScreen((byte)6);
    }

    private void buildContent() {
        System.gc();
        this.setTitle(this.labels[MainClass.screen * 2]);
        // The cancel command is kept in a field so the name screens can remove it later.
        this.command = new Command(this.labels[MainClass.screen * 2 + 1], Command.CANCEL, 1);
        this.addCommand(this.command);
        if (MainClass.screen == 2) {
            this.append(controlsHelp);
        } else if (MainClass.screen == 0 || MainClass.screen == 1) {
            this.textFields = new TextField[GameData.playerCount];
            for (int i = 0; i < GameData.playerCount; ++i) {
                // Each name field is followed by a 128x10 strip whose top 6 rows take the player's
                // color; createImage(Image) makes the immutable copy that a Form item needs.
                this.tempImage = Image.createImage(128, 10);
                this.tempGraphics = this.tempImage.getGraphics();
                // Names are limited to 3 characters.
                this.textFields[i] = new TextField("", MainClass.playerNames[i], 3, TextField.ANY);
                this.append(this.textFields[i]);
                this.tempGraphics.setColor(rallyColors[i]);
                this.tempGraphics.fillRect(0, 0, 128, 6);
                this.tempImage = Image.createImage(this.tempImage);
                this.append(this.tempImage);
            }
        } else if (MainClass.screen == 3 || MainClass.screen == 5) {
            this.addCommand(new Command(menuButtons[2], Command.OK, 1));
            for (int i = 0; i < 3; ++i) {
                this.tempImage = Image.createImage(128, 2);
                this.tempGraphics = this.tempImage.getGraphics();
                // Example: a time of 312 with 0 tenths shows as 5'12''0.
                int minutes = MainClass.recordTimes[i] / 60;
                int seconds = MainClass.recordTimes[i] % 60;
                this.append(new StringBuffer("\n").append(playerLabels[i]).append(MainClass.recordNames[i]).append(playerLabels[3]).append(Integer.toString(minutes)).append("'").append(Integer.toString(seconds)).append("''").append(Integer.toString(MainClass.recordTenths[i])).toString());
                if (MainClass.screen == 5) {
                    // On the results screen, rankResults holds each player's placing plus one, so
                    // a value of 0 never matches any row.
                    if (GameData.rankResults[0] - 1 == i) {
                        this.tempGraphics.setColor(rallyColors[0]);
                    } else if (GameData.rankResults[1] - 1 == i) {
                        this.tempGraphics.setColor(rallyColors[1]);
                    } else {
                        this.tempGraphics.setColor(-16777216);
                    }
                    this.tempGraphics.fillRect(0, 0, 128, 6);
                    this.tempImage = Image.createImage(this.tempImage);
                    this.append(this.tempImage);
                }
            }
        } else {
            // Choice 0 is sound and choice 1 is vibration, the same indexes commandAction reads
            // back.
            this.choiceGroup = new ChoiceGroup("", Choice.MULTIPLE, optionLabels, null);
            this.choiceGroup.setSelectedIndex(0, MainClass.soundEnabled);
            this.choiceGroup.setSelectedIndex(1, MainClass.vibrationEnabled);
            this.append(this.choiceGroup);
        }
        this.setCommandListener(this);
    }
}
