/*
 * Shows three pause options as an implicit list and acts on the selected label when the select
 * command fires. Continue makes sure the loop is running and shows the canvas. Settings opens the
 * shared settings form. The main-menu entry restarts the loop, asks the scene to return to its
 * menu, and shows the canvas.
 */
package stone40;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PauseMenu
        extends List
        implements CommandListener {

    private final RollerMIDlet midlet;
    private final GameCanvas gameCanvas;
    private final Command selectCommand;
    private static final String LABEL_CONT = "继续游戏 ";
    private static final String LABEL_SET = "设置";
    private static final String LABEL_MAIN_MENU = "主目录 ";
    private static final String[] menuLabels = {LABEL_CONT, LABEL_SET, LABEL_MAIN_MENU};

    PauseMenu(RollerMIDlet midlet, GameCanvas gameCanvas) {
        super("暂停", Choice.IMPLICIT);
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        for (int i = 0; i < menuLabels.length; ++i) {
            append(menuLabels[i], null);
        }
        selectCommand = new Command("选择", Command.OK, 1);
        this.addCommand(selectCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        String label = getString(getSelectedIndex());
        // selectCommand is the only command added, so other commands are ignored.
        if (c == selectCommand) {
            if (label.equals(menuLabels[0])) // continue
            {
                // exitToPauseMenu stopped the loop, so it has to be restarted here or the canvas
                // would show without advancing frames.
                gameCanvas.ensureRunning();
                midlet.showGame();
            } else if (label.equals(menuLabels[1])) // settings
            {
                midlet.showSettings();
            } else if (label.equals(menuLabels[2])) // main menu
            {
                gameCanvas.continueGame();
                midlet.showGame();
            }
        }
    }
}
