package TorneLio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The benchmark core. On its own thread it runs the four canvas tests in the order of
 * data.testNames, each drawing frames for 10 s; a test's score is the number of frames painted.
 * goto_ is the test now running, testStart the time it began, for_ its frames so far and m[i]
 * whether test i has been set up. startBenchmark resets them, and run reads them on every pass, so a
 * reset while the thread runs starts the tests again from the first.
 */
public class b extends Canvas implements Runnable {

	TorneLio_2 app;
	boolean m[];
	long testStart;
	int goto_;
	int for_;
	// true while the tests run
	boolean if_;

	// what the tests build when they are set up; Start and Restart set them to null
	Image d, rgbImage;		// image manipulation: the logo and an RGB image with alpha
	Font fonts[];			// text: fonts of every face, size and style
	LayerManager scene;		// sprites: the game scene,
	Sprite sprites[];		// its moving sprites
	TiledLayer background;	// and its background
	double cubePoints[];	// 3D transform: the cube's points (x, y, z)
	int cubeFaces[];		// and its faces (four points each)

	b(TorneLio_2 app) {
		this.app = app;
		m = new boolean[app.data.testCount];
		addCommand(app.exitCommand);
		addCommand(app.helpCommand);
		addCommand(app.aboutCommand);
		addCommand(app.uploadResultCommand);
		setCommandListener(app);
	}

	public void run() {
		if_ = true;
		BenchmarkData data = app.data;
		data.canvasWidth = getWidth();
		data.canvasHeight = getHeight();
		// The sizes are read in both modes; full-screen mode is then left off.
		setFullScreenMode(true);
		data.fullCanvasWidth = getWidth();
		data.fullCanvasHeight = getHeight();
		setFullScreenMode(false);
		try {
			// This image only probes JPEG decoding; any exception counts as no support.
			Image.createImage("/TorneLio/probe.jpg");
			data.jpegSupport = true;
		} catch (Exception e) {
			data.jpegSupport = false;
		}

		while (goto_ < 4) {
			// a Restart may set goto_ to 0 at any time: a pass reads it once
			int i = goto_;
			if (!m[i]) {
				setUp(i);
				m[i] = true;
			}
			// serviceRepaints waits for paint to return, so a pass paints at most one frame.
			repaint();
			serviceRepaints();
			if (System.currentTimeMillis() - testStart >= 10000) {
				// the test's time is over: its frames are its score
				data.scores[i] = for_;
				data.totalScore += for_;
				goto_ = i + 1;
				// a Restart that cleared m[] meanwhile begins again from the first test; checked after
				// the write, so a Restart between the two is not lost
				if (!m[i]) {
					goto_ = 0;
				}
				// The next test is set up on the next pass, after this time is taken, so its setUp
				// time counts within its 10 s.
				for_ = 0;
				testStart = System.currentTimeMillis();
			}
		}
		if_ = false;
	}

	void setUp(int i) {
		int w = getWidth(), h = getHeight();
		switch (i) {
		case 0:
			rgbImage = ball(48, 0x3080ff);
			try {
				d = Image.createImage("/TorneLio/JBlogo.png");
			} catch (IOException e) {
				// without the logo the RGB image is transformed instead
				d = rgbImage;
			}
			break;
		case 1:
			int faces[] = { Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL };
			int sizes[] = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
			int styles[] = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED };
			fonts = new Font[faces.length * sizes.length * styles.length];
			int n = 0;
			for (int f = 0; f < faces.length; f++) {
				for (int s = 0; s < sizes.length; s++) {
					for (int t = 0; t < styles.length; t++) {
						// getFont takes face, style, size in that order; the 36 fonts vary style
						// fastest.
						fonts[n++] = Font.getFont(faces[f], styles[t], sizes[s]);
					}
				}
			}
			break;
		case 2:
			// four coloured tiles drawn on a mutable image
			Image tiles = Image.createImage(64, 16);
			Graphics tg = tiles.getGraphics();
			for (int k = 0; k < 4; k++) {
				tg.setColor(0x204060 + k * 0x182808);
				tg.fillRect(k * 16, 0, 16, 16);
				tg.setColor(0x80a0c0);
				tg.drawRect(k * 16, 0, 15, 15);
			}
			// Two spare columns and rows cover the 0 to 15 px shift in paint: a 176 px wide canvas
			// gets 13 columns, 208 px.
			background = new TiledLayer(w / 16 + 2, h / 16 + 2, tiles, 16, 16);
			for (int col = 0; col < background.getColumns(); col++) {
				for (int row = 0; row < background.getRows(); row++) {
					// Tiles 1 to 4; 0 would leave the cell empty.
					background.setCell(col, row, 1 + (col * 3 + row) % 4);
				}
			}
			// the first layer appended is drawn on top, so the background comes last
			scene = new LayerManager();
			sprites = new Sprite[8];
			for (int k = 0; k < sprites.length; k++) {
				sprites[k] = new Sprite(ball(16, 0xffc020 - k * 0x1800));
				scene.append(sprites[k]);
			}
			scene.append(background);
			break;
		case 3:
			// the corners of a cube: bit 0 of the index gives x, bit 1 y and bit 2 z
			cubePoints = new double[24];
			for (int k = 0; k < 8; k++) {
				// Each bit gives -1 or +1: k = 6 is (-1, 1, 1).
				cubePoints[k * 3] = (k & 1) * 2 - 1;
				cubePoints[k * 3 + 1] = (k >> 1 & 1) * 2 - 1;
				cubePoints[k * 3 + 2] = (k >> 2 & 1) * 2 - 1;
			}
			// the points of each face turn so that the cross product of its first two edges points out
			cubeFaces = new int[] { 0, 2, 3, 1,  4, 5, 7, 6,  0, 1, 5, 4,  2, 6, 7, 3,  0, 4, 6, 2,  1, 3, 7, 5 };
			break;
		}
	}

	protected void paint(Graphics g) {
		// Read once, as the run thread may move goto_ on meanwhile.
		int i = goto_;
		// Start and Restart set the objects to null before they clear m[]: such a frame draws nothing
		if (!m[i] || (i == 0 ? d == null || rgbImage == null : i == 1 ? fonts == null
				: i == 2 ? scene == null || sprites == null || background == null
				: cubePoints == null || cubeFaces == null)) {
			return;
		}
		int w = getWidth(), h = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		switch (i) {
		case 0:
			// the logo in the eight transforms of drawRegion, the RGB image moving over them
			for (int k = 0; k < 8; k++) {
				// Transforms 0..7 are the eight Sprite.TRANS_ values; each logo takes the next one
				// every frame.
				g.drawRegion(d, 0, 0, d.getWidth(), d.getHeight(), (for_ + k) % 8,
						(k % 4) * w / 4, (k / 4) * h / 2 + for_ % 16, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(rgbImage, bounce(for_ * 3, w), bounce(for_ * 2, h), Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 1:
			int y = 0;
			for (int k = 0; y < h; k++) {
				Font f = fonts[(for_ + k) % fonts.length];
				g.setFont(f);
				// The product may overflow; setColor ignores the top byte, and the OR keeps each
				// channel at least 0x60.
				g.setColor(0x606060 | (for_ + k) * 0x2f4f6f);
				g.drawString("TorneLio text", bounce(for_ + k * 9, w / 2), y, Graphics.TOP | Graphics.LEFT);
				y += f.getHeight();
			}
			g.setFont(Font.getDefaultFont());
			break;
		case 2:
			background.setPosition(-(for_ % 16), -(for_ / 2 % 16));
			for (int k = 0; k < sprites.length; k++) {
				sprites[k].setPosition(bounce(for_ * (k + 2) + k * 37, w - 16), bounce(for_ * (9 - k) + k * 23, h - 16));
			}
			scene.paint(g, 0, 0);
			break;
		case 3:
			// rotating the points about the y and x axes, projecting them and filling the faces
			// that turn towards the viewer
			double an = for_ * 0.05, sa = Math.sin(an), ca = Math.cos(an);
			double sb = Math.sin(an * 0.7), cb = Math.cos(an * 0.7);
			int sx[] = new int[8], sy[] = new int[8];
			int s = Math.min(w, h);
			for (int k = 0; k < 8; k++) {
				double x = cubePoints[k * 3], yy = cubePoints[k * 3 + 1], z = cubePoints[k * 3 + 2];
				double x1 = x * ca + z * sa, z1 = z * ca - x * sa;
				double y1 = yy * cb - z1 * sb, z2 = z1 * cb + yy * sb;
				// Corners lie sqrt(3) from the centre and rotation keeps that, so z2 + 4 is at
				// least about 2.27 and never zero; with s = 176, a point at x1 = 1 and z2 = 0
				// lands 44 px right of centre.
				sx[k] = w / 2 + (int) (x1 * s / (z2 + 4));
				sy[k] = h / 2 + (int) (y1 * s / (z2 + 4));
			}
			for (int f = 0; f < cubeFaces.length; f += 4) {
				int p0 = cubeFaces[f], p1 = cubeFaces[f + 1], p2 = cubeFaces[f + 2], p3 = cubeFaces[f + 3];
				// Faces with the other sign, or edge-on at zero, are not drawn.
				if ((sx[p1] - sx[p0]) * (sy[p2] - sy[p0]) - (sy[p1] - sy[p0]) * (sx[p2] - sx[p0]) < 0) {
					g.setColor(0x3050a0 + f * 0x081c04);
					g.fillTriangle(sx[p0], sy[p0], sx[p1], sy[p1], sx[p2], sy[p2]);
					g.fillTriangle(sx[p0], sy[p0], sx[p2], sy[p2], sx[p3], sy[p3]);
				}
			}
			break;
		}
		g.setColor(0xffffff);
		g.drawString(app.data.testNames[i], 0, 0, Graphics.TOP | Graphics.LEFT);
		// Frames that returned early are not counted.
		for_++;
	}

	// v folded into 0..max and back, for what moves to and fro
	static int bounce(int v, int max) {
		// max must be positive and v not negative. With max = 10, v = 27 gives 7 and v = 15 gives
		// 5.
		v %= 2 * max;
		return v < max ? v : 2 * max - v;
	}

	// a ball of the given size and colour in an RGB image whose alpha fades towards the edge
	static Image ball(int size, int color) {
		int rgb[] = new int[size * size];
		int r = size / 2;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int dist = (x - r) * (x - r) + (y - r) * (y - r);
				if (dist < r * r) {
					// Alpha falls from 255 at the centre: r = 8 and dist 32 give 255 - 127 = 128.
					// The top byte of color must be clear, or the OR mixes it into the alpha.
					rgb[y * size + x] = (255 - 255 * dist / (r * r)) << 24 | color;
				}
			}
		}
		return Image.createRGBImage(rgb, size, size, true);
	}
}
