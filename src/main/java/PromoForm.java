/*
 * Shows a form with an OK command and an exit command, handled by one shared PromoForm listener.
 * OK asks the platform to open promoUrl, and every command then destroys the MIDlet. show stores
 * the MIDlet and Display that commandAction later uses, and errors in either method are swallowed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class PromoForm implements CommandListener {
    private static String promoUrl = "http://java1.games.example/MBox2/cp.do?cp=kjava";
    private static PromoForm instance = null;
    /**
     * commandAction compares by identity against these instances.
     */
    static Command okCommand = new Command("确定", Command.OK, 0);
    /**
     * Has no branch of its own: any command other than OK just ends the MIDlet.
     */
    static Command exitCommand = new Command("退出", Command.CANCEL, 1);
    static MIDlet midlet;
    static Display display;
    static Form promoForm;

    private static PromoForm getInstance() {
        if (instance == null) {
            instance = new PromoForm();
        }
        return instance;
    }

    public static final void show(MIDlet midlet) {
        try {
            PromoForm.midlet = midlet;
            display = Display.getDisplay(PromoForm.midlet);
            promoForm = new Form("精品游戏推荐");
            promoForm.deleteAll();
            promoForm.append("点击“确定”观看其他更多精彩的星河游戏，点击“退出”退出游戏。");
            promoForm.addCommand(okCommand);
            promoForm.addCommand(exitCommand);
            promoForm.setCommandListener(getInstance());
            display.setCurrent(promoForm);
        } catch (Exception ex) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            try {
                // A failed request is ignored, so notifyDestroyed still runs.
                midlet.platformRequest(promoUrl);
            } catch (Exception ex) {
            }
        }
        midlet.notifyDestroyed();
    }
}
