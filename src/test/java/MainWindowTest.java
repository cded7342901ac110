/*
 * Starts ImageZoom as the command line does and checks its main window: picture buttons, the text
 * picture, opening picture files, the pattern, and wheel and drag zoom. It also covers the
 * resampling routines henkan0, henkan1, henkan2, henkan and henkan_init. These are fed small
 * hand-built arrays on the event thread, with the size fields set by hand first.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;

public class MainWindowTest extends GuiDriver {

	@Test public void startShowsTheFirstPictureAndItsZoom() throws Exception {
		ImageZoom z= start(0);
		assertNotNull(z.img);
		assertSame(z.imgS[4], z.img);
		// The zoom picture has exactly one pixel per canvas pixel.
		assertEquals(z.canvasZoom.getWidth() * z.canvasZoom.getHeight(), pixels(z.img2).length);
	}

	@Test public void pictureButtonShowsItsPictureAndResetsZoomDragAndMargins() throws Exception {
		ImageZoom z= start(0);
		// Zoom, drag offsets and margins are disturbed first, so the asserts show what rb1[0]
		// resets.
		edt(() -> { z.sf= 2;  z.w2c= 10;  z.h2c= 20;  z.dx= z.dy= 0;  z.rb1[0].doClick(); });
		assertSame(z.imgS[0], z.img);
		assertEquals(1.0, z.sf, 0);
		assertEquals(0, z.w2c + z.h2c);
		// At least one of dx, dy equals its margin, because the picture is fitted on its limiting
		// side.
		assertTrue(z.dx >= z.dx0 && z.dy >= z.dy0 && (z.dx == z.dx0 || z.dy == z.dy0));
	}

	@Test public void textPictureIsCentredAndAnEmptyFieldGivesAnEmptyPicture() throws Exception {
		ImageZoom z= start(0);
		edt(() -> { z.tfM.setText("Hello world long text");  z.rb1[5].doClick(); });
		int w= z.img.getWidth(null), h= z.img.getHeight(null), last= -1;
		int[] p= pixels(z.img);
		for (int i=0; i<p.length; i++) { if (red(p[i])) last= i / w; }
		// For long text, red ink must end above h/2 + h/10, near the middle.
		assertTrue("ink ends in row "+last+" of "+h, last > 0 && last < h/2 + h/10);
		edt(() -> { z.tfM.setText("");  z.rb1[5].doClick(); });
		for (int q : pixels(z.img)) { assertFalse(red(q)); }
	}

	static boolean red(int p) { return (p>>16 & 0xff) > 150 && (p>>8 & 0xff) < 100; }

	@Test public void pictureFileKeepsItsOwnSizeAndATallOneIsShrunkTo600() throws Exception {
		ImageZoom z= start(0);
		open(z, picture(1000, 100));
		open(z, picture(800, 1000));
		// 800x1000 is taller than 600, so it becomes 600 high and 800·600/1000 = 480 wide.
		assertEquals(600, z.img.getHeight(null));
		assertEquals(480, z.img.getWidth(null));
		// After rb2[1], pgwo and pgho hold the unscaled size.
		edt(z.rb2[1]::doClick);
		assertEquals(800, z.pgwo);
		assertEquals(1000, z.pgho);
		Image shown= z.img;
		// A cancelled chooser, an empty file and a missing file each leave the shown picture in
		// place.
		open(z, null);
		open(z, tmp.newFile("empty.png"));
		open(z, new File(tmp.getRoot(), "missing.png"));
		assertSame(shown, z.img);
	}

	void open(ImageZoom z, File f) throws Exception {
		// The last picture button opens a file chooser and blocks, so it runs through later.
		CountDownLatch click= later(z.rb1[z.NIMG-1]::doClick);
		choose(f);
		await(click);
	}

	File picture(int w, int h) throws Exception {
		File f= tmp.newFile(w+"x"+h+".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	@Test public void patternButtonDrawsLineFansAndRectangles() throws Exception {
		ImageZoom z= start(1);
		edt(z.rb1[z.NIMG-1]::doClick);
		int[] p= pixels(z.img);
		for (Color c : new Color[] { Color.BLUE, Color.RED, Color.GREEN, Color.GRAY, Color.MAGENTA }) {
			assertTrue(c.toString(), has(p, c.getRGB() & 0xffffff));
		}
	}

	@Test public void zoomMethodsResampleByTheirRules() throws Exception {
		ImageZoom z= start(0);
		// a grey 4 x 4 picture with one pixel of r 255, g 0
		int[] src= new int[16], out= new int[16], out2= new int[64];
		Arrays.fill(src, 0xff808080);
		src[5]= 0xffff0080;
		edt(() -> {
			// With all sizes 4 and no drag, henkan0 and henkan1 copy the picture unchanged.
			z.w= z.h= z.w1= z.h1= z.w2= z.h2= 4;
			z.w2c= z.h2c= 0;
			z.henkan0(src, out);
			assertArrayEquals(src, out);
			z.henkan1(src, out);
			assertArrayEquals(src, out);
			z.henkan2(src, out);
			assertEquals(0xff808080, out[0]);
			assertEquals(0xffff0080, out[5]);   //5·p minus the neighbours, clamped: r 763, g -512
			assertEquals(0xff01ff80, out[6]);   //r 640-639, g 640-384 clamped
			z.w2= z.h2= 8;                      //sf 2
			z.henkan0(src, out);
			// At sf 2 the 4x4 output starts at source row 1, column 1, so its first pixel is
			// src[5], the red one.
			assertEquals(src[5], out[0]);
			z.henkan1(src, out);
			assertEquals(0xffa06080, out[5]);   //the four neighbours weighted 1/4 each
		});
	}

	@Test public void wheelZoomsBy5PercentAStep() throws Exception {
		ImageZoom z= start(0);
		int[] before= pixels(z.img2);
		edt(() -> wheel(z, 1));
		// One wheel step multiplies sf by 1.05 and each step back divides by it: 1.05 / 1.05 /
		// 1.05 = 1/1.05.
		assertEquals(1.05, z.sf, 1e-12);
		assertFalse(Arrays.equals(before, pixels(z.img2)));
		edt(() -> { wheel(z, -1);  wheel(z, -1); });
		assertEquals(1 / 1.05, z.sf, 1e-12);
	}

	void wheel(ImageZoom z, int rotation) {
		z.canvasZoom.dispatchEvent(new MouseWheelEvent(z.canvasZoom, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
	}

	@Test public void dragMovesTheZoomedPicture() throws Exception {
		ImageZoom z= start(0);
		int[] before= pixels(z.img2);
		edt(() -> {
			mouse(z.canvasZoom, MouseEvent.MOUSE_PRESSED, 100, 100, 1);
			mouse(z.canvasZoom, MouseEvent.MOUSE_DRAGGED, 120, 130, 1);
		});
		// w2c and h2c take the drag's offset from the press, 20,30.
		assertEquals(20, z.w2c);
		assertEquals(30, z.h2c);
		int[] after= pixels(z.img2);
		int w= z.img2.getWidth(null), h= after.length / w;
		assertFalse(Arrays.equals(before, after));
		// Every pixel moves by 20,30; pixels pushed past the right or bottom edge are not checked.
		for (int y=0; y+30<h; y++) {
			for (int x=0; x+20<w; x++) { assertEquals(before[y*w+x], after[(y+30)*w+x+20]); }
		}
	}

	@Test public void henkanFitsThePictureIntoThePanelMinusItsMargins() throws Exception {
		ImageZoom z= start(0);
		edt(() -> {
			z.w= 340;  z.h= 380;  z.dx0= 68;  z.dy0= 76;
			z.img= new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			z.imgFlag= 0;
			z.henkan();
			// The usable area is w − 2·dx0 = 204 by h − 2·dy0 = 228. The wider 400x300 picture
			// fills 204 across and is expected 154 high, centred so that dy = (380 − 154)/2 = 113.
			assertArrayEquals(new int[] { 68, 113, 204, 154 }, new int[] { z.dx, z.dy, z.w1, z.h1 });
			z.img= new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
			z.imgFlag= 0;
			z.henkan();
			// The taller 300x400 picture fills 228 in height and is expected 172 wide, centred so
			// that dx = (340 − 172)/2 = 84.
			assertArrayEquals(new int[] { 84, 76, 172, 228 }, new int[] { z.dx, z.dy, z.w1, z.h1 });
		});
	}

	@Test public void henkanInitPicksTheNearestSourcePixel() throws Exception {
		ImageZoom z= start(0);
		int[] src= new int[8*3], dst= new int[4*2];
		for (int i=0; i<src.length; i++) { src[i]= i; }
		edt(() -> { z.pgw= 8;  z.pgh= 3;  z.w1= 4;  z.h1= 2;  z.henkan_init(src, dst); });
		// 8x3 into 4x2 steps 2 columns and 1.5 rows per output pixel; output row 1 lands at 1.5
		// and takes source row 1, hence 8 to 14.
		assertArrayEquals(new int[] { 0, 2, 4, 6, 8, 10, 12, 14 }, dst);
	}
}
