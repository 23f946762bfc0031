import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas of SexyPoker: runs the game loop and shows the saved state.
 */
public class GameCanvas extends Canvas implements Runnable {

	private final SexyPoker midlet;
	// The running loop; stop() clears it and the loop ends
	volatile Thread loop;

	public GameCanvas(Display display, SexyPoker midlet) {
	    this.midlet = midlet;
	    // loadState falls back on this name
	    SexyPoker.playerName = "Player";
	    midlet.loadState();
	}

	final void start() {
		loop = new Thread(this);
		loop.start();
	}

	final void stop() {
		loop = null;
	}

	public final void run() {
		Thread self = Thread.currentThread();
		while ( loop == self ) {
			repaint();
			try {
				Thread.sleep(50);
			} catch ( InterruptedException e ) {}
		}
	}

	protected final void paint(Graphics g) {
		int line = g.getFont().getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		g.drawString(SexyPoker.playerName, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(SexyPoker.savedStateOne + " " + SexyPoker.savedStateTwo + " " + SexyPoker.savedStateThree + " "
		        + SexyPoker.savedStateFour + " " + SexyPoker.savedStateFive + " " + SexyPoker.savedStateSix + " "
		        + SexyPoker.savedStateSeven, 0, line, Graphics.TOP | Graphics.LEFT);
		g.drawString(new Date(SexyPoker.lastSavedTime).toString(), 0, 2 * line, Graphics.TOP | Graphics.LEFT);
	}

	// In full-screen mode the right soft key comes here, not as a command
	protected final void keyPressed(int keyCode) {
		if ( keyCode == -7 ) {
			midlet.quit();
		}
	}
}
