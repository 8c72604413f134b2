/*
 * MIDlet entry point: it builds one GameCanvas, keeps itself and the canvas in static fields, and
 * passes start, pause and destroy to GameCanvas.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static MainMidlet instance;
	public static GameCanvas game;

	public MainMidlet() {
		MainMidlet.instance = this;
		MainMidlet.game = new GameCanvas();
	}

	public final void startApp() {
		MainMidlet.game.resumeGame();
	}

	public final void pauseApp() {
		MainMidlet.game.pauseGame();
	}

	public final void destroyApp(final boolean unconditional) {
		GameCanvas.showPromo();
	}
}
