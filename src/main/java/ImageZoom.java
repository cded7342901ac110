/*
 * Shows a chosen picture next to a copy that can be zoomed and dragged, resampled by nearest
 * point, bilinear, or bilinear plus sharpening, and includes a small modal drawing editor whose
 * result can become the picture. Picking a source (a bundled file, typed text, a generated
 * pattern, a chosen file or a drawing) sets img and clears imgFlag. henkan then grabs img's pixels
 * once, fits them into the inner box w1 x h1, and maps every pixel of the w x h zoom canvas back
 * into that box to build img2. The canvas paint methods and the event handlers share w, h, dx, dy,
 * sf, w2c and h2c, so henkan needs w and h to already hold a canvas size. The editor keeps shapes
 * as integer rows, redraws them on every paint, and can save them as text or JPEG.
 */
import static java.lang.Math.*;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

//  画像を任意の倍率で拡大・縮小するサンプルプログラム
//    (java.awt.Image などのAPIを使用)
//    マウスのドラッグで画像を移動可能
//    以下のコマンドでも処理可能
//           >java ImageZoom       ※画像ファイルの選択入力可能
//           >java ImageZoom 1     ※画像ファイルの代わりにパターン画像を生成
//    + 簡易図形入力描画ソフト iCad
public class ImageZoom extends JApplet implements Runnable {
	//static fields
	static String version= "[Ver 1.1]";
	/**
	 * 1 means applet mode: images are read relative to the document base, and the editor hides
	 * Load/Save. main sets it to 0 before building the panel.
	 */
	static int appletMode= 1;
	/**
	 * Nonzero makes the last image button draw a pattern instead of opening a file. main takes the
	 * value from the first argument through Integer.parseInt, which throws on non-numeric text.
	 */
	static int param0= 0;   //0のときファイルから画像
	//fields
	ImageZoom pf= this;
	JFrame jfr= new JFrame();  //for display of Dialog
	/**
	 * Set once the first paint1 has run henkan, so later repaints reuse img2.
	 */
	int startFlag= 0;
	Thread th;
	/**
	 * w,h are the size of the canvas being painted, written by both canvas paint overrides. w1,h1
	 * are the inner box the source is fitted into, and w2,h2 are that box scaled by sf. w2c,h2c
	 * are the pan offset in pixels added by dragging.
	 */
	int w, h, w1, h1, w2, h2, w2c=0, h2c=0;
	/**
	 * dx0,dy0 are default margins, reset to a fifth of the canvas size in paint1. dx,dy are the
	 * margins henkan fits to the image's aspect ratio.
	 */
	int dx0=5, dy0=5, dx=dx0, dy=dy0;
	Image img= null, img1=null, img2=null;
	/**
	 * 0 tells henkan to grab pixels and recompute margins from img. It is set back to 0 whenever a
	 * new source is picked.
	 */
	int imgFlag= 0;
	/**
	 * Grabbed source pixels, pgw x pgh, stored row by row as ARGB ints.
	 */
	int[] px= new int[1];
	int NIMG= 11;
	Image[] imgS= new Image[NIMG];
	/**
	 * Indexed like inam and rb1. The loader skips index 5 and the last index, so those two entries
	 * are never opened as files, but being non-empty they keep their buttons enabled.
	 */
	String[] fimg= {"sunflower.jpg", "crocus.gif", "guitar.jpg", "girl.jpg", "bigarch.jpg", "moji", "grid.gif", "shiragiku.jpg", "rakkyou.jpg","map_world1.jpg","image"};
	String[] inam= {"ひまわり",    "クロッカス",   "ギター",      "少女",    "広島ﾋﾞｯｸﾞｱｰﾁ",     "文字入力", "格子パターン",  "白菊",    "ﾗｯｷｮｳの花", "簡易図形入力", "画像ﾌｧｲﾙ入力"};
	/**
	 * Only the first three entries get listeners (met 0..2). The empty ones just fill the grid
	 * row.
	 */
	String[] method={"最近隣点方式", "線形補間方式", "補間+鮮鋭化", "", "", ""};
	String curDir= ".";  //for JFileChooser
	int nElem=0;
	int met=0;
	int pgw, pgh;  //input image size
	int maxh=600;   //入力画像の最大高さ
	int pgwo=0, pgho=0; //オリジナル画像の実サイズ
	/**
	 * Each wheel notch multiplies or divides sf by zoomU; for example, two enlarging notches from
	 * 1.0 give 1.1025.
	 */
	double sf=1.0, zoomU = 1.05;    //zoom, +/- 5%up
	/**
	 * Last mouse position on the zoom canvas, so each drag event adds only the movement since the
	 * previous event.
	 */
	int xpos=0, ypos=0;
	Color colR1= new Color(0xccccff), colR2= new Color(0xccffcc);
    //components
    JPanel pNorth= new JPanel();
    JRadioButton[] rb1= new JRadioButton[NIMG];
    JTextField tfM= new JTextField("散歩道");
    JRadioButton[] rb2= new JRadioButton[6];
    JCheckBox chk1= new JCheckBox("モノクロ化");
    JLabel lab01= new JLabel("変動幅："+5+" ", SwingConstants.RIGHT);
    JSlider slTh= new JSlider(JSlider.HORIZONTAL, 0, 20, 5);
    //
    JPanel pMain= new JPanel();
    JPanel pOrigHolder= new JPanel();
    JPanel pZoomHolder= new JPanel();
    JPanel canvasOrig= new JPanel();
    JPanel canvasZoom= new JPanel();
    JLabel lab11= new JLabel("元画像", SwingConstants.CENTER);
    JLabel lab12= new JLabel("拡大・縮小画像", SwingConstants.CENTER);
    //
	DecimalFormat df3= new DecimalFormat("0.000");  //３桁小数点表示
    Border border1= BorderFactory.createLineBorder(Color.GREEN, 1);
    Border border2= BorderFactory.createLineBorder(Color.ORANGE, 1);
	
	//main method
	public static void main(String[] arg) {
		//JFrame form
		appletMode = 0;
		if (arg.length > 0) { param0= Integer.parseInt(arg[0]); }
		JFrame frame= new JFrame("画像の拡大・縮小（補間方式） "+version);
		// The String constructor calls init itself, because no applet container calls it in this
		// mode.
		frame.getContentPane().add(new ImageZoom("Win"));
		frame.setSize(700, 450);
	  	frame.setResizable(false);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}

	//constructors
	public ImageZoom() { }
	public ImageZoom(String mode) { init(); }
	
	////////// Applet start //////////
	public void init() {
		// In applet mode the last button draws the pattern; the loader skips its index.
		if (appletMode == 1) { param0= 1;  inam[NIMG-1]= "pattern"; }
		Container contentPane= getContentPane();
		contentPane.setLayout(new BorderLayout());

		////////// North //////////  add: JPanel
		pNorth.setLayout(new GridLayout(3, 6));  //r,c
		// The 3 x 6 grid holds 11 source buttons, the text field and 6 method buttons, exactly 18
		// cells.
		pNorth.setBorder(border2);
		ButtonGroup group= new ButtonGroup();
		for (int i=0; i<NIMG; i++) {
			rb1[i]= new JRadioButton(inam[i]);
			rb1[i].setBackground(colR1);
			group.add(rb1[i]);
			pNorth.add(rb1[i]);
		}
		pNorth.add(tfM);
		tfM.setForeground(Color.BLUE);
		rb1[5].setBorder(border1);
		////
		ButtonGroup group2= new ButtonGroup();
		for (int i=0; i<rb2.length; i++) {
			rb2[i]= new JRadioButton(method[i]);
			rb2[i].setBackground(colR2);
			group2.add(rb2[i]);
			pNorth.add(rb2[i]);
		}
	    // Agrees with img= imgS[4] set after loading, so the first display matches the selected
	    // button.
	    rb1[4].setSelected(true);  //初期画像
		rb2[0].setSelected(true);
		contentPane.add(pNorth, BorderLayout.NORTH);

		////////// Center //////////
		pMain.setLayout(new GridLayout(1, 2));  //r=1, c=2
		//canvasOrig ... 元画像
		pOrigHolder.setLayout(new BorderLayout());
		pOrigHolder.setBorder(border2);
    	pOrigHolder.add(lab11, BorderLayout.NORTH);
    	lab11.setBorder(border1);
		// Both canvas paints store their own size into the shared w,h before drawing, so henkan
		// and the image builders use whichever canvas painted last.
		canvasOrig= new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w= getWidth();
				h= getHeight();
				paint1(g);
			}
   		};
   		pOrigHolder.add(canvasOrig);
		pMain.add(pOrigHolder);
		//canvasZoom ... 画像拡大縮小
		pZoomHolder.setLayout(new BorderLayout());
		pZoomHolder.setBorder(border2);
    	pZoomHolder.add(lab12, BorderLayout.NORTH);
    	lab12.setBorder(border1);
		canvasZoom= new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w= getWidth();
				h= getHeight();
				paint2(g);
			}
   		};
   		pZoomHolder.add(canvasZoom);
		pMain.add(pZoomHolder);
		contentPane.add(pMain);

		//MouseWheelListener for canvasZoom
		canvasZoom.addMouseWheelListener(new MouseWheelListener() { 
			// A positive rotation enlarges, anything else shrinks. henkan reruns in full because
			// the zoomed pixels are rebuilt on every change.
			public void mouseWheelMoved(MouseWheelEvent e) { 
	   			if (e.getWheelRotation() > 0) {  sf *= zoomU;	} 
				else { sf /= zoomU; }
				henkan();
				repaint(); 
			}
		});	
		// Press records the drag origin; without it the first drag event would jump by the
		// distance from where the previous drag ended.
		canvasZoom.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent mou) {
				xpos= mou.getX();
				ypos= mou.getY();
			}
    	});
		canvasZoom.addMouseMotionListener(new MouseMotionListener() { 
			public void mouseMoved(MouseEvent me) { }
			public void mouseDragged(MouseEvent me) { 
				int x1= me.getX();
				int y1= me.getY();
				// The pan offset accumulates in canvas pixels; henkan0 and henkan1 shift the
				// centre of their mapping by w2c,h2c.
				w2c += x1-xpos;  h2c += y1-ypos;
				xpos= x1; ypos= y1;
				henkan();
				repaint(); 
			}
		});
		
		////////// ActionListener //////////
		ActionListener alr= new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Object source= event.getSource();
				for (int i=0; i<NIMG; i++) {
					// Any source choice resets zoom, pan and the original-size label, and clears
					// imgFlag so henkan regrabs pixels from the new img.
					if (source == rb1[i]) {
						pgwo= 0;
						imgFlag= 0;
						sf= 1.0;
						h2c= w2c= 0;
						// Index 5 renders the text field, 9 opens the modal drawing dialog (if
						// nElem is 0 afterwards the redraw is skipped), the last index reads a
						// file or draws the pattern, and the rest use preloaded images.
						if (i == 5)         { getCharImage(); }
						else if (i == 9)    { new MyDialogCAD();  if (nElem==0) return; }
						else if (i == NIMG-1) {
							if (param0 == 0)    { imageIN(); }
							else                { imageCreate(); }
						} else {
							img= imgS[i];
						}
					}
				}
				// Method buttons only set met; the henkan call below applies it at once.
				for (int i=0; i<3; i++) {
					if (source == rb2[i]) { met= i; }
				}
				henkan();
				repaint();
			}
		};
		for (int i=0; i<NIMG; i++) {
			if (!fimg[i].equals("")) {
				rb1[i].addActionListener(alr);
			} else {
				rb1[i].setEnabled(false);
			}
		}
		for (int i=0; i<3; i++) { rb2[i].addActionListener(alr); }

    	////////// loading Images //////////
    	try {
    		// One try covers every load, so the first failing read stops the remaining images from
    		// loading and leaves their imgS slots null.
    		if (appletMode == 1) {
    			for (int i=0; i<NIMG; i++) {
    				if (fimg[i].equals("") || i == 5 || i == NIMG-1) {
    				} else {
    					URL url= new URL(getDocumentBase(), "img/"+fimg[i]);
    					imgS[i]= ImageIO.read(url);
    	    		}
    			}
    		} else {
    			for (int i=0; i<NIMG; i++) {
    				if (fimg[i].equals("") || i == 5 || i == NIMG-1) {
    				} else {
    					// The path is resolved against the working directory, two levels up.
    					imgS[i]= ImageIO.read(new File("../../img/"+fimg[i]));
    				}
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
   		img= imgS[4];
    	
		////////// others //////////
		repaint();
		setToolTip();
    	//Thread
    	th= new Thread(pf);
    	// run() sleeps 200 ms and requests one repaint, then the thread ends.
    	th.start();
	}
	
	////////// 画像の作成 //////////
	public void getCharImage() {
		Color colC= new Color(0xcc0000);
		String fontName= "Serif";
		int style= Font.PLAIN, pct= 50;
		String moji= tfM.getText();
		// The text is centred in the w x h canvas and fitted into the area inside dx0,dy0 margins.
		// It is measured first at half the canvas height and then rescaled.
		int w0= w/2, h0= h/2;
		int size= h * pct / 100;
		FontMetrics fm= getFontMetrics(new Font(fontName, style, size));
		int cH= fm.getAscent() + fm.getDescent();
		int cW= fm.stringWidth(moji);
		int xPos, yPos, cW1, cH1;
		Font font;
		// Compares the text's aspect with the inner area's to pick the limiting side. Example:
		// w=300, h=400 (dx0=60, dy0=80, inner 180x240), size 200, cW=600, cH=230. Since 600 >
		// 230*180/240=172, the font becomes 200*180/600=60, with cW1=180 and cH1=69. Empty text
		// gives cW=0 and always takes the else branch, so cW is never a divisor.
		if (cW > cH * (w-2*dx0) / (h-2*dy0)) {
			font= new Font(fontName, style, size * (w-2*dx0) / cW);
			cW1= cW * (w-2*dx0) / cW;
			cH1= cH * (w-2*dx0) / cW;
		} else {
			font= new Font(fontName, style, size * (h-2*dy0) / cH);
			cW1= cW * (h-2*dy0) / cH;
			cH1= cH * (h-2*dy0) / cH;
		}
		xPos= w0 - cW1/2;
		// Places the baseline so the scaled block is vertically centred; the descent subtracted is
		// that of the unscaled measuring font.
		yPos= h0 + cH1/2 - fm.getDescent();
		//print
		img= canvasOrig.createImage(w, h);  //offscreen
		Graphics2D g= (Graphics2D) img.getGraphics();
		g.setColor(colC);
		g.setFont(font);
	    g.drawString(moji, xPos, yPos);
	}
	
	////////// 画像の拡大・縮小 //////////
	public void henkan() {
		// Pixels and margins are computed once per source; zoom and pan calls skip this block.
		if (imgFlag == 0) {
			imgFlag= 1;
			// forceRGB true delivers int pixels in the default ARGB model whatever the image type;
			// an interruption is swallowed.
			PixelGrabber pg= new PixelGrabber(img, 0, 0, img.getWidth(this), img.getHeight(this), true);
	        try {
	            pg.grabPixels();
	        } catch (InterruptedException e) { }
	        px= (int[]) pg.getPixels();
			pgw= pg.getWidth();
			pgh= pg.getHeight();
			dx= dx0;
			dy= dy0;
			// Keeps the source aspect. If the canvas is relatively wider, dy stays dy0 and dx
			// widens; otherwise dx stays dx0 and dy grows. Example: w=300, h=400, dx0=60, dy0=80,
			// image 400x300. The test 300 > 533 fails, so dy=(400-180*300/400)/2=132 and the
			// fitted box is 180x136.
			if (w > h * pgw / pgh) {
				dx= (w - (h-2*dy)*pgw/pgh)/2;
			} else {
				dy= (h - (w-2*dx)*pgh/pgw)/2;
			}
		}
		// w1,h1 are recomputed on every call from the stored margins. w2,h2 are the zoomed extents
		// that divide in the back-mapping.
		w1= w - 2*dx;
		w2= (int)Math.round(w1*sf);
		h1= h - 2*dy;
		h2= (int)Math.round(h1*sf);
		// The source is first resampled to exactly w1 x h1 by nearest point, so the zoom stage
		// works in display-box coordinates.
		int[] pxx= new int[w1*h1];	
		henkan_init(px, pxx);
		// The output covers the whole canvas. Entries no method writes stay 0, which in the
		// default RGB model is fully transparent.
		int[] pxx2= new int[w*h];   //format: img

		///// main /////
		if      (met == 0) { henkan0(pxx, pxx2); }
		else if (met == 1) { henkan1(pxx, pxx2); }  // linear int.
		else if (met == 2) { henkan2(pxx, pxx2); }
		// Builds img2 from the array; paint2 draws it over the full canvas.
		img2= createImage(new MemoryImageSource(w, h, pxx2, 0, w));
}

	//入力画像のピクセル配列を表示サイズ(w1 x h1)に変換（最近隣点）
	public void henkan_init(int[] px, int[] pxx) {
		// Integer scaling floors each coordinate. With pgw=400 and w1=180, x=179 reads column
		// 179*400/180=397, so some source columns are never sampled.
		for (int x=0; x<w1; x++) {
			int x0= x * pgw / w1;
			for (int y=0; y<h1; y++) {
				int y0= y * pgh / h1;
				pxx[y*w1+x]= px[y0*pgw+x0];
			}
		}
	}

	public void henkan0(int[] pxx, int[] pxx2) {
		for (int x2=0; x2<w; x2++) {
			// Inverse mapping: output column x2 is measured from the shifted centre w/2+w2c,
			// scaled by w1/w2 (about 1/sf) and added to the box centre w1/2. Example: w=300,
			// w1=180, sf=2 (w2=360), w2c=0. x2=0 gives 90-150*0.5=15 and x2=299 gives
			// round(164.5)=165, so source columns 15..165 fill the canvas.
			int x1= (int)Math.round(w1/2+(x2-(w/2.0+w2c))*w1/w2);
			// Columns and rows that map outside the box are skipped, leaving transparent pixels
			// around a shrunken or panned image.
			if (x1<0 || x1>=w1) continue;
			for (int y2=0; y2<h; y2++) {
				int y1= (int)Math.round(h1/2+(y2-(h/2.0+h2c))*h1/h2);
				if (y1<0 || y1>=h1) continue;
				pxx2[y2*w+x2]= pxx[y1*w1+x1];
			}
		}
	}

	//線形補間方式
	public void henkan1(int[] pxx, int[] pxx2) {
		for (int x2=0; x2<w; x2++) {
			// Same mapping as henkan0 but kept fractional. Only positions between the first and
			// last source samples are filled, so the filled area can be slightly narrower than
			// with rounding.
			double fx1 = w1/2+(x2-(w/2.0+w2c))*w1/w2;
			if (fx1 < 0 || fx1 > w1-1) continue;
			int x1  = (int)fx1;
			int x1n = x1 + 1;
			// The clamp applies only when fx1 equals w1-1, where the right-hand weight fx1-x1 is
			// 0. It therefore avoids an out-of-range index without changing the result.
			int x1f = x1n;  if (x1f > w1-1) { x1f= x1; }  //右端は同じ画素を参照
			for (int y2=0; y2<h; y2++) {
				double fy1 = h1/2+(y2-(h/2.0+h2c))*h1/h2;
				if (fy1 < 0 || fy1 > h1-1) continue;
				int y1  = (int)fy1;
				int y1n = y1 + 1;
				int y1f = y1n;  if (y1f > h1-1) { y1f= y1; }  //下端は同じ画素を参照
				//補間
				int rgb00 = pxx[y1*w1+x1];   int r00 = (rgb00>>16)&0xff;  int g00 = (rgb00>>8)&0xff;  int b00 = rgb00&0xff;
				int rgb10 = pxx[y1*w1+x1f];  int r10 = (rgb10>>16)&0xff;  int g10 = (rgb10>>8)&0xff;  int b10 = rgb10&0xff;
				int rgb01 = pxx[y1f*w1+x1];  int r01 = (rgb01>>16)&0xff;  int g01 = (rgb01>>8)&0xff;  int b01 = rgb01&0xff;
				int rgb11 = pxx[y1f*w1+x1f]; int r11 = (rgb11>>16)&0xff;  int g11 = (rgb11>>8)&0xff;  int b11 = rgb11&0xff;
				// Each weight is the area of the opposite sub-rectangle, and they sum to 1 because
				// x1n-x1 and y1n-y1 are 1. Example: fx1=10.25, fy1=4.5 gives w00=0.375, w10=0.125,
				// w01=0.375, w11=0.125.
				double w00= (x1n-fx1)*(y1n-fy1), w10= (fx1-x1)*(y1n-fy1), w01= (x1n-fx1)*(fy1-y1), w11= (fx1-x1)*(fy1-y1);
				int r= (int)Math.round(r00*w00+r10*w10+r01*w01+r11*w11);
				int g= (int)Math.round(g00*w00+g10*w10+g01*w01+g11*w11);
				int b= (int)Math.round(b00*w00+b10*w10+b01*w01+b11*w11);
				// Alpha is forced opaque; each channel stays within 0..255 because it is a
				// weighted average.
				pxx2[y2*w+x2]= 0xff<<24 | r<<16 | g<<8 | b;
			}
		}
	}

	//鮮鋭化（線形補間後にラプラシアンを差し引く）
	public void henkan2(int[] pxx, int[] pxx2) {
		henkan1(pxx, pxx2);
		// Each colour channel is handled separately: i=0, 8 and 16 select blue, green and red, and
		// alpha bits are never changed.
		int[] px0 = new int[w*h];
		//色ループ
		for (int i=0; i<=16; i+=8) {
			for (int j=0; j<w*h; j++) {
				// Copying the channel first means the neighbours read below are unsharpened
				// values, whatever the scan order.
				px0[j] = (pxx2[j]>>i) & 0xff;  //RGB成分取り出し
			}
			//y, xループ (４近傍ラプラシアン)
			for (int y=1; y<h-1; y++) {
				for (int x=1; x<w-1; x++) {
					int xy = y*w+x;
					// Subtracting the 4-neighbour Laplacian gives 5*p minus the four neighbours.
					// Example: p=100 with neighbours 80 each gives 500-320=180. Flat areas stay
					// unchanged, and the outer one-pixel frame is not processed.
					int dd = px0[xy] - (px0[xy-w] + px0[xy-1] - 4*px0[xy] + px0[xy+1] + px0[xy+w]);
					if (dd < 0)   { dd= 0; }
					if (dd > 255) { dd= 255; }
					// Only this channel's byte is replaced. A transparent pixel beside the image
					// keeps alpha 0, so it stays invisible even when colour bits are written.
					pxx2[xy] = (pxx2[xy] & ~(0xff<<i)) | (dd<<i);
				}
			}
		}
	}

	////////// パターン画像の作成 //////////
	public void imageCreate() {
		// Margins are reset to defaults for drawing only; henkan recomputes dx,dy from the image
		// because imgFlag was cleared.
		dx= dx0;  dy= dy0;
		img= canvasOrig.createImage(w, h);
		Graphics2D g2= (Graphics2D) img.getGraphics();
		g2.setColor(Color.GRAY);
		g2.drawRect(dx, dy, w-2*dx, h-2*dy);
		//ラインパターン描画
		g2.setPaint(Color.BLUE);
		// Four fans of lines, 5 pixels apart, each join points along one edge of the inner frame
		// to proportional points on another edge.
		for (int x=dx; x<w-dx; x=x+5) {
			int y= h-dy - (h-2*dy) * (x-dx) / (w-2*dx);
			g2.drawLine(x, h-dy, w-dx, y);
		}
		g2.setPaint(Color.RED);
		for (int x=dx; x<w-dx; x=x+5) {
			int y= dy + (h-2*dy) * (x-dx) / (w-2*dx);
			g2.drawLine(x, dy, w-dx, y);
		}
		g2.setPaint(Color.GREEN);
		for (int y=dy; y<h-dy; y=y+5) {
			int x= dx + (w-2*dx) * (y-dy) / (h-2*dy);
			g2.drawLine(dx, y, x, h-dy);
		}
		g2.setPaint(Color.GRAY);
		for (int y=dy; y<h-dy; y=y+5) {
			int x= w-dx - (w-2*dx) * (y-dy) / (h-2*dy);
			g2.drawLine(dx, y, x, dy);
		}
		//同心円・同心矩形パターン描画
		int NP= 25;  //number of partition
		// 25 nested ellipses and rectangles shrink linearly from the full inner frame, at i=0, to
		// 1/25 of its size at i=24.
		for (int i=0; i<NP; i++) {
			int x0= (w-2*dx)/2 * (NP-i) / NP;
			int y0= (h-2*dy)/2 * (NP-i) / NP;
			g2.setPaint(new Color(0xcccccc));
			g2.drawOval(w/2-x0, h/2-y0, 2*x0, 2*y0);
			g2.setPaint(Color.MAGENTA);
			g2.drawRect(w/2-x0, h/2-y0, 2*x0, 2*y0);
		}
	}

	///////// 画像ファイルのロード(JFileChooser) //////////
	public void imageIN() {
		JFileChooser chooser= new JFileChooser(curDir);
	 	int ret= chooser.showOpenDialog(this);
		File f= chooser.getSelectedFile();
	 	// On cancel or a failed read img stays as it was, so the following henkan regrabs the
	 	// previous image.
	 	if (ret == JFileChooser.APPROVE_OPTION && f != null) {
	   		curDir= f.getParent();
			try {
				Image img1= ImageIO.read(f);
				// ImageIO.read returns null when no installed reader accepts the file; throwing
				// turns that into the same printed error path.
				if (img1 == null) { throw new IOException(f.getName()+": 読込める画像形式ではない"); }
				pgwo= img1.getWidth(this);  pgho= img1.getHeight(this);
				System.out.println(f.getName()+": pgwo="+pgwo+"  pgho="+pgho);
				// Taller images are scaled to the largest input height maxh, with width -1 keeping
				// the aspect ratio. pgwo/pgho keep the file's own size for the label.
				if (pgho <= maxh) { img= img1;
				}else             { img= img1.getScaledInstance(-1, maxh, Image.SCALE_DEFAULT); }
				img1= null;
			} catch (IOException e) {
				e.printStackTrace();
		  	}
		}
	}

	//////////// paint ////////////
	public void paint(Graphics g) { super.paint(g); }  //グローバルな描画 ※画面に処理経過表示なし

	//////////// パネル1の描画 ////////////
	public void paint1(Graphics g) {
		// Default margins follow the canvas size on every paint, so margins for a newly chosen
		// image come from the current size.
		dx0= w/5;  dy0= h/5;
		// w and h are 0 until a canvas paints, so the first henkan runs here rather than in init.
		if (startFlag == 0) { henkan();  startFlag= 1; }  //最初の画面表示
		String fnam= "";
		if (pgwo > 0) { fnam= " (orig.size:"+pgwo+"x"+pgho+")"; }
		// Shows the fitted box size w1 x h1, plus the file's own size when imageIN has set pgwo.
		lab11.setText("元画像　["+" "+w1+" x "+h1+" ]"+fnam);
		// Drawn into the margin box, whose size is the w1 x h1 that henkan resampled to.
		g.drawImage(img, dx, dy, w-2*dx, h-2*dy, this);
	}

	//////////// パネル2の描画 ////////////
	public void paint2(Graphics g) {
		lab12.setText("拡大・縮小画像　["+" sf = "+df3.format(sf)+" ]");
		g.drawImage(img2, 0, 0, w, h, this);
		// The hint shows only while sf is exactly 1.0, as it is right after a source is chosen.
		if (sf == 1.0) {
			g.setColor(Color.BLUE);
			g.drawString("ﾏｳｽﾎｲｰﾙで拡大・縮小、ﾄﾞﾗｯｸﾞ&ﾄﾞﾛｯﾌﾟで移動ができます", 10, 15);
		}
	}

	//////////// thread: repaint ////////////
	public void run() {
		// Sleeps 200 ms and repaints once; the thread then ends.
		try { Thread.sleep(200); } catch(InterruptedException e) {}
		repaint();
	}

	//////////// methods of border ////////////
	public void setBF1(JLabel lab) {
		lab.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
		lab.setForeground(Color.BLUE);
	}
	public void setBF2(JLabel lab) {
		lab.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
	}
		
	//////////// ToolTip ////////////
	public void setToolTip() {
		rb2[0].setToolTipText("");
		rb2[1].setToolTipText("");
	}
	
	//=== MyDialogCAD
	class MyDialogCAD extends JDialog  {
		//fields
		int w, h;
		Graphics g= null;
		//---- Data Struct ----
 	 	int NMAX= 500, n= 0, na= 0;  //n: 配列使用数,  na: 存在する図形数
 	 	/**
 	 	 * dd[i][0] is the command index, plus 100 for filled or 200 for pattern. A deletion
 	 	 * subtracts 1000, making it negative. For text, [5] and [6] hold font-name and style
 	 	 * indices instead of x2,y2; for rounded rectangles [7] holds the corner radius.
 	 	 */
 	 	int[][] dd= new int[NMAX][8];  //要素データ（0:type, 0/100/200:type+'P'/'S', 1:color, 2:linewidth, 3:x1, 4:y1, 5:x2, 6:y2, 7:ang）
 	 	String[] str= new String[NMAX];         //文字列
 	 	/**
 	 	 * Snap and pick points derived from dd by storeCP; they must be rebuilt whenever a row's
 	 	 * coordinates change.
 	 	 */
 	 	int[][] ddcp= new int[NMAX][9];         //特性点座標（0:numCP, (1:x1, 2:y1), (3:x2, 4:y2), ...)
 	 	/**
 	 	 * nc counts the clicks collected for the current shape, at most three.
 	 	 */
 	 	int nc= 0, xc[]= new int[3], yc[]= new int[3];  //click: current3点、座標
 	 	/**
 	 	 * cmd is the index of the chosen shape button, -1 when none. xpos,ypos hold the latest
 	 	 * pointer position, possibly snapped by selectP.
 	 	 */
 	 	int cmd= -1, xpos= 0, ypos= 0;
 	 	Image offi;
 	 	Graphics offg;
 	 	Color colBtn, colMod= Color.ORANGE,  colChk= new Color(0xffcccc);
 	 	float lineW= 1.0f;                     
 	 	int size= 30;
 	 	String moji= "";
 	 	/**
 	 	 * grid is the snap and grid-line spacing in pixels; shift is how many copies a pattern
 	 	 * shape draws.
 	 	 */
 	 	int colIx= 0, widIx= 0, fontN= 0, fontS= 0, charS= 0, ang= 0, grid= 10, shift= 5;
 	 	int modeCP= 0, modeDel=0, modeMov=0; //特性点モード（0:off, 1:on)、削除・移動モード(0:off, 1:直前削除, 2-:インデックス)
 	 	int flagCan= 0;  //取消し(0/1: 不可/可)
 	 	int moveX= 0, moveY= 0; //要素の移動量（取消し用）
 	 	//---- north: 第１ｐａｎｅｌ
 	 	JPanel pN= new JPanel();
 	 	JLabel labC= new JLabel("文字色", SwingConstants.CENTER);
 	 	/**
 	 	 * Names and colours share indices; dd[i][1] stores the index into col.
 	 	 */
 	 	Object[] itemC= {"Red","Green","Blue","Cyan","Yellow","Magenta","Orange","Pink","Black","Gray","lightGray","White"};
 	 	Color[] col= {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.YELLOW, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.BLACK, Color.GRAY, new Color(0xcccccc), Color.WHITE};
 	 	JComboBox<Object> cbC= new JComboBox<Object>(itemC);
 	 	JLabel labB= new JLabel("線の太さ", SwingConstants.CENTER);
 	 	/**
 	 	 * dd[i][2] stores an index into this list or itemS, parsed back to a number when drawing.
 	 	 */
 	 	Object[] itemB= {"1","2","3","4","5","10","15","20","30","40","50","100"};
 	 	JComboBox<Object> cbB= new JComboBox<Object>(itemB);
 	 	//
	 	JLabel labFn= new JLabel("ﾌｫﾝﾄ名", SwingConstants.CENTER);
	 	/**
	 	 * Text rows store an index into this list of installed fonts, so a saved file maps to the
	 	 * same fonts only while that list is unchanged.
	 	 */
	 	Object[] itemFn= GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	 	JComboBox<Object> cbFn= new JComboBox<Object>(itemFn);
	 	JLabel labFs= new JLabel("ﾌｫﾝﾄｽﾀｲﾙ", SwingConstants.CENTER);
	 	Object[] itemFs= {"PLAIN","ITALIC","BOLD","ITALIC/BOLD"};
	 	int[] itemFsi= {Font.PLAIN, Font.ITALIC, Font.BOLD, Font.ITALIC|Font.BOLD};
	 	JComboBox<Object> cbFs= new JComboBox<Object>(itemFs);
	 	//
	 	JLabel labS= new JLabel("文字ｻｲｽﾞ", SwingConstants.CENTER);
	 	Object[] itemS= {"10","15","20","30","40","50","60","80","100","150","200"};
	 	JComboBox<Object> cbS= new JComboBox<Object>(itemS);
	 	//
	 	JLabel[] labK= new JLabel[6];
	 	String[] strK= {"0. 直線", "1. 円", "2. 円弧", "3. 楕円", "4. 長方形", "5. 文字列"};
	  	/**
	  	 * 18 buttons in three rows of six sit under the six family labels. Column i%6 is the
	  	 * family drawn for command i, matching type%100%6 in paintCAD.
	  	 */
	  	JButton[] btn= new JButton[18];
	  	/**
	  	 * Empty labels mark commands 13 and 15, which get no listener.
	  	 */
	  	String[] strBtn= {"折線", "中心&１点", "中心&２点", "中心&１点", "対角２点", "水平", "水平線", "３点", "３点", "任意角度", "任意角度", "垂直", "垂直線", "", "扇形", "", "ｺｰﾅｰR付き", "任意角度"};
	  	//
	  	JCheckBox chkGD= new JCheckBox("Grid 表示");
	  	JCheckBox chkGI= new JCheckBox("Grid 入力");
	  	JCheckBox chkCP= new JCheckBox("特性点表示");
	  	JCheckBox chkP = new JCheckBox("塗りつぶし");
	  	JCheckBox chkS = new JCheckBox("図形シフト");
	  	JCheckBox chkF = new JCheckBox("領域枠出力");
	  	//
	  	JButton btnM  = new JButton("要素移動");
	  	JButton btnD1 = new JButton("直前削除");
	  	JButton btnD2 = new JButton("指定削除");
	  	JButton btnDC = new JButton("取消し");
		JLabel labN= new JLabel("要素数: 0", SwingConstants.CENTER);
	  	JButton btnE = new JButton("終了");
	  	JButton btnLoad= new JButton("Load");
	  	JButton btnSave= new JButton("Save");
	    //---- center:
	    JPanel pC;
	 	JLabel labPrompt= new JLabel("先ず、図形の種類を選択 ―＞ その後は指示に沿って入力（入力可能な図形数：100）");

		//////////// Constructor ////////////
		public MyDialogCAD() {
			// Modal: setVisible(true) at the end of the constructor blocks the caller until the
			// dialog closes, and only then does the image panel read nElem.
			super(jfr, "簡易図形入力 iCad", true); //modal
			setSize(600, 520);
		    setLocationRelativeTo(pf);
		  	setLayout(new BorderLayout());
			cbFn.setSelectedItem("ＭＳ Ｐゴシック");  //!!アプリごとのフォント設定の確認
		    //---- north
		    pN.setLayout(new GridLayout(8, 6));  //r,c
		    // The 8 x 6 grid holds exactly 48 components: 6 labels, 5 combo boxes and the exit
		    // button, 6 family labels, 18 shape buttons, 6 check boxes, 4 edit buttons, and
		    // Load/Save or two blank buttons.
		    pN.add(labC); setBF1(labC);
		    pN.add(labB); setBF1(labB);
		    pN.add(labFn);setBF1(labFn);
		    pN.add(labFs);setBF1(labFs);
		    pN.add(labS); setBF1(labS);
		    pN.add(labN); setBF1(labN);
		    labN.setOpaque(true);
		    labN.setBackground(colChk);
		    pN.add(cbC);
		    pN.add(cbB);
		    pN.add(cbFn);
		    pN.add(cbFs);
		    pN.add(cbS);
		    cbS.setSelectedItem(""+size);
		    pN.add(btnE);
			for (int i=0; i<labK.length; i++) {
				labK[i]= new JLabel(strK[i], SwingConstants.CENTER);
				pN.add(labK[i]);
				setBF1(labK[i]);
			}
			for (int i=0; i<btn.length; i++) {
				btn[i] = new JButton(strBtn[i]);
				pN.add(btn[i]);
			}
			pN.add(chkGD); chkGD.setBackground(colChk);
			pN.add(chkGI); chkGI.setBackground(colChk);
			pN.add(chkCP); chkCP.setBackground(colChk);
			pN.add(chkP);  chkP.setBackground(colChk);
			pN.add(chkS);  chkS.setBackground(colChk);
	 	 	pN.add(chkF);  chkF.setBackground(colChk);
 	 	 	pN.add(btnM);
			pN.add(btnD1);
			pN.add(btnD2);
			pN.add(btnDC);
 	 	 	if (appletMode == 0) {
 	 			pN.add(btnLoad);
 	 			pN.add(btnSave);
 	 		} else {
 	 			pN.add(new JButton());
 	 			pN.add(new JButton());
 	 		}
 			add(pN, BorderLayout.NORTH);
			//---- center
			pC= new JPanel() { public void paint(Graphics g) { super.paint(g); paintCAD(g, 1); } };
			// The drawing area repaints all shapes plus overlays on every paint.
			add(pC);
			pC.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 1));
			add(labPrompt, BorderLayout.SOUTH);
			labPrompt.setForeground(Color.BLUE);
			labPrompt.setBorder(BorderFactory.createLineBorder(Color.GREEN, 2));
			//
			pC.addMouseListener(new MouseAdapter() {
			 	public void mouseClicked(MouseEvent me) {
			 		xpos= me.getX();
			 		ypos= me.getY();
			 		// A right click first moves xpos,ypos onto the nearest characteristic point,
			 		// so the clickP call that follows uses the snapped position.
			 		if (me.getButton() == MouseEvent.BUTTON3) { selectP(xpos, ypos); }
			 		clickP(xpos, ypos);
				}
			 	// Press, drag and release drive moving; moveElem ignores them unless move mode is
			 	// armed.
			 	public void mousePressed(MouseEvent me) {
			 		moveElem(0, me);
			 	}
			 	public void mouseReleased(MouseEvent me) {
			 		moveElem(2, me);
			 	}
			});
			pC.addMouseMotionListener(new MouseMotionListener() {
				// Every motion repaints so the coordinate readout follows the pointer.
				public void mouseMoved(MouseEvent me){
			 		xpos= me.getX();
			 		ypos= me.getY();
					repaint();
			 	}
			 	public void mouseDragged(MouseEvent me){
			 		moveElem(1, me);
			 	}
			});
			//
			ActionListener alr= new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					Object source= event.getSource();
			 		if (source == chkGD) {
			 			// Grid input implies grid display, so unticking display while input is on
			 			// ticks it again.
			 			if (chkGI.isSelected()) { chkGD.setSelected(true); } 
			 			repaint();
			 			return;
			 		}
			 		else if (source == chkGI) {
			 			if (chkGI.isSelected()) { chkGD.setSelected(true); }
			 			repaint();
			 			return;
			 		}
			 		else if (source == chkCP) {
			 			modeCP= 1-modeCP;
				 		repaint();
			 			return;
			 		}
			 		// Any other control discards points collected for the shape in progress.
			 		nc= 0;
			 		g= pC.getGraphics();
			 		for (int i=0; i<btn.length; i++) { 
						if (source == btn[i]) {
							// Once all NMAX rows are used, shape buttons do nothing, while delete,
							// undo and save still work.
							if (n >= NMAX) return;  //配列が一杯のときは図形入力のみ不可
							cmd= i;
						}
					}
					//
			 		if (source == btnM) {
			 			prompt(1);
			 			return;
			 		}
			 		else if (source == btnD1) {
			 			prompt(2);
			 			delElem1();
			 			return;
			 		}
			 		else if (source == btnD2) {
			 			prompt(3);
			 			return;
			 		}
			 		else if (source == btnDC) {
			 			// Undo has no return, so it also runs the common reset below, which clears
			 			// delete and move modes and restores the shape prompt.
			 			prompt(4);
			 			delElemC();
					}
			 		if (source == btnLoad) {
			 			loadData();
			 			return;
			 		}
			 		else if (source == btnSave) {
			 			saveData();
			 			return;
			 		}
			 		else if (source == btnE) {
			 			// Exit renders the drawing, may save it, and closes the dialog; no return
			 			// follows, so the reset below still runs.
			 			endP(0, null);
					}
			 		modeDel= 0;
			 		modeMov= 0;
			 		prompt(0);
			 		repaint();
				}
			};
			//
			for (int i=0; i<btn.length; i++) {
				if (!strBtn[i].equals("")) { btn[i].addActionListener(alr); }
			}
		 	btnM.addActionListener(alr);
		 	btnD1.addActionListener(alr);
		 	btnD2.addActionListener(alr);
		 	btnDC.addActionListener(alr);
		 	btnLoad.addActionListener(alr);
		 	btnSave.addActionListener(alr);
		 	btnE.addActionListener(alr);
		 	chkGD.addActionListener(alr);
		 	chkGI.addActionListener(alr);
		 	chkCP.addActionListener(alr);
		 	//
		 	colBtn= btn[0].getBackground();
 	 		//
		 	btnD1.setToolTipText("最後に入力された図形を削除する");
		 	btnDC.setToolTipText("削除または移動された図形をもとに戻す");
		 	//
			setVisible(true);
		}
		
		////// 円弧の角度計算（３点から、中心点は計算済み）
		public void calcArc3P(int[] c) {
			double aa, ab, ae, da, db;
			// Angles in degrees of the start, middle and end points about centre c, in screen
			// coordinates where y grows downward.
			ab= atan2(yc[0]-c[1], xc[0]-c[0])*180/PI;
			aa= atan2(yc[1]-c[1], xc[1]-c[0])*180/PI;
			ae= atan2(yc[2]-c[1], xc[2]-c[0])*180/PI;
			da= (xc[1] - xc[0])*(xc[1] - xc[0]) + (yc[1] - yc[0])*(yc[1] - yc[0]);
			db= (xc[1] - xc[2])*(xc[1] - xc[2]) + (yc[1] - yc[2])*(yc[1] - yc[2]);
			// The turning direction is read from the sub-arc with the shorter chord (start to
			// middle or middle to end). It is wrapped to -180..180, and its sign gives the
			// direction.
			if (da < db) { da= aa - ab; }
			else         { da= ae - aa; }
			if      (da > 180)  { da -= 360; }
			else if (da < -180) { da += 360; }
			// Middle and end angles are unwrapped to run monotonically from the start, then the
			// sweep is negated for drawArc. Example: centre (0,0), start (10,0), middle (0,10),
			// end (-10,0). ab=0, aa=90, ae=180; the chords are equal, so da=90>0 and ang=-180.
			if (da > 0) {
				if (aa < ab) { aa += 360; }
				if (ae < aa) { ae += 360; }
			} else {
			    if (aa > ab) { aa -= 360; }
				if (ae > aa) { ae -= 360; }
			}
		 	ang= -(int)Math.round(ae-ab);
		}

		////// 円弧の角度計算（中心点＋２点）
		public int calcArc2P() {
			// Any two coincident points leave the arc undefined. The error resets nc, so all three
			// points must be clicked again.
			if ((xc[1] == xc[0] && yc[1] == yc[0])
			||  (xc[2] == xc[0] && yc[2] == yc[0])
			||  (xc[1] == xc[2] && yc[1] == yc[2])) {
				errMes(0);
				nc= 0;
				return 1;
			}
			double aa, ae;
			aa= atan2(yc[1]-yc[0], xc[1]-xc[0])*180/PI;
			ae= atan2(yc[2]-yc[0], xc[2]-xc[0])*180/PI;
			// The sweep from start to end is negated for drawArc and wrapped to the shorter way
			// round. Example: aa=170, ae=-170 gives ang=340, wrapped to -20.
			ang= -(int)Math.round(ae-aa);
			if (ang > 180) { ang -= 360; }
			else if (ang < -180) { ang += 360; }
		 	return 0;
		}

		////// 中心点を求める（３点から）
		public int calcCir(int[] c) {
			// Equal distance from the centre to point 0 and to point i gives a linear equation
			// a*x+b*y=c; two such equations are solved by Cramer's rule. Example: (0,0), (2,0),
			// (0,2) give delta=16 and xt=yt=16, so the centre is (1,1).
			double x0= xc[0], y0= yc[0], x1= xc[1], y1= yc[1], x2= xc[2], y2= yc[2];
			//
			double a1= 2*(x0 - x1), b1= 2*(y0 - y1), c1= x0*x0 - x1*x1 + y0*y0 - y1*y1;
			double a2= 2*(x0 - x2), b2= 2*(y0 - y2), c2= x0*x0 - x2*x2 + y0*y0 - y2*y2;
			double delta= a1*b2 - a2*b1, xt= 0, yt= 0;
			// delta is 0 for collinear or repeated points, which have no circumscribed circle.
			if (delta == 0) {
				errMes(0);
				nc= 0;
				return 1;
			}
			xt= c1*b2 - c2*b1;
			yt= a1*c2 - a2*c1;
			c[0]= (int)Math.round(xt / delta);
			c[1]= (int)Math.round(yt / delta);
			return 0;
		}

		////// コーナーR計算
		public int calcCornerR() {
			// The radius is a fifth of the shorter side of the clicked rectangle; 100 x 40 gives
			// 8.
			int d= Math.min(Math.abs(xc[1] - xc[0]), Math.abs(yc[1] - yc[0]));
			return d / 5;
		}

		////// 点(x0, y0) と線分 (x1, y1)-(x2, y2) の距離
		public double calcDist(int x0, int y0, int x1, int y1, int x2, int y2) {
			double d0= 0, d= sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1));
			d0= sqrt((x0-x1)*(x0-x1)+(y0-y1)*(y0-y1));  //(x1,y1)までの距離
			// A point on the start returns 0 at once; a zero-length segment reduces to the
			// point-to-point distance.
			if (d0 == 0) { return 0;
			} else if (d == 0) { return d0; }
			// dp is the projection onto the segment's direction. Within 0..d the perpendicular
			// distance is used; otherwise it is the distance to the nearer end.
			double dp= (x0-x1)*((x2-x1)/d)+(y0-y1)*((y2-y1)/d);
			if (dp >= 0 && dp <= d) {
				d= sqrt(d0 * d0 - dp *dp);  //ＰＨの距離
			} else if (dp < 0) {
				d= d0;
			} else {
				d= sqrt((x0-x2)*(x0-x2)+(y0-y2)*(y0-y2));
			}
			return d;
		}
		
		////// 回転楕円、長方形
		public void calcEllipse() {
			// Angle of the first axis point about the centre; ang is its negation in degrees,
			// matching setAffine's rotation.
			double aa= atan2(yc[1]-yc[0], xc[1]-xc[0]);
			double ca= cos(aa);
			double sa= sin(aa);
			ang= -(int)Math.round(aa*180/PI);
			double xt, yt;
			// Rotates points 1 and 2 by -aa about the centre, into a frame where the first axis
			// lies along +x.
			for (int i=1; i<=2; i++) {
				xt= xc[0] +    (xc[i]-xc[0])*ca + (yc[i]-yc[0])*sa;
				yt= yc[0] - (xc[i]-xc[0])*sa + (yc[i]-yc[0])*ca;
				xc[i]= (int)Math.round(xt);
				 yc[i]= (int)Math.round(yt);
			}
			// Combines the axis length from point 1 with point 2's perpendicular offset, so |x-x0|
			// and |y-y0| become the two semi-axes, or the sides for rectangles.
			yc[1]= yc[2];
		}
		/**
		 * Uses the same rotation; here the first click is a corner rather than a centre.
		 */
		public void calcRect() {
			calcEllipse();
		}

		////// 角度の計算（文字列）
		public int calcStrAng() {  //dd[][7]
			// A direction point on the start point gives horizontal text.
			if (xc[0] == xc[1] && yc[0] == yc[1]) {
				return 0;
			}
		    return -(int)Math.round(atan2(yc[1]-yc[0], xc[1]-xc[0])*180.0/PI);
		}
		
		//////  点の取得  ////// many cmds
		public void clickP(int x, int y) {
		 	int[] c= new int[3];
		 	// With no shape chosen, a click only serves the armed delete-by-pick mode.
		 	if (cmd < 0) {
		 		if (modeDel >= 2) { delElem2(); } //指定削除
		 		return;
		 	}
			// Only three points fit in xc/yc. Further clicks are ignored until storeD, or the
			// refusal of three wrong points, resets nc.
			if (nc < 3) {
				if (chkGI.isSelected()) {
					// Snaps to the nearest grid multiple; with grid 10, 37 becomes 40 and 34
					// becomes 30.
					x= (int)(Math.round((double)x/grid))*grid;
					y= (int)(Math.round((double)y/grid))*grid;
				}
				xc[nc]= x;
				yc[nc]= y;
				nc++;
			}

			//switch and store -->> dd
			switch (cmd) {
				// storeD chains lines: the end point becomes the start of the next line, giving a
				// polyline until another control resets nc.
				case 0:   //直線
					if (nc == 2) storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);
					break;
				case 1:   //円
					if (nc == 2) storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);
					break;
				// Arc and sector both store the centre, the start point and the sweep; an invalid
				// triple resets nc inside calcArc2P.
				case 2:   //円弧(中心点＋２点)
				case 14:   //扇形
					if (nc == 3 && calcArc2P() == 0) storeD(cmd, xc[0], yc[0], xc[1], yc[1], ang);
					break;
				case 3:   //楕円（中心点＋１点）
					if (nc == 2) storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);
					break;
				case 4:   //長方形
					if (nc == 2) storeD(cmd, xc[0], yc[0], xc[1], yc[1], 0);
					break;
				case 5:   //文字列
				case 11:  //文字列（垂直）
				case 17:  //文字列（任意角度）
					// Commands 5 and 11 need only the start point; 17 waits for a second click
					// that gives the direction.
					if (!(cmd < 17 && nc == 1) && !(nc == 2)) {
					}
					else {
						repaint();
						String moji1= JOptionPane.showInputDialog("表示する文字列：", moji);
						// Cancel, empty text or a full array drops the collected point without
						// storing.
						if (moji1 == null || moji1.length() <= 0 || n >= NMAX) { nc= 0; break; }
						str[n]= moji1;
						fontN = cbFn.getSelectedIndex();
						fontS = cbFs.getSelectedIndex();
						if      (cmd ==  5) { ang= 0; }
						else if (cmd == 11) { ang= 90; }
						else                { ang= calcStrAng(); }
						// For text, the x2,y2 slots carry the font-name and style indices chosen
						// now.
						storeD(cmd, xc[0], yc[0], fontN, fontS, ang);
						moji= moji1;
					}
					break;
				case 6:   //水平線
					if (nc == 2) storeD(cmd, xc[0], yc[0], xc[1], yc[0], 0);
					break;
				case 7:   //円（３点から）
					// A circle through three points is stored as its centre plus one point on it,
					// the same row layout as command 1.
					if (nc == 3 && calcCir(c) == 0) storeD(cmd, c[0], c[1], xc[0], yc[0], 0);
					break;
				case 8:   //円弧（３点から）
					if (nc == 3 && calcCir(c) == 0) {
						calcArc3P(c);
						storeD(cmd, c[0], c[1], xc[0], yc[0], ang);
					}
					break;
				case 9:  //回転楕円
					if (nc == 3) {
						calcEllipse();
						storeD(cmd, xc[0], yc[0], xc[1], yc[1], ang);
					}
					break;
				case 10:  //回転長方形
					if (nc == 3) {
						calcRect();
						storeD(cmd, xc[0], yc[0], xc[1], yc[1], ang);
					}
					break;
				case 12:  //垂直線
					if (nc == 2) storeD(cmd, xc[0], yc[0], xc[0], yc[1], 0);
					break;
				case 16:  //コーナーR付き
					if (nc == 2) {
						int r= calcCornerR();
						// The radius goes in the angle slot; storeCP and paintCAD read dd[i][7] as
						// the radius for command 16.
						storeD(cmd, xc[0], yc[0], xc[1], yc[1], r);
					}
					break;
				default:
					break;
			}
			repaint();
		} //End of clickP

		//////////  要素(type各)の直前削除  //////////
		public void delElem1() {
			modeDel= 1;
			modeMov= 0;
			if (n > 0) {
				// Removes trailing rows. Already-deleted rows are dropped without changing na, and
				// the loop stops after removing the last live row.
				for (int i=n-1; i>=0; i--) {
					if (dd[i][0] >= 0) {
						n--;
						na--;
						break;
					} else {
						n--;
					}
				}
			} else {
				errMes(5);
				modeDel= 0;
			}
			flagCan= 1;
			repaint();
		}
		
		//////////  要素(type各)の指定削除  //////////
		public void delElem2() {
			int jj= selectE();
			if (jj >= 0) {
				// Marks the row rather than removing it, so later indices stay valid. Subtracting
				// 1000 makes the type negative, and every loop treats it as absent.
				dd[jj][0]-= 1000;
				modeDel= jj + 2;  //0/1:なし/直前,  jj/-1+2:0～/なし
				na--;
				flagCan= 1;
			} else {
				errMes(5);
				modeDel= 0;
			}
			repaint();
		}
		
		/////// 直前削除・移動の取消し
		public void delElemC() {
			if (flagCan == 0)   { errMes(6); return; }
			// Undoing the last deletion re-exposes the row, which is still present in the array.
			if (modeDel == 1) { n++;  if (dd[n-1][0] >= 0) na++;  modeDel= 0; }
			else if (modeDel > 1) { dd[modeDel-2][0]+= 1000; na++; }  //指定削除
			else if (modeMov > 1) {          //移動
				// Move undo subtracts the accumulated drag from the same points moveElem shifted:
				// one point for text, two otherwise.
				int jj= dd[modeMov-2][0] % 100 % 6;
				int ni= 2;  //移動する座標点数
				if (jj == 5) { ni= 1; }
				for (int i=0; i<ni; i++) {
					dd[modeMov-2][2*i+3]-= moveX;
					dd[modeMov-2][2*i+4]-= moveY;
				}
				storeCP(modeMov-2);
			} else {
				errMes(6);
				modeDel= 0;
			}
			flagCan= 0;
			repaint();
		}

		///////// 終了・画像出力
		public void endP(int mode, File f1) {
			// Uses the w,h left by the last paintCAD. rectS 0 draws shapes only, without grid,
			// markers or readout.
			offi= pC.createImage(w, h);
			offg= offi.getGraphics();
			paintCAD(offg, 0);
			nElem= na;
			if (na > 0) {
				if (chkF.isSelected()) {
					((Graphics2D)offg).setStroke(new BasicStroke(2.0f));
					offg.setColor(Color.GREEN);
					offg.drawRect(1, 1, w-2, h-2);
				}
				// In application mode the image is written as JPEG, through a chooser when f is
				// null.
				if (appletMode == 0) { imageOUT(offi, f1); }
				// Mode 0 hands the drawing to the image panel and closes the dialog; mode 1, from
				// saving as .jpg, only writes the file.
				if (mode == 0) { img= offi; }
			}
			if (mode == 0) { dispose(); }
		}
		
		////////////  error message ///////////
		public void errMes(int no) {
			String mess= "";
			if (no == 0) mess= "3点が不正";
			if (no == 5) mess= "削除対象要素なし";
			if (no == 6) mess= "取消し対象要素なし";
			if (no == 7) mess= "移動対象要素なし";
			if (no == 9) mess= "要素数 = 0";
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, mess, "message", JOptionPane.PLAIN_MESSAGE);
		}
		
		///////// JPEG画像ファイルの保存
		public void imageOUT(Image img, File f) {
			if (img == null) return;
			int ret= JFileChooser.APPROVE_OPTION;
			if (f == null) {
				JFileChooser chooser= new JFileChooser(curDir);
				chooser.addChoosableFileFilter(new MyFilter(2));  //JPEGファイル
				ret= chooser.showSaveDialog(this);
				f= chooser.getSelectedFile();
			}
		 	if (ret == JFileChooser.APPROVE_OPTION && f != null) {
		   		curDir= f.getParent();    //ディレクトリの保存
				try {
		  			// The offscreen image is cast to BufferedImage for ImageIO; write errors are
		  			// only printed.
		  			ImageIO.write((BufferedImage)img, "JPEG", f);
			  	} catch (IOException e) {
					e.printStackTrace();
			  	}
			}
		}

		///////// Load: iCad file "*.dat"
		public void loadData() {
			JFileChooser chooser= new JFileChooser(curDir);
			chooser.addChoosableFileFilter(new MyFilter(0));  //ＣＡＤファイル
		 	int ret= chooser.showOpenDialog(this);
			File f= chooser.getSelectedFile();
		 	if (ret == JFileChooser.APPROVE_OPTION && f != null) {
		   		curDir= f.getParent();  //保存
				// The format is the one saveData writes: a count line, then for each shape a line
				// of eight integers, each followed by a comma, and a line for its text.
				try (FileReader fr= new FileReader(f);  BufferedReader br= new BufferedReader(fr)) {
					String buf;
					int ix= 0, ix2= 0;
					// Every loaded row is live, since saveData writes only live shapes, so n and
					// na start equal. Older rows beyond the count stay in the arrays but are
					// ignored.
					na= n= Integer.parseInt(br.readLine());
					flagCan= 0;  //読込み前の削除・移動は取消し不可
					for (int i=0; i<n; i++) {
						ix= 0;
						buf= br.readLine();
						for (int j=0; j<8; j++) {
							// indexOf requires a comma after every value, including the eighth.
							ix2= buf.indexOf(",", ix);
							dd[i][j]= Integer.parseInt(buf.substring(ix, ix2));
							ix= ix2+1;
						}
						buf= br.readLine();
						str[i]= buf;
						// Characteristic points are not saved; they are rebuilt from each row.
						storeCP(i);
					}
				} catch (IOException e) {
					e.printStackTrace();
			  	}
			}
		}

		///////// Move
		public void moveElem(int mode, MouseEvent me) {
			// modeMov 0 means moving is off, 1 means armed by the move button, and 2 or more is
			// the dragged shape's row index plus 2.
			if (modeMov == 0) return;
			int x= me.getX(), y= me.getY();
			if (mode == 0) {  //pressed
				xpos= x;
				ypos= y;
				moveX= moveY= 0;
				// The nearest live shape is picked with no distance limit; if there is none, the
				// error turns move mode off.
				int jj= selectE();
				if (jj >= 0) { modeMov= jj + 2; }  //0/1:なし/直前,  jj/-1+2:0～/なし
				else { errMes(7); modeMov= 0; }
			}
			else if(mode == 1) {  //hold
				if (modeMov < 2) { return; }
				int jj= dd[modeMov-2][0] % 100 % 6;
				int ni= 2;
				if (jj == 5) { ni= 1; }
				for(int i=0; i<ni; i++) {
					// Each drag event shifts the points by the movement since the previous event;
					// text has only one anchor point.
					dd[modeMov-2][2*i+3]+= x - xpos;  //x1, y1
					dd[modeMov-2][2*i+4]+= y - ypos;
				}
				storeCP(modeMov-2);
				moveX+= x - xpos;
				moveY+= y - ypos;
				flagCan= 1;
			}
			// Release, mode 2, only updates the pointer position.
			xpos= x;
			ypos= y;
			repaint();
		}

		///////// main
		public void paintCAD(Graphics g, int rectS) {
			//パラメータ初期設定
			Graphics2D g2= (Graphics2D) g;
			// The transform and font are saved so rotated shapes can restore the transform and the
			// readout can use the original font.
			AffineTransform atr= g2.getTransform();
			Font font0 = g2.getFont();
			w= pC.getWidth();
			h= pC.getHeight();
			if (rectS == 1) {
				if (chkGD.isSelected()) {   //グリッド線描画(Light Gray)
					g.setColor(new Color(0xdddddd));
					// Draws w vertical and h horizontal lines, grid pixels apart; lines beyond the
					// panel are clipped.
					for (int i=0; i<w; i++) {
						g.drawLine(grid*i, 2, grid*i, h-2);
					}
					for (int i=0; i<h; i++) {
						g.drawLine(2, grid*i, w-2, grid*i);
					}
				}
			}
			for (int i=0; i<n; i++) {
				//パラメータ取り出し
				int type= dd[i][0];
				if (type < 0) continue;
				// type2 is the family (0 line, 1 circle, 2 arc, 3 ellipse, 4 rectangle, 5 text);
				// type3 is the style (0 outline, 1 filled, 2 pattern).
				int type2= type % 100 % 6;
				int type3= type / 100;
				g2.setColor(col[dd[i][1]]);
				if (type2 == 5) {
					// Text rows hold a size index; other rows hold a width index. size is
					// overwritten here and reused below to space pattern text.
					size= Integer.parseInt((String)cbS.getItemAt(dd[i][2]));
					g2.setFont(new Font((String)itemFn[dd[i][5]], itemFsi[dd[i][6]], size));
				} else {
					lineW= Integer.parseInt((String)cbB.getItemAt(dd[i][2]));
					g2.setStroke(new BasicStroke(lineW));
				}
			    switch (type2) {
			  		case 0:  //直線
			  			if (type3 < 2) {  //0/1=No/Yes
			  				g.drawLine(dd[i][3], dd[i][4], dd[i][5], dd[i][6]);
			  			} else {  //ﾊﾟﾀｰﾝ
			  				// Pattern lines draw shift copies offset perpendicular to the line by
			  				// multiples of its length divided by shift; for a left-to-right
			  				// horizontal line they step upward. j=0 is the line itself.
			  				double theta= -atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3]);
			  				double theta_c= cos(theta);
			  				double theta_s= sin(theta);
			  				int r= (int)sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5])+(dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
			  				for (int j=0; j<shift; j++) {
			  					int r_t= r * j / shift;
				  				g.drawLine((int)Math.round( dd[i][3] - r_t * theta_s),
				  						   (int)Math.round( dd[i][4] - r_t * theta_c),
				  						   (int)Math.round( dd[i][5] - r_t * theta_s),
				  						   (int)Math.round( dd[i][6] - r_t * theta_c)); 
			  				}
			  			}
			  			break;
			      	case 1:  //円
			  			// The radius is the distance from the centre to the stored second point;
			  			// the pattern style draws shift concentric circles.
			  			int r= (int)sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5])+(dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
			  			if (type3 == 0) {  //線
			  				g.drawOval(dd[i][3]-r, dd[i][4]-r, 2*r, 2*r);
			  			}
			  			else if (type3 == 1) {  //塗りつぶし
			  				g.fillOval(dd[i][3]-r, dd[i][4]-r, 2*r, 2*r);
			  			}
			  			else {  //ﾊﾟﾀｰﾝ
			  				for (int j=1; j<=shift; j++) {
			  					int r1= r * j / shift;
			  					g.drawOval(dd[i][3]-r1, dd[i][4]-r1, 2*r1, 2*r1);
			  				}
			  			}
			  			break;
			      	case 2:  //円弧
			  			r= (int)sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5])+(dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
			  			// The start angle runs from the centre to the start point. It is negated
			  			// because drawArc counts counterclockwise while screen y grows downward;
			  			// ang is the sweep.
			  			int sa= -(int)Math.round(atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3])*180/PI);
			  			ang= dd[i][7];
			  			if (type3 == 0) {  //線
							 g.drawArc(dd[i][3]-r, dd[i][4]-r, 2*r, 2*r, sa, ang);
						}
			  			else if (type3 == 1) {  //塗りつぶし
							 g.fillArc(dd[i][3]-r, dd[i][4]-r, 2*r, 2*r, sa, ang);
						}
			  			else {  //ﾊﾟﾀｰﾝ
			  				for (int j=1; j<=shift; j++) {
			  					int r1= r * j / shift;
			  					g.drawArc(dd[i][3]-r1, dd[i][4]-r1, 2*r1, 2*r1, sa, ang);
			  				}
			  			}
			  			// Sectors (command 14) add radii at both ends of the arc; minus sin
			  			// converts back to screen y.
			  			if (type % 100 == 14) {  //扇形の半径線
			 				double aa= sa * PI / 180;
			 				int ix= (int)Math.round(dd[i][3] + r * cos(aa));
			  				int iy= (int)Math.round(dd[i][4] - r * sin(aa));
			  				g.drawLine(dd[i][3], dd[i][4], ix, iy);
			  				//
			 				aa= (sa + ang) * PI / 180;
			 				ix= (int)Math.round(dd[i][3] + r * cos(aa));
			  				iy= (int)Math.round(dd[i][4] - r * sin(aa));
			  				g.drawLine(dd[i][3], dd[i][4], ix, iy);
			  			}
			  			break;
			      	case 3:  //楕円
			      		// Semi-axes come from the offsets stored by calcEllipse. Drawing happens
			      		// around the origin after translating and rotating to the centre.
			      		int a= abs(dd[i][3]-dd[i][5]);
			      		int b= abs(dd[i][4]-dd[i][6]);
			      		int xt= -a, yt= -b;
			      		setAffine(g2, dd[i][3], dd[i][4], dd[i][7]);
			      		if      (type3 == 0) { g.drawOval(xt, yt, 2*a, 2*b); }   //線
			      		else if (type3 == 1) { g.fillOval(xt, yt, 2*a, 2*b); }   //塗りつぶし
			      		else  {  //ﾊﾟﾀｰﾝ
			      			for (int j=1; j<=shift; j++) {
			      				int a1= a * j / shift;
			      				int b1= b * j / shift;
			      				g.drawOval(-a1, -b1, 2*a1, 2*b1);
			      			}
			      		}
			  			g2.setTransform(atr);
			  			break;
			      	case 4:  //矩形
			      		a= abs(dd[i][3]-dd[i][5]);
			      		b= abs(dd[i][4]-dd[i][6]);
			      		int ix, iy;
			  			// For commands 4 and 10 the centre is the midpoint between the stored
			  			// corner and the opposite corner rotated back by the stored angle; the
			  			// rectangle is drawn centred and rotated there.
			  			if (type % 100 <= 10) {  //長方形（回転あり）
			  				int dx= -a/2;
			  				int dy= -b/2;
							double aa= dd[i][7] * PI / 180;
							double ca= cos(aa);
							double sn= sin(aa);
							double xt2= dd[i][3] +    (dd[i][5]-dd[i][3])*ca + (dd[i][6]-dd[i][4])*sn;
							double yt2= dd[i][4] - (dd[i][5]-dd[i][3])*sn + (dd[i][6]-dd[i][4])*ca;
							ix= (int)Math.round((dd[i][3]+xt2)/2);
							iy= (int)Math.round((dd[i][4]+yt2)/2);
			      			setAffine(g2, ix, iy, dd[i][7]);
				      		if      (type3 == 0) { g.drawRect(dx, dy, a, b); }   //線
				      		else if (type3 == 1) { g.fillRect(dx, dy, a, b); }   //塗りつぶし
				      		else  {  //ﾊﾟﾀｰﾝ
				      			for (int j=1; j<=shift; j++) {
				      				int a1= a * j / shift;
				      				int b1= b * j / shift;
				      				g.drawRect(-a1/2, -b1/2, a1, b1);
				      			}
				      		}
			  				g2.setTransform(atr);
			  			}
			  			else {  //コーナーR
			  				// Command 16 is axis-parallel: its top-left is the smaller of each
			  				// coordinate pair, and dd[i][7] is the corner radius, drawn with arc
			  				// diameter 2r.
			  				int x3= dd[i][3];  if (dd[i][3] > dd[i][5]) x3= dd[i][5];
			  				int y3= dd[i][4];  if (dd[i][4] > dd[i][6]) y3= dd[i][6];
			  				ix= (dd[i][3]+dd[i][5])/2;
			  				iy= (dd[i][4]+dd[i][6])/2;
			  				r=  dd[i][7];
			      			if      (type3 == 0) { g.drawRoundRect(x3, y3, a, b, 2*r, 2*r); }  //軸平行
				      		else if (type3 == 1) { g.fillRoundRect(x3, y3, a, b, 2*r, 2*r); }
				      		else  {  //ﾊﾟﾀｰﾝ
				      			for (int j=1; j<=shift; j++) {
				      				int a1= a * j / shift;
				      				int b1= b * j / shift;
				      				int r1= r * j / shift;
				      				g.drawRoundRect(ix-a1/2, iy-b1/2, a1, b1, 2*r1, 2*r1);
				      			}
				      		}
			  			}
			  			break;
			      	case 5:  //文字列
			      		// Text is drawn at its baseline after rotating about the start point.
			      		// Pattern text stacks shift copies upward, size pixels apart.
			      		setAffine(g2, dd[i][3], dd[i][4], dd[i][7]);
			      		if (type3 < 2) { g.drawString(str[i], 0, 0); }
			      		else {
			      			for (int j=0; j<shift; j++) {
			      				ix= size * j;
			      				g.drawString(str[i], 0, -ix);  // d_y
			      			}
			      		}
			   			g2.setTransform(atr);
			  			break;
			    }
			}
	    	// Export stops here, so the saved image holds only shapes.
	    	if (rectS == 0) { return; }
			g2.setStroke(new BasicStroke(1.0f));
			// 特性点表示（Gray)
			if (modeCP == 1) { paintCP(g); }
			// 点表示（中心点・方向点など：Black)
			for (int i=0; i<nc; i++) {
				g.setColor(Color.BLACK);
				g.drawLine(xc[i]-1, yc[i], xc[i]+1, yc[i]);
				g.drawLine(xc[i], yc[i]-1, xc[i], yc[i]+1);
			}
			// 座標表示
			g.setFont(font0);
			g.setColor(Color.GRAY);
	   		g.drawString("("+" "+xpos+", "+ypos+" )", 5, h-5);
	   		labN.setText("要素数: "+na);
	   		labN.setToolTipText("array usage: "+n);
		}

		//////////  特性点  //////////
		public void paintCP(Graphics g) {
			for (int i=0; i<n; i++) {
				if (dd[i][0] < 0) { continue; }
				g.setColor(Color.GRAY);
				// Each live row draws ddcp[i][0] crosses from its stored point pairs.
				for (int j=0; j<ddcp[i][0]; j++) {
					int ix= ddcp[i][2*j+1], iy= ddcp[i][2*j+2];
					g.drawLine(ix-1, iy, ix+1, iy);
					g.drawLine(ix, iy-1, ix, iy+1);
				}
			}
		}

		//////////  promptの設定  //////////
		public void prompt(int mode) {
			// Every button is reset to the default colour before the active one is highlighted.
			for (int i=0; i<btn.length; i++) btn[i].setBackground(colBtn);
			btnM.setBackground(colBtn);
			btnD2.setBackground(colBtn);
			String mes= " ";
			if (mode == 0 && cmd >= 0 && cmd < btn.length) {
				btn[cmd].setBackground(colMod);
				switch (cmd) {
					case 0:
						mes= "始点と終点を指示（右ｸﾘｯｸで定義済み特性点選択、他の定義でも有効）";
						break;
					case 1:
						mes= "中心と円周上の１点を指示";
						break;
					case 2:
						mes= "中心と円弧の始点・終点を指示";
						break;
					case 3:
						mes= "中心と領域矩形の頂点を指示";
						break;
					case 4:
						mes= "対角線上の２点を指示";
						break;
					case 5:
						mes= "始点を指示";
						break;
					case 6:
						mes= "始点と終点を指示";
						break;
					case 7:
						mes= "３点を指示";
						break;
					case 8:
						mes= "３点（始点・中間点・終点）を指示";
						break;
					case 9:
						mes= "中心と長径、短径の２点を指示";
						break;
					case 10:
						mes= "３頂点を順に指示";
						break;
					case 11:
						mes= "始点を指示";
						break;
					case 12:
						mes= "始点と終点を指示";
						break;
					case 14:
						mes= "中心と円弧の始点・終点を指示";
						break;
					case 16:
						mes= "対角線上の２点を指示";
						break;
					case 17:
						mes= "始点と方向点を指示";
						break;
					default:
						break;
				}
				// The message combines the family label from column cmd%6 with the button's own
				// label.
				mes= labK[cmd % 6].getText()+"　"+btn[cmd].getText()+"　:　"+mes;
 			} else if (mode == 1) {
	 			cmd= -1;
	 			modeDel= 0;
				// Arming move or delete clears cmd, so clicks stop collecting shape points.
				modeMov= 1; //0/1:なし/あり
				btnM.setBackground(colMod);
				mes= btnM.getText()+"　：　移動する図形（の線上）を指示";
	 		} else if (mode == 2) {
	 			//直前削除: 指示なし
	 		} else if (mode == 3) {
	 			cmd= -1;
	 			modeDel= 2; //0/1:なし/直前,  2-:なし/その他
				modeMov= 0; //0/1:なし/あり
				flagCan= 0; //2 は要素0の指定削除と同じ値なので取消し不可
				btnD2.setBackground(colMod);
				mes= btnD2.getText()+"　：　削除する図形（の線上）を指示";
	 		}
			labPrompt.setText(mes);
		}
		
		//////////  データをファイルに
		public void saveData() {
			if (na == 0) { errMes(9); return; }
			JFileChooser chooser= new JFileChooser(curDir);
			chooser.addChoosableFileFilter(new MyFilter(1));  //ＣＡＤ＋ＪＰＥＧファイル
	 		int ret= chooser.showSaveDialog(this);
			File f= chooser.getSelectedFile();
		 	if (ret == JFileChooser.APPROVE_OPTION && f != null) {
				// A .jpg name saves the rendered image and keeps the dialog open; any other name
				// gets the text format that loadData reads.
				if (f.getName().endsWith(".jpg")) {  //JPEG画像出力
					endP(1, f);
		 		} else {
			   		curDir= f.getParent();  //保存
					try {
						FileWriter fw= new FileWriter(f);
						PrintWriter pw= new PrintWriter(fw);
						// The header is na and only live rows are written, so deleted rows vanish
						// and indices are compacted on reload. str[i] is written for every row,
						// and println prints "null" when it is unset.
						pw.println(""+na);
						for (int i=0; i<n; i++) {
							if (dd[i][0] >= 0) {
								String buf= "";
								for (int j=0; j<8; j++) {
									buf+= dd[i][j] + ",";
								}
								pw.println(buf);
								pw.println(str[i]);
							}
						}
						pw.close();
					} catch (IOException e) {
						e.printStackTrace();
				  	}
				}
			}
		}

		//////////  要素(type各)の選択  //////////
	 	public int selectE() {
	 		int jj= -1;  //-1:なし、0.. 存在するインデックス番号
	 		// Holds the smallest outline distance so far. The nearest live shape wins with no
	 		// distance limit, and -1 is returned only when no live shape exists.
	 		double dd1= Double.MAX_VALUE;
	 		double tol= 0.1;  //角度刻み（度）、線上の点チェックに使用
		 	for (int i=0; i<n; i++) {
		 		if (dd[i][0] < 0) { continue; }
		 		int type= dd[i][0] % 100 % 6;
		 		double dist= Double.MAX_VALUE;
 				switch (type) {
			  		case 0:  //直線
		 				// Lines use their characteristic points, so the distance is to the segment
		 				// itself.
		 				dist= calcDist(xpos, ypos, ddcp[i][1], ddcp[i][2], ddcp[i][3], ddcp[i][4]);
			 			break;
			  		case 1:  //円
			  		case 2:  //円弧
				  		double d1= sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5]) + (dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
				  		if (type == 1) {
				  			dist= abs(sqrt((dd[i][3]-xpos)*(dd[i][3]-xpos)+(dd[i][4]-ypos)*(dd[i][4]-ypos))-d1);
				  		} else {
				  			double sa= atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3]);
				  			double dth= -dd[i][7] * PI / 180;
				  			// Arcs are sampled every 0.1 degree along the sweep, so a 90 degree
				  			// arc takes 901 steps; dth is negated back to screen orientation.
				  			int ni= (int)abs(dd[i][7] / tol) + 1;
				  			for (int j=0; j<=ni; j++) {
				  				double aa= sa + dth * j / ni;
				  				double xt= dd[i][3] + d1 * cos(aa);
				  				double yt= dd[i][4] + d1 * sin(aa);
				  				double dt= sqrt((xt-xpos)*(xt-xpos)+(yt-ypos)*(yt-ypos));
				  				if (dt < dist) { dist= dt; }
				  			}
				  		}
				  		break;
			  		case 3:  //楕円
			  			double aa= -dd[i][7] * PI / 180;
			  			double ca= cos(aa), sa= sin(aa);
			  			double aa2= abs(dd[i][3]-dd[i][5]);
			  			double bb2= abs(dd[i][4]-dd[i][6]);
			  			// The ellipse outline is sampled at 3601 points, rotated by the stored
			  			// angle.
			  			int ni= (int)(360/tol);
			  			for (int j=0; j<=ni; j++) {
			  				double t= 2*PI*j/ni;
			  				double x1= aa2 * cos(t);
			  				double y1= bb2 * sin(t);
			  				double xt= dd[i][3] + x1 * ca + y1 * sa;
			  				double yt= dd[i][4] + x1 * sa - y1 * ca;
			  				d1= sqrt((xt-xpos)*(xt-xpos)+(yt-ypos)*(yt-ypos));
			  				if (d1 < dist) { dist= d1; }
			  			}
			  			break;
			  		case 4:  //長方形
			  		case 5:  //文字列
				  		for (int j=0; j<4; j++) {
				  			// Rectangles and text test the four edges of the box from storeCP; the
				  			// last edge runs from the fourth point back to the first.
				  			int j2= 2*j+3;  if (j == 3) j2= 1;
				  			d1= calcDist(xpos, ypos, ddcp[i][2*j+1], ddcp[i][2*j+2], ddcp[i][j2], ddcp[i][j2+1]);
				  			if (d1 < dist) { dist= d1; }
				  		}
	 					break;
		 			default:
		 			break;
		 		}
		 		if (dist < dd1) {
		 			dd1= dist;
		 			jj= i;
		 		}
		 	}
	 		return jj;
		}
	 	
	 	///////////////// 最も近い特性点の選択 //////////////////
		public int selectP(int x, int y) {
	 		int j= -1;
	 		double dd1= Double.MAX_VALUE;
		 	for (int i=0; i<n; i++) {
		 		if (dd[i][0] < 0) { continue; }
		 		// Only line rows are candidates unless characteristic points are shown; then every
		 		// live row is.
		 		if (!(modeCP == 1 || dd[i][0] % 100 % 6 == 0)) continue;
		 		for (int k=0; k<ddcp[i][0]; k++) {
		 			double dist= (ddcp[i][2*k+1]-x)*(ddcp[i][2*k+1]-x) + (ddcp[i][2*k+2]-y)*(ddcp[i][2*k+2]-y);
		 			if (dist < dd1) {
		 				// The result goes into xpos,ypos, which clickP then uses; distances are
		 				// compared squared.
		 				xpos= ddcp[i][2*k+1];
		 				ypos= ddcp[i][2*k+2];
		 				dd1= dist;
		 				j= i;
		 			}
		 		}
		 	}
			return j;
		}
		
		//////////  特性点の登録  //////////
		public void storeCP(int i) {
			int jj= dd[i][0] % 100 % 6;
			// The first point is always the row's x1,y1 (start, centre or corner). Circles and
			// ellipses register only this one.
			ddcp[i][0]= 1;  //登録点数
			ddcp[i][1]= dd[i][3];  //start
			ddcp[i][2]= dd[i][4];
			switch (jj) {
				case 0:   //直線
					ddcp[i][3]= dd[i][5];  //end
					ddcp[i][4]= dd[i][6];
					ddcp[i][0]++;
					break;
				case 2: { //円弧
					ddcp[i][3]= dd[i][5];  //end
					ddcp[i][4]= dd[i][6];
					int r= (int)sqrt((dd[i][3]-dd[i][5])*(dd[i][3]-dd[i][5])+(dd[i][4]-dd[i][6])*(dd[i][4]-dd[i][6]));
			  		// The arc's end point is at the negated screen start angle plus the sweep,
			  		// converted back with minus sin for screen y.
			  		int ae= -(int)Math.round(atan2(dd[i][6]-dd[i][4], dd[i][5]-dd[i][3])*180/PI) + dd[i][7];
			  		double aa= ae * PI / 180;
			  		ddcp[i][5]= (int)Math.round(dd[i][3] + r * cos(aa));
			   		ddcp[i][6]= (int)Math.round(dd[i][4] - r * sin(aa));
			  		ddcp[i][0]+= 2;
					break;
				}
				case 4:   //長方形
				case 5:   //文字列
					int a, b;
					if (jj == 4) { a= dd[i][5] - dd[i][3];  b= dd[i][6] - dd[i][4]; } 
					else {
						size= Integer.parseInt((String)cbS.getItemAt(dd[i][2]));
						FontMetrics fm= getFontMetrics(new Font((String)itemFn[dd[i][5]], itemFsi[dd[i][6]], size));
						a= fm.stringWidth(str[i]);  //len
						// The text box spans its advance width and extends upward from the
						// baseline by ascent plus descent.
						b= -fm.getAscent() - fm.getDescent();
					}
					// The remaining three corners are offsets from the first, rotated by the
					// stored angle in the same sense as setAffine.
					int[][] p= {{a, 0}, {a, b}, {0, b}};
					double aa= dd[i][7] * PI / 180;
					// Command 16 keeps its radius in dd[i][7], so its box is not rotated.
					if (dd[i][0] % 100 == 16) { aa= 0; }  //コーナーR付き
					double ca= cos(aa);
					double sa= sin(aa);
					for (int k=0; k<3; k++) {
						ddcp[i][2*k+3]= (int)Math.round(dd[i][3] + p[k][0]*ca + p[k][1]*sa);
						ddcp[i][2*k+4]= (int)Math.round(dd[i][4] - p[k][0]*sa + p[k][1]*ca);
					}
					ddcp[i][0]+= 3;
					break;
				default:
					break;
			}
		}
		
		//////////  データの保存  //////////
		public void storeD(int type, int x1, int y1, int x2, int y2, int ang) {
			colIx= cbC.getSelectedIndex();
			widIx= cbB.getSelectedIndex();
			charS= cbS.getSelectedIndex();
			// When the array is full nothing is stored, but nc is still reset.
			if (n < NMAX) {
				dd[n][0]= type;
				if (chkP.isSelected()) dd[n][0]= type+100;  //塗りつぶし
				// The pattern box overrides the fill box when both are ticked.
				if (chkS.isSelected()) dd[n][0]= type+200;
				dd[n][1]= colIx;  //色インデックス
				if (type % 100 % 6 == 5) dd[n][2]= charS;
				else                     dd[n][2]= widIx;
				dd[n][3]= x1;
				dd[n][4]= y1;
				dd[n][5]= x2;
				dd[n][6]= y2;
				dd[n][7]= ang;
				//
				storeCP(n);
				//
				n++;
				na++;
			}
			nc= 0;
			// Only lines (command 0) chain; other shapes start again with no collected points.
			if (type == 0) {
				xc[0]= xc[1];
	   			yc[0]= yc[1];
 				nc= 1;
			}
		}
		
		////////// Affine
		public void setAffine(Graphics2D g, int xx0, int yy0, int angx) {
			double ra= angx * PI / 180;
			double ca= cos(ra);
			double sa= sin(ra);
			// Translates to (xx0,yy0) and rotates so a positive angx turns the x axis
			// counterclockwise on screen; 90 maps +x to straight up.
			g.transform(new AffineTransform(ca, -sa, sa, ca, xx0, yy0));
		}
		
	} //End of MyDialogCAD

	// MyFilter <~ FileFilter
	class MyFilter extends FileFilter {
 		int kind= 0;
		public MyFilter(int kind) { this.kind= kind; }
 		public boolean accept(File file) {
 			String filename= file.getName();
 			// Directories are always accepted so the chooser can navigate. kind 0 shows .dat, kind
 			// 1 shows .dat and .jpg, and any other kind shows .jpg.
 			if (kind == 0)       { return filename.endsWith(".dat") || file.isDirectory(); }
			else if (kind == 1)  { return filename.endsWith(".dat") || filename.endsWith(".jpg") || file.isDirectory(); }
 			else                 { return filename.endsWith(".jpg") || file.isDirectory(); }
 		}
 		public String getDescription() {
 			if (kind == 0)       { return "*.dat"; }
 			else if (kind == 1)  { return "*.dat または *.jpg"; }
 			else                 { return "*.jpg"; }
 		}
 	}
}
