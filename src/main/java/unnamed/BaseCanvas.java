package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for canvases that paint through an offscreen image when the platform
 * does not double buffer.
 */
public abstract class BaseCanvas extends Canvas {
	/** The logger for this instance. */
	public final Logger log;

	public final Image offscreenImage;
	public final Graphics offscreenGraphics;

	/** The client to switch screens on. */
	public final BaseController controller;
	
	/** The font to use to render regular text. */
	public final Font font;
	
	public final int lineHeight;
	
	/** The font to use to render bold text. */
	public final Font boldFont;
	
	/** The cached drawable display width. */
	public final int width;
	
	/** The cached drawable display height. */
	public final int height;
	
	/** The number of complete rows of text that can be displayed on this canvas. */
	public int visibleRows;
	
	/**
	 * Constructs a new instance.
	 * @param client The client to switch screens on.
	 * @param loggerName The name of the {@link Logger} to use for all log entries.
	 */
	public BaseCanvas(BaseController client, String loggerName) {
		this.log = Logger.create(loggerName);
		this.controller = client;
		this.width = getWidth();
		this.height = getHeight();
		Image image = null;
		Graphics g = null;
		// Both offscreen fields stay null when the platform double buffers; paint checks the same
		// condition before using them.
		if (!isDoubleBuffered()) {
			image = Image.createImage(this.width, this.height);
			g = image.getGraphics();
		}
		this.offscreenImage = image;
		this.offscreenGraphics = g;

		// cache the fonts to use
		this.font = CanvasUtil.plainFont;
		this.boldFont = CanvasUtil.boldFont;
		this.lineHeight = this.font.getHeight();
		// E.g. height 100 and lineHeight 12 give (100 - 12 + 1) / 12 = 7 rows.
		this.visibleRows = (this.height - this.lineHeight + 1) / this.lineHeight;
	}
	
	/**
	 * Renders the contents of this canvas.
	 * @param g The graphics object to draw on, obtained from the Canvas or from an offscreen image
	 * depending on platform.
	 */
	public abstract void paintContent(Graphics g);

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) {
		try {
			// g2 keeps the screen graphics, since g may be replaced by the offscreen one below.
			Graphics g2 = g;
			if (!isDoubleBuffered()) {
				g = this.offscreenGraphics;
			}
			paintContent(g);
			if (!isDoubleBuffered()) {
				g2.drawImage(this.offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		} catch (Throwable t) {
			this.log.logError("dp", t);
		}
	}
	
	/**
	 * Called from keyPressed and keyReleased inside a catch that logs any Throwable, so a failing
	 * handler does not propagate to the platform.
	 */
	public abstract void onKeyPressed(int keyCode, int gameAction);
	public abstract void onKeyReleased(int keyCode, int gameAction);

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	public final void keyPressed(int keyCode) {
		try {
			int gameAction = 0;
			try {
				// An invalid key code makes getGameAction throw; the handler then gets 0, which
				// matches no game action.
				gameAction = getGameAction(keyCode);
			} catch (IllegalArgumentException ex) {
				// ignore.
			}
			onKeyPressed(keyCode, gameAction);
		} catch (Throwable t) {
			this.log.logError("kp", t);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	public final void keyReleased(int keyCode) {
		try {
			int gameAction = 0;
			try {
				gameAction = getGameAction(keyCode);
			} catch (IllegalArgumentException ex) {
				// ignore.
			}
			onKeyReleased(keyCode, gameAction);
		} catch (Throwable t) {
			this.log.logError("kr", t);
		}
	}

	/**
	 * Draws the label at the top of the canvas showing a progress message.
	 * @param g The graphics object to draw on.
	 * @param y The y position of the label text.
	 * @param width The width of the label.
	 * @param state The message and percentage to show, or null to draw nothing.
	 * @return The y position below the label.
	 */
	public final int drawLabel(Graphics g, int y, int width, ProgressState state) {
		if (state == null) {
			return y;
		}
		String labelText = state.message;
		int percentFinished = state.percent;
		g.setColor(0xC3D9FF);
		// The remainder lost by integer division goes to the filled part: width 101 at 50% gives
		// 50 + 50, so 51 pixels are filled. At 100% the whole width is filled.
		int selectedWidth = width * percentFinished / 100;
		int unselectedWidth = width * (100 - percentFinished) / 100;
		g.fillRect(0, 0, selectedWidth + (width - selectedWidth - unselectedWidth), this.lineHeight);

		g.setColor(0x000000);
		g.setFont(this.boldFont);
		if (labelText != null && labelText.length() > 0) {
			CanvasUtil.drawStringSafe(g, labelText, width / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
		return y + this.lineHeight;
	}
}
