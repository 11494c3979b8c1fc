/*
 * Full-screen reader that wraps a text to the screen width once, at construction, and shows it
 * from scrollOffset down. Up and down, or 5 and the -6 soft key, move by one line, and -7 returns
 * to returnScreen. paint records in atEnd whether the last line was reached, and keyPressed reads
 * it to stop scrolling.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollTextCanvas extends FullCanvas {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	public int marginLeft = 6, marginRight = 6, marginTop = 6, marginBottom = 6;

	public int lineSpacing = 6;

	public int scrollOffset = 0;

	public boolean atEnd = false;

	public Displayable returnScreen = null;

	public Vector lines = new Vector();

	public ScrollTextCanvas(String string, Displayable returnScreen) {
		// A fixed footer follows two line breaks; the wrap width is the canvas width less both
		// side margins.
		wrapText(string + "\n\n \u3010\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u3011",
				getWidth() - (marginLeft + marginRight), font, lines);
		this.returnScreen = returnScreen;
	}

	/**
	 * Greedy per-character wrap: a newline ends a line, and a character that would push past the
	 * width starts a new one, so with 7 px characters and width 20 the third character opens line
	 * two. Consecutive newlines give empty lines, and the trailing buffer is always added.
	 */
	public static void wrapText(String s, int width, Font f, Vector lines) {
		int currentWidth = 0;
		int i = 0;
		StringBuffer line = new StringBuffer();
		while (i < s.length()) {
			if (s.charAt(i) == '\n') {
				lines.addElement(line);
				line = new StringBuffer();
				currentWidth = 0;
				i++;
				continue;
			}
			if (currentWidth + f.charWidth(s.charAt(i)) > width) {
				lines.addElement(line);
				line = new StringBuffer();
				currentWidth = 0;
			}
			line.append(s.charAt(i));
			currentWidth += f.charWidth(s.charAt(i));
			i++;
		}
		lines.addElement(line);
	}

	protected void keyPressed(int keyCode) {
		if (-7 == keyCode) {
			GameCanvas.display.setCurrent(returnScreen);
		} else {
			int gameAction = getGameAction(keyCode);
			if (Canvas.UP == gameAction) {
				if (scrollOffset > 0) {
					scrollOffset--;
					repaint();
				}
			} else if (keyCode == KEY_NUM5 || keyCode == -6
					|| Canvas.DOWN == gameAction) {
				if (!atEnd) {
					scrollOffset++;
					repaint();
				}
			}
		}
	} // keyPressed()

	public void paint(Graphics g) {
		int originalColor = g.getColor();
		Font originalFont = g.getFont();
		g.setFont(font);
		g.setColor(0x856E61);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		int i;
		for (i = 0; i < lines.size(); i++) {
			if (i >= scrollOffset) {
				g.drawString(lines.elementAt(i).toString(), marginLeft,
						marginTop + (i - scrollOffset) * (font.getHeight()
								+ lineSpacing) + font.getHeight(), Graphics.BASELINE | Graphics.LEFT);
			}
			// Lines above scrollOffset never trigger this check; each line is drawn before the
			// test, so the first one whose slot crosses the bottom margin is still painted.
			if (marginTop
					+ (i - scrollOffset + 1) * (font.getHeight() + lineSpacing)
					+ marginBottom > getHeight()) {
				break;
			}
		}
		// atEnd is set only if the loop ran past the last line without breaking.
		if (i == lines.size()) {
			atEnd = true;
		} else {
			atEnd = false;
		}
		g.setFont(originalFont);
		g.setColor(originalColor);
	} // paint()

} // class ScrollTextCanvas
