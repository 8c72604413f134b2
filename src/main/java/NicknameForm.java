/*
 * Form for editing a nickname, prefilled with the given text, in a six-character field. On OK, the
 * name goes to GameCanvas.setName if its small-font width is between 1 and 24 pixels; otherwise a
 * warning alert is shown for three seconds.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NicknameForm extends Form implements CommandListener {
	private GameCanvas game;
	private TextField input;
	private Command okCommand;
	private Alert warning;
	public String nickname;

	public NicknameForm(final GameCanvas game, final String text) {
		super("输入昵称");
		this.input = new TextField("", "", 6, TextField.ANY);
		this.okCommand = new Command("确定", Command.OK, 0);
		this.warning = new Alert("对不起", "请输入1～2个汉字!", null, AlertType.WARNING);
		this.nickname = null;
		this.game = game;
		this.input.insert(text, 0);
		this.append(this.input);
		this.addCommand(this.okCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == this.okCommand) {
			// nickname keeps the entered text even when the check below rejects it.
			this.nickname = this.input.getString();
			final int stringWidth = GameCanvas.smallFont.stringWidth(this.nickname);
			// The pixel width is checked rather than the length, so both an empty string (width 0)
			// and anything wider than 24 pixels are rejected.
			if (stringWidth > 0 && stringWidth <= 24) {
				this.game.setName(this.nickname);
			} else {
				this.warning.setTimeout(3000);
				// The alert is set current over this form; when it times out, the display returns
				// to the form.
				Display.getDisplay(MainMidlet.instance).setCurrent(this.warning);
			}
		}
	}
}
