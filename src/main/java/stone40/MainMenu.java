/*
 * Shows the five main-menu entries as an implicit list. commandAction works out the chosen entry
 * by comparing the selected label against menuItems in order. Start restarts the game and shows
 * the canvas. Settings opens the settings form. Help and about each build a new Form whose back
 * command is also handled here. The exit entry and the exit command both show the thank-you
 * screen. A back command from an info form returns to the main menu.
 */
package stone40;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MainMenu
        extends List
        implements CommandListener {

    private final RollerMIDlet midlet;
    private final GameCanvas gameCanvas; // Link to GameCanvas class
    private final Command selectCommand; // Command to select
    private final Command exitCommand; // Command to exit from the game
    private Form infoForm; // Screen for showing info page
    private static final String LABEL_START = "开始游戏 ";
    private static final String LABEL_SET = "设置";
    private static final String LABEL_HELP = "帮助";
    private static final String LABEL_ABOUT = "关于 ";
    private static final String LABEL_EXIT = "退出";
    /**
     * commandAction's checks depend on this order. Some labels end in a space, so comparisons use
     * these exact strings.
     */
    private static final String[] menuItems =
            new String[]{LABEL_START, LABEL_SET, LABEL_HELP, LABEL_ABOUT, LABEL_EXIT};

    /**
     * @param midlet - connection to MIDlet class
     * @param gameCanvas - connection to main canvas class
     */
    MainMenu(RollerMIDlet midlet, GameCanvas gameCanvas) {
        super("目录", Choice.IMPLICIT);
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        for (int i = 0; i < menuItems.length; ++i) //menu initizlization
        {
            append(menuItems[i], null);
        }
        selectCommand = new Command("选择", Command.OK, 1);
        exitCommand = new Command("退出 ", Command.EXIT, 1);
        addCommand(selectCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Starting at -1 with pre-increment, the five checks compare against indices 0 to 4 in
        // turn. The labels are distinct, so at most one of the separate ifs matches.
        int selection = -1;
        String label = getString(getSelectedIndex());
        if (c == selectCommand) {
            if (label.equals(menuItems[++selection])) // start game
            {
                gameCanvas.restartGame();
                midlet.showGame();
            }
            if (label.equals(menuItems[++selection])) // settings
            {
                midlet.showSettings();
            }
            if (label.equals(menuItems[++selection])) // help
            {
                // A new form is built on every visit and replaces the previous reference.
                infoForm = new Form("帮助");
                infoForm.append("游戏描述:\n龙之地不幸被妖魔和邪恶武士侵占，无辜的村民惨被杀害。身为剑之勇者的你，必须从敌人手中夺回传说中的龙之石，才能消灭邪恶势力。 你是龙之地的唯一希望啊！ \n "
                        + "\n游戏使用规则:\n"
                        + "游戏内有5个难关: 森林、 村落、 河流、敌方基地和城堡。 你要利用佩剑把所有敌人击倒。 \n"
                        + "\n游戏操作方法:\n2/上: 移上\n8/下: 移下\n4/左: 移左\n6/右: 移右\n5: 攻击 \n0: 跳跃 \n"
                        + "\n示例公司\n客服电话 0000－00000000\n客服邮件 help@publisher.example\n");
                // This menu listens to the info form, so the form's back command arrives here
                // matching neither selectCommand nor exitCommand, and the final label check
                // handles it.
                infoForm.addCommand(new Command("返回", Command.CANCEL, 1));
                infoForm.setCommandListener(this);
                midlet.display.setCurrent(infoForm);
            }
            if (label.equals(menuItems[++selection])) // about
            {
                infoForm = new Form("关于");
                infoForm.append("发行: 示例公司\nwww.publisher.example\n制作: 示范工作室\nwww.developer.example\n");
                infoForm.addCommand(new Command("返回", Command.CANCEL, 1));
                infoForm.setCommandListener(this);
                midlet.display.setCurrent(infoForm);
            }
            // The exit item and exitCommand both show the thank-you form, which ends the MIDlet after
            // 5 seconds.
            if (label.equals(menuItems[++selection])) // exit
            {
                gameCanvas.showThanks();
            }
        } else if (c == exitCommand) {
            System.out.println("Selected R");
            gameCanvas.showThanks();
        }
        // Matching by label text catches only the info forms' back commands, because the select
        // and exit commands carry different labels; the exit label has a trailing space.
        if (c.getLabel().equals("返回")) {
            midlet.showMainMenu();
        }
    }
}
