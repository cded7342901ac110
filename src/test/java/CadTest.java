/*
 * Drives ImageZoom's iCad dialog through its own buttons and synthetic canvas clicks, then reads
 * back the dialog's fields. Helpers open the dialog from the main window, click, draw, type a
 * string and save. Each test builds a drawing and checks the element rows, saved files or the main
 * window's picture. The last test calls the geometry routines directly, including the ones that
 * refuse bad points with a message box.
 */
import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CadTest extends GuiDriver {
	/**
	 * Stays null until open() first runs in a test, so a second open() in the same test reuses the
	 * main window.
	 */
	ImageZoom z;
	ImageZoom.MyDialogCAD d;
	/**
	 * Counts down when the click on rb1[9] returns; tests await it after closing the dialog, so
	 * that click stays blocked while the dialog is open.
	 */
	CountDownLatch closed;

	/** Opens iCad as a user does, by its button in the main window. */
	void open() throws Exception {
		if (z == null) z= start(0);
		closed= later(z.rb1[9]::doClick);
		d= find(ImageZoom.MyDialogCAD.class);
		waitUntil(() -> d.w > 0);  //painted, as a user sees it
	}

	void click(int x, int y) throws Exception { edt(() -> mouse(d.pC, MouseEvent.MOUSE_CLICKED, x, y, 1)); }

	/**
	 * Chooses command button cmd, then left-clicks the canvas at each x,y pair in turn.
	 */
	void draw(int cmd, int... xy) throws Exception {
		edt(d.btn[cmd]::doClick);
		for (int i=0; i<xy.length; i+=2) { click(xy[i], xy[i+1]); }
	}

	void drawString(int x, int y, String s) throws Exception {
		edt(d.btn[5]::doClick);
		// The click opens an input box and blocks, so it runs through later; the box is answered
		// from this thread, and only then is the click awaited.
		CountDownLatch c= later(() -> mouse(d.pC, MouseEvent.MOUSE_CLICKED, x, y, 1));
		answer(s);
		await(c);
	}

	void save(File f) throws Exception {
		CountDownLatch c= later(d.btnSave::doClick);
		choose(f);
		await(c);
	}

	/** type, x1, y1, x2, y2, ang of element i */
	void assertElement(int i, int... expected) {
		// Columns 1 and 2 of the row are not compared.
		assertArrayEquals(expected, new int[] { d.dd[i][0], d.dd[i][3], d.dd[i][4], d.dd[i][5], d.dd[i][6], d.dd[i][7] });
	}

	@Test public void drawsFiguresFromClicks() throws Exception {
		open();
		draw(1, 100, 100, 130, 140);
		draw(8, 250, 200, 200, 150, 200, 250);
		draw(10, 100, 100, 200, 200, 150, 250);
		edt(() -> { d.chkP.setSelected(true);  d.btn[1].doClick(); });
		click(50, 50);  click(60, 50);
		edt(() -> { d.chkS.setSelected(true);  d.btn[1].doClick(); });
		click(50, 50);  click(60, 50);
		edt(() -> { d.chkP.setSelected(false);  d.chkS.setSelected(false);  d.chkGI.doClick(); });
		// With the grid on, clicks snap to the nearest multiple of 10 (14,15 to 10,20; 50,61 to
		// 50,60), and the three clicks give two segments, elements 5 and 6.
		draw(0, 14, 15, 50, 14, 50, 61);
		// The button-3 click at 48,13 gives the start point, snapped to 50,10; the left click at
		// 70,12 gives the end, 70,10.
		edt(() -> { d.btn[1].doClick();  mouse(d.pC, MouseEvent.MOUSE_CLICKED, 48, 13, 3); });
		click(70, 12);
		drawString(32, 298, "abc");
		assertElement(0, 1, 100, 100, 130, 140, 0);
		// The three clicks all lie 50 from 200,200, which is stored as the first point, with the
		// first click as the second and an angle of 270.
		assertElement(1, 8, 200, 200, 250, 200, 270);
		// The second point is the first plus the axis length and the third click's distance from
		// the axis: 100,100 to 200,200 is 141 long and 150,250 lies 71 from it, giving 241,171;
		// the angle is minus the axis's screen angle, -45.
		assertElement(2, 10, 100, 100, 241, 171, -45);
		assertEquals(101, d.dd[3][0]);
		assertEquals(201, d.dd[4][0]);
		assertTrue(d.chkGD.isSelected());
		assertElement(5, 0, 10, 20, 50, 10, 0);
		assertElement(6, 0, 50, 10, 50, 60, 0);
		assertElement(7, 1, 50, 10, 70, 10, 0);
		// The string element keeps its snapped anchor 30,300, and its text sits in str.
		assertArrayEquals(new int[] { 5, 30, 300 }, new int[] { d.dd[8][0], d.dd[8][3], d.dd[8][4] });
		assertEquals("abc", d.str[8]);
		assertEquals(9, d.na);
	}

	@Test public void movesDeletesAndUndoes() throws Exception {
		open();
		draw(0, 100, 100, 200, 100);
		draw(1, 300, 200, 330, 200);
		edt(() -> {
			d.btnM.doClick();
			mouse(d.pC, MouseEvent.MOUSE_PRESSED, 150, 101, 1);
			mouse(d.pC, MouseEvent.MOUSE_DRAGGED, 160, 121, 1);
			mouse(d.pC, MouseEvent.MOUSE_RELEASED, 160, 121, 1);
		});
		assertElement(0, 0, 110, 120, 210, 120, 0);
		assertElement(1, 1, 300, 200, 330, 200, 0);
		// btnDC first undoes the move, and later it undoes the btnD1 deletion, giving back the
		// asserted 2, 2.
		edt(d.btnDC::doClick);
		assertElement(0, 0, 100, 100, 200, 100, 0);
		edt(d.btnD1::doClick);
		assertArrayEquals(new int[] { 1, 1 }, new int[] { d.n, d.na });
		edt(d.btnDC::doClick);
		assertArrayEquals(new int[] { 2, 2 }, new int[] { d.n, d.na });
		edt(d.btnD2::doClick);
		// 329,210 is about 31 from 300,200, close to the 30 to 330,200, so element 1 is chosen;
		// its row stays with a negative type while na drops to 1.
		click(329, 210);
		assertTrue(d.dd[1][0] < 0);
		assertEquals(0, d.dd[0][0]);
		assertEquals(1, d.na);
		click(150, 100);
		edt(() -> { d.btnD1.doClick();  d.btnDC.doClick(); });
		assertEquals(0, d.na);   //the entry 直前削除 gave back had been deleted by 指定削除
		edt(() -> { d.btnD1.doClick();  d.btnD2.doClick(); });   //指定削除 chosen but no element clicked
		CountDownLatch c= later(d.btnDC::doClick);
		assertEquals("取消し対象要素なし", answer(null));
		await(c);
		// The type-0 line deleted by the click at 150,100 reads -1000.
		assertArrayEquals(new int[] { -1000, 0 }, new int[] { d.dd[0][0], d.na });
		// Clicks are sent until n reaches NMAX, with y varied by n%200.
		edt(() -> { d.btn[0].doClick();  while (d.n < d.NMAX) mouse(d.pC, MouseEvent.MOUSE_CLICKED, 10, 10+d.n%200, 1); });
		edt(d.btnD1::doClick);   //a full array still takes the edit buttons
		assertEquals(d.NMAX-1, d.n);
	}

	@Test public void loadedElementsCanBeChosenLikeDrawnOnes() throws Exception {
		open();
		draw(0, 20, 20, 80, 20);
		draw(4, 100, 100, 200, 160);
		drawString(250, 300, "abc");
		File f= new File(tmp.getRoot(), "d1.dat");
		save(f);
		List<String> lines= Files.readAllLines(f.toPath());
		// The file holds the count, then one comma-joined row per element with a trailing comma,
		// then one string per element, so the third string, abc, sits at index 6.
		assertEquals(Arrays.asList("3", "0,0,0,20,20,80,20,0,"), lines.subList(0, 2));
		assertEquals("abc", lines.get(6));
		// Keeps the three row references from before the dialog closes, to compare with the loaded
		// rows.
		int[][] drawn= Arrays.copyOf(d.dd, 3);
		edt(d::dispose);
		await(closed);
		open();
		draw(0, 20, 20, 80, 20);
		edt(d.btnD1::doClick);
		CountDownLatch c= later(d.btnLoad::doClick);
		choose(f);
		await(c);
		c= later(d.btnDC::doClick);   //the delete before the load is not undone into the loaded drawing
		assertEquals("取消し対象要素なし", answer(null));
		await(c);
		assertEquals(3, d.n);
		assertArrayEquals(drawn, Arrays.copyOf(d.dd, 3));
		assertEquals("abc", d.str[2]);
		edt(d.btnD2::doClick);
		// 200,130 lies on the x=200 side of the span 100,100 to 200,160, so only the second
		// element is marked deleted.
		click(200, 130);
		assertTrue(d.dd[1][0] < 0);
		assertTrue(d.dd[0][0] >= 0 && d.dd[2][0] >= 0);
	}

	@Test public void saveWritesLiveElementsOrAJpegAndRefusesAnEmptyDrawing() throws Exception {
		open();
		CountDownLatch c= later(d.btnSave::doClick);
		// With nothing drawn, saving shows this message instead of a file chooser.
		assertEquals("要素数 = 0", answer(null));
		await(c);
		draw(1, 100, 100, 130, 140);
		draw(1, 300, 200, 330, 200);
		edt(d.btnD2::doClick);
		// 150,100 is 50 from 100,100, the same distance as 130,140, which picks the first element.
		click(150, 100);
		File dat= new File(tmp.getRoot(), "d.dat"), jpg= new File(tmp.getRoot(), "p.jpg");
		save(dat);
		// Only the live element is written: count 1, its row, and its null string written as the
		// word null.
		assertEquals(Arrays.asList("1", "1,0,0,300,200,330,200,0,", "null"), Files.readAllLines(dat.toPath()));
		save(jpg);
		// A .jpg name yields a picture as wide as the canvas instead of the element list.
		assertEquals(d.pC.getWidth(), ImageIO.read(jpg).getWidth());
	}

	@Test public void endHandsTheDrawingBackOrKeepsThePicture() throws Exception {
		open();
		Image shown= z.img;
		// With nothing drawn, btnE closes the dialog and the main window keeps the very same
		// picture object.
		edt(d.btnE::doClick);
		await(closed);
		assertSame(shown, z.img);
		open();
		draw(1, 100, 100, 130, 140);
		// With chkF selected, btnE opens a file chooser; cancelling it still closes the dialog,
		// leaving nElem 1 and a canvas-wide BufferedImage in the main window.
		edt(() -> d.chkF.setSelected(true));
		CountDownLatch c= later(d.btnE::doClick);
		choose(null);
		await(c);
		await(closed);
		assertEquals(1, z.nElem);
		BufferedImage b= (BufferedImage) z.img;
		assertEquals(d.pC.getWidth(), b.getWidth());
		assertEquals(0x00ff00, b.getRGB(1, b.getHeight() / 2) & 0xffffff);
	}

	void points(int... xy) {
		for (int i=0; i<3; i++) { d.xc[i]= xy[2*i];  d.yc[i]= xy[2*i+1]; }
	}

	@Test public void geometryRules() throws Exception {
		open();
		int[] c= new int[3];
		edt(() -> {
			points(250, 200, 200, 150, 150, 200);
			// All three points lie 50 from 200,200; 0 means accepted, with the centre in c[0] and
			// c[1].
			assertEquals(0, d.calcCir(c));
			assertArrayEquals(new int[] { 200, 200 }, Arrays.copyOf(c, 2));
			points(250, 200, 200, 150, 200, 250);
			d.calcArc3P(c);
			assertEquals(270, d.ang);
			points(200, 250, 200, 150, 250, 200);
			d.calcArc3P(c);
			// The same three points in the reverse order flip the sign of the angle, from 270 to
			// -270.
			assertEquals(-270, d.ang);
			points(0, 0, 10, 0, 0, 10);
			assertEquals(0, d.calcArc2P());
			assertEquals(-90, d.ang);
			points(0, 0, -10, 1, -10, -1);
			d.calcArc2P();
			// -10,1 and -10,-1 are 2·atan(0.1), about 11.4 degrees apart around 0,0, and the angle
			// reads -11.
			assertEquals(-11, d.ang);
			// The distance runs to the segment 0,0 to 10,0: perpendicular 5 for 5,5, and for
			// points beyond an end, the 5 to that end for -3,4 and 13,4.
			assertEquals(5, d.calcDist(5, 5, 0, 0, 10, 0), 1e-9);
			assertEquals(5, d.calcDist(-3, 4, 0, 0, 10, 0), 1e-9);
			assertEquals(5, d.calcDist(13, 4, 0, 0, 10, 0), 1e-9);
			points(100, 100, 130, 140, 84, 112);
			d.calcEllipse();
			// Same rule as drawn element 2: the axis 100,100 to 130,140 is 50 long and 84,112 lies
			// 20 from it, giving 150,120, and the axis rises 53 degrees, giving -53.
			assertArrayEquals(new int[] { 150, 120, -53 }, new int[] { d.xc[1], d.yc[1], d.ang });
			d.dd[0]= new int[] { 1, 0, 0, 100, 100, 130, 140, 0 };
			d.n= 1;
			d.storeCP(0);
			// With modeCP 0 the stored point is not picked; with modeCP 1 the click 101,99 picks
			// point 0 and snaps xpos, ypos to 100,100.
			assertEquals(-1, d.selectP(101, 99));
			d.modeCP= 1;
			assertEquals(0, d.selectP(101, 99));
			assertArrayEquals(new int[] { 100, 100 }, new int[] { d.xpos, d.ypos });
		});
		int[] refused= new int[2];
		// Collinear points make calcCir show a message box and return 1, so it runs through later,
		// off the event thread.
		points(0, 0, 1, 1, 2, 2);
		CountDownLatch l= later(() -> refused[0]= d.calcCir(c));
		assertEquals("3点が不正", answer(null));
		await(l);
		// Two equal points, 5,5, are refused by calcArc2P in the same way.
		points(0, 0, 5, 5, 5, 5);
		l= later(() -> refused[1]= d.calcArc2P());
		assertEquals("3点が不正", answer(null));
		await(l);
		assertArrayEquals(new int[] { 1, 1 }, refused);
	}
}
