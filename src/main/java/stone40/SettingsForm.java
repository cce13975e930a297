/*
 * Holds the sound and vibration flags as a multiple-choice group, with boxes set from the canvas's
 * flags when the form is built. On the confirm command, it writes both box states back to the
 * canvas. It then returns to the main menu if the canvas menuTimer is above 0, or to the pause
 * menu otherwise.
 */
package stone40;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The class provides Settings screen.
 */
public class SettingsForm
        extends Form
        implements CommandListener {

    private RollerMIDlet midlet;
    private ChoiceGroup options;
    private final GameCanvas canvas;

    public SettingsForm(RollerMIDlet m, GameCanvas c) {
        super("设置");
        midlet = m;
        canvas = c;
        options = new ChoiceGroup("", Choice.MULTIPLE);
        options.append("音效 ", null);
        options.append("震动 ", null);
        // The boxes are set from the canvas only here, so later changes to the canvas flags made
        // elsewhere do not show.
        options.setSelectedIndex(0, canvas.soundOn);
        options.setSelectedIndex(1, canvas.vibrationOn);
        this.append(options);
        // This is the form's only command. commandAction recognises it by its label, not its
        // CANCEL type.
        this.addCommand(new Command("确定",
                Command.CANCEL, 1));
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("确定")) {
            // Index 0 is sound and index 1 is vibration, matching the append order above.
            canvas.soundOn = options.isSelected(0);
            canvas.vibrationOn = options.isSelected(1);
            try{
            // A menuTimer above 0 returns to the main menu; otherwise exitToPauseMenu shows the
            // pause menu and stops the loop.
            if (canvas.getMenuTimer()>0) {
                midlet.showMainMenu();
            } else {
                canvas.exitToPauseMenu();
            }
            }catch (Exception e){
                System.out.println("error3=" + e);
            }
        }
    }
}
