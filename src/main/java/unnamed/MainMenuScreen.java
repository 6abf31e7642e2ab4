/*
 * Drives a 240x320 menu screen as a state machine: paint draws whichever of the states 0–9 is held
 * in the static state field, and keyChanged reads the same field to react to key codes and move
 * between states through setState. Images come in groups that loadAssets(step) loads lazily and
 * unloadAssets(step) drops again, so each state's drawing depends on its group being loaded before
 * the state is entered. The story state reveals chapter text one character every two frames, using
 * lines that loadStory prepares; the help and about states page through a TextPager built on
 * entry. Music goes through the shared static SoundManager together with the Rules.musicOn and
 * Rules.musicVolume settings.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.huluwa;

/**
 * Each paint call draws one frame and each keyChanged call handles one key, both switching on the
 * shared static state.
 */
public class MainMenuScreen extends BaseScreen implements Drawable {
	/** 管理对应的屏幕管理器 */
	public ScreenManager screenManager;
	/* 当前界面状态 */
	public static int state ;
	/* 菜单项状态 */
	private static int selectedMenu;
	/**
	 * drawStory draws index 0 at the left for chapters 0 and 1, index 1 at the left for chapter 2,
	 * and index 2 at the right for every chapter except 2.
	 */
	public static String[] softKeyLabels = { "继续", "开始", "跳过" };
	/* 计时帧 */
	private static int frame;
    /**
     * Set to 4 when music is chosen in state 1 and when a reset is handled in state 3; this class
     * only writes it.
     */
    public static int pendingState;
    /**
     * Static, so every instance and every state share one music player and its volume field.
     */
    public static SoundManager sound=new SoundManager();
    /*闪屏对象*/
    public SplashScreen splash;
    /**
     * Only releaseBackground touches this pair, clearing both together.
     */
    private Image cacheImageA;
    private Image cacheImageB;
    private Image lastLogo;
    public static long startTime=System.currentTimeMillis();
    /* 渐变背景 */
	private int fadeAlpha;
	/* 菜单面板坐标X */
	private int panelX = 200;
	/* 面板到达目标的步长 */
	private int speed = 10;
	/* 菜单标题的坐标 */
	private int offsetY = 100;
	/**
	 * Title drop step: while offsetY runs down from 100, the step shrinks by 3 per frame to a
	 * floor of 3, giving offsetY 80, 63, 49, 38, 30, 25, then 22, 19 and so on down to 0.
	 */
	private int stepSize = 20;
	private int pad = 0;
	public Graphics canvasGraphics=null;
	/**
	 * When true, state 3 waits for the fade to finish, then restarts the menu music, drops the
	 * splash and clears the flag; it also blocks the automatic music start at the top of state 3.
	 */
	public static boolean resetRequested = false;
	/* 小箭头运动图片切换逻辑 */
	private int arrowFrame;
	/* 设置界面高亮框的坐标 */
	private final int[][] buttonPositions = {{40, 110}, {40, 185}, {120, 185}};
	private final int[][] slotPositions = {{60, 80}, {149, 80}, {60, 115}, {149, 115}};
	/**
	 * Filled by loadAssets(1): index 0 is a strip whose left half is drawn twice beside the
	 * selected record, index 1 is the highlight frame, index 2 is the heading drawn at 120,80.
	 */
	private Image[] menuIcons;
	/**
	 * Highlighted save slot, 0 to 2, wrapping at both ends.
	 */
	private int selectedRecord;
	/**
	 * Cycles 0, 1, 2 once per frame so the two copies of menuIcons[0] move in and out.
	 */
	private int iconOffset;
	/**
	 * At 0 the settings highlight spans the whole box and the volume arrows are drawn; any other
	 * value highlights the half-width box buttonPositions[1 + subIndex].
	 */
	private int subMode;
	private int subIndex;
	/**
	 * Volume shown in settings, clamped to 0–4 and copied into sound.volume on every key in that
	 * state.
	 */
	private int volumeLevel;
	/**
	 * Cycles 0, 1, 2 while subMode is 0 to shift the volume arrows sideways.
	 */
	private int animPhase;
	
	/**
	 * Each slot line in state 4 is one of these names, a colon and Rules.saveSlots[i][0].
	 */
	private String[] recordNames = { "记录一", "记录二", "记录三" };
	private String timeLabel = "时间";
	private String emptyLabel = "空";
	/**
	 * Horizontal offset of the tiled background; drawScrollingBg moves it by one pixel per frame.
	 */
	private int scrollX;
	/*包边图片的引用*/
	private static Image[] rimImages;
	/**
	 * Help text, split on its newlines and paged by a TextPager when state 6 is entered.
	 */
	public static String controlsText="【游戏操作】\n1键：左上跳\n3键：右上跳\n2键：跳跃 \n4键：左移动 \n6键：右移动\n5键：攻击\n2-2键：二段跳跃\n2-5键：跳跃攻击\n7键：八卦掌\n9键：大风车\n0键：必杀技\n5-5-5-5键：四连攻击\n【自动补给系统】\n游戏中在【物品】菜单下选择药品，可设置自动吃药！\n【必杀技能】\n使用技能需要一个怒气点，怒气点可通过打怪获得！\n左软键：菜单\n右软键：查看当前任务.";
	/**
	 * About text, paged the same way for state 7.
	 */
	private String aboutText="【关于信息】\n 开发商:\n蓝海软件公司\n运营商：\n蓝海软件公司\n客服电话：\n000-00000000\n客服邮箱：\nsupport@studio.example\n【制作团队】\n\n\n"
		+"-项目经理-\n张三\n-程序-\n李四\n-美术-\n王五/赵六/孙七/周八\n-策划-\n吴九\n测试\n郑十\n\n\n蓝海软件出品\n感谢您的支持";
	/* 控制界面的边框 */
	private Image opFrame;
	/** 菜单背景图片 */
	private Image menuBg;
	/** 菜单标题 */
	private Image menuTitle;
	/** 菜单标题阴影 */
	private Image menuTitleShadow;
	/** 滚动背景图 */
	private Image mainBg;
	/** 箭头提示图片 */
	private Image nextArrow;
	
	/** 文本字体 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 文本框 */
	public TextPager textBox;
	/** 当前页 */
	private int pageIndex = 1;
	/* 菜单控制区的图片 */
	private Image[] settingsImages;
	/**
	 * Current story chapter, used as an index into both chapterTexts and chapterImages, so it must
	 * stay within 0–2 while drawing.
	 */
	private int chapter = 0;
	/**
	 * Number of wrapped lines produced by loadStory for the current chapter.
	 */
	private int lineCount = 0;
	/**
	 * Line currently being revealed; lines before it are drawn in full.
	 */
	private int lineIndex = 0;
	/**
	 * Characters of lines[lineIndex] shown so far.
	 */
	private int charCount = 0;
	/**
	 * Rows per story page; a page shows lines page*5 to page*5+4.
	 */
	private final int linesPerPage = 5;
	/**
	 * Story page holding lineIndex, recomputed as lineIndex / linesPerPage.
	 */
	private int page = 0;
	/**
	 * Number of story pages, the ceiling of lineCount / linesPerPage.
	 */
	private int pageCount = 0;
	/**
	 * Wrapped text of the current chapter; null until loadStory runs, so drawStory must not run
	 * before it.
	 */
	private String[] lines = null;
	private Image[] chapterImages;
	/**
	 * Counts drawStory calls; charCount grows on even counts only, halving the reveal speed.
	 */
	private int frameCounter = 0;
	public boolean ready = false;
	/**
	 * One entry per chapter, wrapped by loadStory with a width argument of 220.
	 */
	public String[] chapterTexts = {
			"水立方海洋世界水乐园,世界上唯一一座拥有全方位水上设施的梦幻乐园,然而在水乐园平静的背后，却正涌动着黑暗的力量。",
			"因为水乐园的建设，饱受海洋污染的海底生物，唤醒了一万年前曾经征服世界造成生灵涂炭的火爆王，企图再一次征服地球、毁灭人类。",
			"这时的老夫子还不知道，接下来人类命运的走向，都系他自己，以及他的伙伴大番薯、老秦身上，而老夫子也将肩负起保卫地球的重责大任…。" };
	
	/**
	 * Keeps the manager in screenManager as well as passing it to the base class, so LoadingScreen
	 * can be built with it later.
	 */
	public MainMenuScreen(String id, ScreenManager manager) {
		super(id, manager);
		this.screenManager = manager;
	}

	/*初始化闪屏*/
	public void initSplash(){
		// State 0 makes paint and keyChanged hand over to splash, so this must run before the
		// first paint or case 0 dereferences a null splash.
		state=0;
		splash = new SplashScreen(240, 320, 65536, 131072);
	}
	
	/**
	 * 释放已经转化的背景资源
	 */
	private void releaseBackground() {
		// Both cached images are dropped together; releaseBackground runs when leaving state 1.
		if (cacheImageA != null) {
			cacheImageA = null;
			cacheImageB = null;
		}
	}
	

	/**
	 * Clears the full 240x320 area to black first; several branches advance frame counters, so
	 * each call counts as one animation frame.
	 */
	public void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		switch (state) {
		case 0:
			splash.updateFrame(g);
			break;
		case 1:
			// Keeps the most recent Graphics for other code to reach.
			canvasGraphics = g;
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			ImageUtil.drawOutlinedString("是否开启音乐?", g, 120, 150, Graphics.HCENTER|Graphics.TOP,0x0f4196, 0xFFFFFF);
			// opFrame must already be loaded by loadAssets(0), which setSelection calls, or this
			// line fails.
			ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 3, 4, 240, 320);
			break;

		case 2:
			drawStory(g);
			break;
		case 3:
			// Music starts here only when it is enabled, nothing is playing and no reset is
			// pending; setState skips state 3 so this is the place that starts it.
			if (Rules.musicOn && sound.isSilent() && !resetRequested) {
				sound.playMusic(2, -1);
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			
			// Fade-in: alpha grows by 20 per frame and the argument is clamped to 255, so frames
			// show 20, 40 … 240, then 255 at a stored 260; the early break keeps the menu hidden
			// until the stored value passes 255.
			if (fadeAlpha < 255) {
				g.drawImage(ImageUtil.applyAlpha(menuBg,
						(fadeAlpha += 20) > 255 ? 255 : fadeAlpha), 0, 0, 0x14);
				break;
			}
			if (resetRequested) {
				pendingState = 4;
				if(Rules.musicOn){
					sound.stopMusic();
					sound.playMusic(2, -1);
					sound.setVolume(Rules.musicVolume);
				}
				splash=null;
				resetRequested = false;
			}
			g.drawImage(menuBg, 0, 0, 0x14);
			panelX = (panelX -= speed) < 0 ? 0 : panelX;
			speed = ++speed > 20 ? 20 : speed;
			panelX = 0;
			if (panelX == 0) {
				// offsetY only gates the title: nothing below is drawn until the countdown reaches
				// 0, after the eleven or so frames traced at stepSize.
				offsetY = (offsetY -= stepSize) < 0 ? 0 : offsetY;
				stepSize = (stepSize -= 3) < 3 ? 3 : stepSize;
				if (offsetY == 0) {
					// menuTitle is a vertical strip of seven rows, one per menu item; row
					// selectedMenu starts at selectedMenu * height / 7 and is anchored HCENTER|TOP
					// at 120,290.
					g.drawRegion(menuTitle, 0, 0
							+ selectedMenu * menuTitle.getHeight() / 7,
							menuTitle.getWidth(), (menuTitle.getHeight() / 7),
							0, 120, 290, 0x11);
					// The left half of the shadow image is drawn twice, plain and mirrored, with
					// frame moving them in opposite directions by 0 to 2 pixels.
					g.drawRegion(menuTitleShadow, 0, 0,
							menuTitleShadow.getWidth() >> 1, menuTitleShadow
									.getHeight(),
							Sprite.TRANS_NONE, 180 - frame, 295, 0);
					g.drawRegion(menuTitleShadow, 0, 0,
							menuTitleShadow.getWidth() >> 1, menuTitleShadow
									.getHeight(),
							Sprite.TRANS_MIRROR, 120
									- (menuTitleShadow.getWidth() / 2) - 60
									+ frame, 295, 0);
					// frame cycles 0, 1, 2.
					frame = ++frame > 2 ? 0 : frame;
					ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 3, 0, 240, 320);
				}
			}
			break;
           /*记录选择界面*/
		case 4:
			// Record selection: three slots stacked 48 pixels apart from y 106.
			drawScrollingBg(g);
			ImageUtil.fillColorRect(g, 0, 0, 240, 320, 0x50000000);
			drawFramedBox(g, 27, 67, 185, 210,0xFFFF9900);
			for (int i = 0; i < 3; ++i) {
				// Unselected slots get an orange box with blue text; the selected one gets a dark
				// red box, the highlight frame, the two moving icons and cyan text.
				if (i != this.selectedRecord) {
					g.setColor(0xff6600);
					g.fillRect(41, 106 + i * 48, 158, 43);
					g.setColor(0x0e4194);
					g.drawString(
							String.valueOf(recordNames[i]) + "："
									+ Rules.saveSlots[i][0], 49,
							109 + i * 48, 0);
					g.drawString(String.valueOf(timeLabel) + "："
							+ Rules.formatPlayTime(i), 49, 128 + i * 48, 0);
				} else {
					g.setColor(0x660000);
					g.fillRect(42, 107 + i * 48, 159, 44);
					g.setColor(0x660000);
					g.fillRect(41, 106 + i * 48, 158, 43);
					ImageUtil.drawHighlightFrame(g, menuIcons[1],
							40,105 + this.selectedRecord * 48, 160, 45);
					g.drawRegion(menuIcons[0], 0, 0,
							menuIcons[0].getWidth() >> 1,
							menuIcons[0].getHeight(), Sprite.TRANS_MIRROR,
							192 - this.iconOffset, 122 + this.selectedRecord
									* 48, 20);
					g.drawRegion(menuIcons[0], 0, 0,
							menuIcons[0].getWidth() >> 1,
							menuIcons[0].getHeight(),
							Sprite.TRANS_NONE,
							40 + this.iconOffset,
							122 + this.selectedRecord * 48, 20);
					g.setColor(0x00fdfd);
					g.drawString(
							String.valueOf(recordNames[i]) + "："
									+ Rules.saveSlots[i][0], 49,
							109 + i * 48, 0);
					g.drawString(String.valueOf(timeLabel) + "："
							+ Rules.formatPlayTime(i), 49, 128 + i * 48, 0);
				}
			}
			// iconOffset cycles 0, 1, 2 once per frame.
			this.iconOffset = ++this.iconOffset > 2 ? 0 : this.iconOffset;
			ImageUtil.drawOutlinedString("按0键删除记录", g, 120, 250, Graphics.HCENTER|Graphics.TOP,0x0f4196, 0xFFFFFF);
			g.drawImage(menuIcons[2], 120, 80, 0x11);
			ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 0, 2, 240, 320);
			break;
		/*设置界面*/	
	   case 5: {
			// Shifts the whole settings block down 30 pixels from the coordinates in
			// buttonPositions.
			final int boxShiftY = 30;
			drawScrollingBg(g);
			drawFramedBox(g, 27, 67, 185,210,0xFFFF9900);
			g.setColor(0x0886d0);
			g.fillRect(41, 111+boxShiftY, 158, 63);
			g.setColor(0xff6600);
			// The orange fill is inset by one pixel so the highlight frame drawn next sits around
			// it.
			if (this.subMode == 0) {
				g.fillRect(this.buttonPositions[this.subMode][0] + 1,
						this.buttonPositions[this.subMode][1] + 1+boxShiftY, 158, 63);
				ImageUtil.drawHighlightFrame(g, this.settingsImages[0],
						  this.buttonPositions[this.subMode][0],
	                     this.buttonPositions[this.subMode][1]+boxShiftY, 160, 65);
			} else {
				g.fillRect(this.buttonPositions[1 + this.subIndex][0] + 1,
						this.buttonPositions[1 + this.subIndex][1] + 1+boxShiftY, 78, 63);
				ImageUtil.drawHighlightFrame(g,
						this.settingsImages[0], this.buttonPositions[1  + this.subIndex][0], this.buttonPositions[1 + this.subIndex][1]+boxShiftY, 80, 65);
			}
			// Five-pixel bars of width 14 starting at x 70; volumeLevel of them are filled.
			drawVolumeBars(g, 70, 150+boxShiftY, 14, 5, 5, this.volumeLevel);
			// At level 0 only the right-hand copy at x 175 is drawn, at level 4 only the mirrored
			// left-hand copy at x 60, and at 1–3 both, matching which way keyChanged can still
			// move the level.
			if (this.subMode == 0) {
				switch (this.volumeLevel) {
				case 0: {
					g.drawRegion(this.settingsImages[8],
							this.settingsImages[8].getWidth() >> 1, 0,
							this.settingsImages[8].getWidth() >> 1,
							this.settingsImages[8].getHeight(),
							Sprite.TRANS_NONE, 175 + this.animPhase, 137+boxShiftY,
							20);
					break;
				}
				case 1:
				case 2:
				case 3: {
					g.drawRegion(this.settingsImages[8],
							this.settingsImages[8].getWidth() >> 1, 0,
							this.settingsImages[8].getWidth() >> 1,
							this.settingsImages[8].getHeight(),
							Sprite.TRANS_MIRROR, 60 - this.animPhase, 137+boxShiftY,
							20);
					g.drawRegion(this.settingsImages[8],
							this.settingsImages[8].getWidth() >> 1, 0,
							this.settingsImages[8].getWidth() >> 1,
							this.settingsImages[8].getHeight(),
							Sprite.TRANS_NONE, 175 + this.animPhase, 137+boxShiftY,
							20);
					break;
				}
				case 4: {
					g.drawRegion(this.settingsImages[8],
							this.settingsImages[8].getWidth() >> 1, 0,
							this.settingsImages[8].getWidth() >> 1,
							this.settingsImages[8].getHeight(),
							Sprite.TRANS_MIRROR, 60 - this.animPhase, 137+boxShiftY,
							20);
					break;
				}
				default:
					break;
				}
				this.animPhase = ++this.animPhase > 2 ? 0 : this.animPhase;
			}
			g.drawImage(this.settingsImages[2], 50, 105+boxShiftY, 20);
			g.drawImage(this.settingsImages[3], 170, 102+boxShiftY, 20);
			g.drawImage(this.settingsImages[1], 120, 80, 0x11);
			ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 0, 2, 240, 320);
			break;
	   }
		   /*帮助*/
		case 6:
			drawScrollingBg(g);
			ImageUtil.fillColorRect(g, 0, 0, 240, 320, 0x20000000);
			drawFramedBox(g, 27, 67, 185,210,0xFFFF9900);
			drawLines(g, 120, 90, textBox.getPage(pageIndex),0,Graphics.HCENTER|Graphics.TOP);
			// Before the last page the arrow is drawn as is; on the last page it is rotated 180
			// degrees, using the lower half of nextArrow in both cases.
			if (pageIndex < textBox.getPageCount()) {
				g.drawRegion(nextArrow, 0, nextArrow.getHeight() >> 1,
						nextArrow.getWidth(), nextArrow.getHeight() >> 1,
						Sprite.TRANS_NONE, 185, 255 + arrowFrame, 0);
			} else {
				g.drawRegion(nextArrow, 0, nextArrow.getHeight() >> 1,
						nextArrow.getWidth(), nextArrow.getHeight() >> 1,
						Sprite.TRANS_ROT180, 185, 255 + arrowFrame, 0);
			}
			arrowFrame = ++arrowFrame > 2 ? 0 : arrowFrame;
			ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 0, 2, 240, 320);
			break;
		   /*关于*/
		case 7:
			drawScrollingBg(g);
			// Same text layout as help, but without the page arrow.
			ImageUtil.fillColorRect(g, 0, 0, 240, 320, 0x20000000);
			drawFramedBox(g, 27, 67, 185,210,0xFFFF9900);
			drawLines(g, 120, 90, textBox.getPage(pageIndex),0,Graphics.HCENTER|Graphics.TOP);
			ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 0, 2, 240, 320);
			break;
		   /*提示退出*/
		case 8:
			// Exit confirmation; setState has already stopped the music for this state.
			ImageUtil.fillColorRect(g, 0, 0, 240, 320, 0x50000000);
			ImageUtil.drawOutlinedString("确定退出游戏？", g, 120, 160, Graphics.HCENTER|Graphics.TOP,0x0f4196, 0xFFFFFF);
			ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 3, 4, 240, 320);
			break;
		case 9:
		    try {
				// The closing logo is loaded on the first paint of state 9 and kept afterwards.
				if(lastLogo==null){
					lastLogo=Image.createImage("/logo/last.png");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			ImageUtil.fillColorRect(g, 0, 0, 240, 320, 0x50000000);
			g.drawImage(lastLogo, 120-lastLogo.getWidth()/2, 160-lastLogo.getHeight()/2, 0);
			ImageUtil.drawEdgeStrips(g, opFrame, 4, opFrame.getHeight() / 4, 3, 4, 240, 320);
		}
	}

	/**
	 * 控制选择界面的多重矩形
	 */
	private void drawVolumeBars(Graphics g, int x, int y, int barWidth, int barHeight, int heightStep,
			int level) {
		// Draws four bars, i from 1 to 4, each at x + i*(barWidth+3) and taller by heightStep per
		// step; with x 70, barWidth 14 and heightStep 5, bar 1 starts at x 87 and bar 4 at x 138,
		// 25 pixels tall with its top 20 above y.
		int h;
		int i=1;
		for (; i < 5; ++i) {
			g.setColor(0x00FCFF);
			g.drawRect(x + i * (barWidth + 3) + 1, y - i * heightStep + 1, barWidth - 2, barHeight
					+ i * heightStep - 2);
			g.setColor(0xFFFF00);
			g.drawRect(x + i * (barWidth + 3), y - i * heightStep, barWidth, barHeight + i * heightStep);

			// Bars 1 to level get a cyan fill inset inside both outlines, so level 0 fills none
			// and level 4 fills all four.
			for (h = 1; h <= level; h++) {
				g.setColor(0x00FCFF);
				g.fillRect(x + h * (barWidth + 3) + 1 + 1, y - h * heightStep + 1
						+ 1, barWidth - 2 - 1, barHeight + h * heightStep - 2 - 1);

			}
		}

	}
	
	/**
	 * 加载包边点
	 */
	private static boolean loadRimImages() {
		// Loads the three rim images only when the array is null; unloadAssets releases them at
		// the end of each call, so the next drawFramedBox loads them again.
		if (rimImages == null) {
			rimImages = new Image[3];
			for (int i = 0; i < rimImages.length; i++) {
				rimImages[i] = ImageUtil.loadImage("/GameUI/rim_1_" + i + ".png");
			}
		}
		return rimImages != null;
	}
	
	/**
	 * 释放包边图片资源
	 */
	private static void releaseRimImages(){
		// Clears each entry and then the array, so loadRimImages sees null and reloads.
		if (rimImages != null) {
			for (int i = 0; i < rimImages.length; i++) {
				rimImages[i] = null;
			}
			rimImages = null;
		}
	}
	
	/**
	 * 绘制包边的组件
	 * @param g  绘图对象
	 * @param x  包边框X
	 * @param y  包边框Y
	 * @param w  包边框宽度
	 * @param h  包边框高度
	 * @param col 填充颜色
	 */

	public static void drawFramedBox(Graphics g, int x, int y, int w, int h,int col) {
		// Fills the box with col, then frames it by tiling rimImages[0] along the edges and
		// placing corners from images 1 and 2.
		g.setColor(col);
		g.fillRect(x, y, w, h);
		// Clipping to the box keeps edge tiles that overhang the width or height from spilling
		// outside it.
		g.setClip(x, y, w, h);//裁剪所需区域
         if(loadRimImages()){
			// Tile count uses integer division, so with 20-pixel tiles a 185-wide box gets 9 tiles
			// covering 180 pixels; top tiles are drawn as is and bottom ones with transform 3,
			// TRANS_ROT180.
			for (int i = 0; i < w / rimImages[0].getWidth(); i++) {
				g.drawImage(rimImages[0],x+i*rimImages[0].getWidth(), y, 20);
				g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(), rimImages[0].getHeight(), 3, x+i*rimImages[0].getWidth(), y+h-rimImages[0].getHeight(), 20);
			}
			
			// Left edge tiles use transform 6, TRANS_ROT270, and right edge tiles transform 5,
			// TRANS_ROT90, placed flush with the right side.
			for (int i = 0; i < h / rimImages[0].getHeight(); i++) {
				g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(), rimImages[0].getHeight(), 6, x, y+i*rimImages[0].getWidth(), 20);
				g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(), rimImages[0].getHeight(), 5, x+w-rimImages[0].getHeight(), y+i*rimImages[0].getWidth(), 20);
			}
			
			// Image 1 marks the top-left corner and, rotated 180 degrees, the bottom-right corner.
			g.drawImage(rimImages[1], x, y, 20);
			g.drawRegion(rimImages[1], 0, 0, rimImages[1].getWidth(), rimImages[1].getHeight(), 3, x+w-rimImages[1].getWidth(), y+h-rimImages[1].getHeight(), 20);
			
			// Image 2 marks the top-right corner and, rotated 180 degrees, the bottom-left corner.
			g.drawImage(rimImages[2], x+w-rimImages[2].getWidth(), y, 20);
			g.drawRegion(rimImages[2], 0, 0, rimImages[2].getWidth(), rimImages[2].getHeight(), 3, x, y+h-rimImages[2].getHeight(), 20);
         }
         // Restores the full-screen clip so later drawing in the same frame is not confined to the
         // box.
         g.setClip(0, 0, 240, 320);
		}
         
	
	/**
	 * 背景滚动（也就是多重背景图）
	 */
	private void drawScrollingBg(Graphics g) {
		// Fills white, then tiles ten copies of mainBg side by side starting one width left of
		// scrollX, so the gap opened by scrolling is covered.
		g.setColor(0xFFFFFF);// 限定区背景白色填充
		g.fillRect(0, 0, 240, 320);
		for (int i = 0; i < 10; i++) {
			g.drawImage(mainBg,-mainBg.getWidth() + (i * mainBg.getWidth()) + scrollX,0,0);
		}
		// The post-increment compares the old value and then adds one; once the old value exceeds
		// the image width, scrollX jumps back to minus that width.
		scrollX = scrollX++ > mainBg.getWidth() ? -mainBg.getWidth() : scrollX;
	}

	/**
	 * Keys are compared as raw integer codes; each state accepts its own set and ignores the rest.
	 */
	public void keyChanged(int key, boolean repeated) {
		switch (state) {
		case 0:
			splash.handleKey(key);
			break;
		case 1:
			// Code 0x10000 enables music at Rules.musicVolume and 0x20000 disables it and zeroes
			// the volume; any key, either of these or another, then loads group 0 and goes to
			// state 3.
			if(key==0x10000){
				Rules.musicOn =true;
				pendingState = 4;
				if(Rules.musicOn){
					sound.stopMusic();
					sound.playMusic(2,-1);
					sound.setVolume(Rules.musicVolume);
				}
			}else if(key==0x20000){
				Rules.musicOn=false;
				Rules.musicVolume=0;
				sound.volume=0;
			}
			releaseBackground();
			loadAssets(0);
			setState(3);
			break;
		case 2:
			// Code 0x20000 skips the story on chapters 0 and 1: it resets game state, unloads the
			// menu and story images and shows a LoadingScreen for huluwa.gameView.
			if(key==0x20000&&chapter!=2){
				Rules.resetGameState();
	    		sound.stopMusic();
		    	unloadAssets(0);
				unloadAssets(5);
				LoadingScreen loadingScreen;
				loadingScreen = new LoadingScreen("loading", screenManager);
				loadingScreen.setNextScreen(huluwa.gameView);
		    	loadingScreen.show();
				chapter = 0;
			}
			// The advance codes move to the next chapter; after chapter 2 they launch the game the
			// same way, and chapter goes back to 0 for a later new game.
			if (key == 0x10000 || key == 0x100000 || key == 0x200) {
				chapter++;
				if(chapter<3){
		            loadStory();
				}else{
					Rules.resetGameState();
		    		sound.stopMusic();
			    	unloadAssets(0);
					unloadAssets(5);
					LoadingScreen loadingScreen;
					loadingScreen = new LoadingScreen("loading", screenManager);
					loadingScreen.setNextScreen(huluwa.gameView);
			    	loadingScreen.show();
					chapter=0;
				}
			}
			break;
		case 3:
			// Confirm codes act on selectedMenu, 0 to 6, the same index that picks the row of
			// menuTitle.
			if (key == 0x10000 || key == 0x100000 || key == 0x200) {
				switch (selectedMenu) {
				// New game: chapter images must be loaded before drawStory runs, and loadStory
				// wraps chapterTexts[chapter].
				case 0:
					/*预加载分章故事*/
					loadAssets(5);
					loadStory();//播放故事
					setState(2);
					break;
				case 1:
					loadAssets(1);
					setState(4);
					break;
				case 2:
					// Opens a platform request and exits; if the connection is refused the screen
					// still exits.
					try {
						// 嵌入跳转
						huluwa.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
						huluwa.instance.notifyDestroyed();
					} catch (ConnectionNotFoundException e) {
						huluwa.instance.notifyDestroyed();
						e.printStackTrace();
					}
					break;
				case 3:
					loadAssets(4);
					// Copies the player's volume so the bars open at the current level.
					volumeLevel=sound.volume;
					setState(5);
					break;
				case 4:
					loadAssets(2);
					// TextPager pages are numbered from 1.
					pageIndex = 1;
					textBox = new TextPager(controlsText,150,250,10,font);
					setState(6);
					break;
				case 5:
					loadAssets(3);
					pageIndex = 1;
					textBox = new TextPager(aboutText,150,250,10,font);
					setState(7);
					break;
				case 6:
					setState(8);
					break;
				}
			} else if (key == 4 || key == 0x100) {
				// Up and down codes wrap selectedMenu around 0 to 6.
				selectedMenu = --selectedMenu < 0 ? 6 : selectedMenu;
			} else if (key == 8 || key == 0x400) {
				selectedMenu = ++selectedMenu > 6 ? 0 : selectedMenu;
			}

			break;
		case 4:
			// Any key in record selection stops the music when it is enabled.
			if (Rules.musicOn) {
				sound.stopMusic();
			}
			if (key == 1) {
				this.selectedRecord = --this.selectedRecord < 0 ? 2
						: this.selectedRecord;
			} else if (key == 2) {
				this.selectedRecord = ++this.selectedRecord > 2 ? 0
						: this.selectedRecord;
			} else if ((key == 0x100000 || key == 0x200) && Rules.loadGame(this.selectedRecord)) {
				unloadAssets(1);
				unloadAssets(0);
			}
			// Code 16 clears the highlighted slot.
			if (key == 16) {
				Rules.clearSaveSlot(this.selectedRecord);
			}
			// Back to the menu, starting from the first slot next time.
			if(key==0x20000){
				unloadAssets(1);
				selectedRecord = 0;
				setState(3);
			}
			break;
		case 5:
			// Left and right clamp volumeLevel to 0–4; every key handled here restarts the music
			// at the new level, or turns music off at 0.
			if (this.subMode == 0) {
				if (key == 4 || key == 0x100) {
					this.volumeLevel = --this.volumeLevel < 0 ? 0 : this.volumeLevel;
				} else if (key == 8 || key == 0x400) {
					this.volumeLevel = ++this.volumeLevel > 4 ? 4
							: this.volumeLevel;
				}
				sound.volume=this.volumeLevel;
				sound.stopMusic();
				if(sound.volume>0){
					Rules.musicOn=true;
					sound.playMusic(2, -1);
				}else{
					Rules.musicOn=false;
					sound.stopMusic();
				}
			}
			// Confirm codes return to the menu with subMode reset to 0.
			if (key == 0x10000 || key == 0x100000) {
				this.subMode = 0;
				unloadAssets(1);
				setState(3);
			}
			if (key==0x20000) {
				unloadAssets(1);
				setState(3);
			}
			break;
			
		case 6:
			// Page changes are clamped to 1 through textBox.getPageCount().
			if (key == 1 || key == 0x40) {
				pageIndex =	--pageIndex < 1 ? 1 : pageIndex;
			} else if (key == 2 || key == 0x1000) {
				pageIndex =++pageIndex > textBox.getPageCount() ? textBox.getPageCount() : pageIndex;
			}
			if (key == 0x20000) {
				unloadAssets(1);
				setState(3);
			}
			break;
		case 7:
			if (key == 0x20000) {
				unloadAssets(1);
				setState(3);
			}
			if (key == 1 || key == 0x40) {
				pageIndex =	--pageIndex < 1 ? 1 : pageIndex;
			} else if (key == 2 || key == 0x1000) {
				pageIndex =++pageIndex > textBox.getPageCount() ? textBox.getPageCount() : pageIndex;
			}
			break;	
		case 8:
			// Confirm goes on to the closing logo in state 9.
			if (key == 0x10000) {
				unloadAssets(1);
				setState(9);
			}
			// setState(3) does not start music, so it is restarted here after state 8 stopped it.
			if (key ==0x20000) {
				unloadAssets(1);
				setState(3);
				if(Rules.musicOn){
					sound.playMusic(2, -1);
				}
			}
			break;
        case 9:
        	// In state 9, code 0x10000 opens the platform request before exiting and code 0x20000
        	// exits directly.
        	if (key == 0x10000) {
    			// 嵌入跳转
        		try {
					huluwa.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
					huluwa.instance.notifyDestroyed();
				} catch (ConnectionNotFoundException e) {
					huluwa.instance.notifyDestroyed();
					e.printStackTrace();
				}
    		}
        	if(key==0x20000){
        		huluwa.instance.notifyDestroyed();
        	}
        	break;
		}
	}

	/**
	 * Null input draws nothing; each line is drawn white one pixel down and right, then black on
	 * top, with rows spaced by the font height plus space.
	 */
	private void drawLines(Graphics g, int x, int y, String[] lines,int space,int anchor) {
		if (lines == null)
			return;
		for (int i = 0; i < lines.length; i++) {
			g.setColor(0xffffff);
			g.drawString(lines[i], x + 1, y+1+ i * (font.getHeight()+space), anchor);
			g.setColor(0x000000);
			g.drawString(lines[i], x, y + i * (font.getHeight()+space), anchor);
		}

	}

	/**
	 * 预加载资源
	 */
	public void loadAssets(int step) {
		// Each group loads only the fields still null, so repeated calls cost nothing; 0 is the
		// main menu, 1 records, 2 help, 3 about, 4 settings, 5 story images, and 100 calls show().
		switch (step) {
		case 0:
			if (opFrame == null) {
				opFrame = ImageUtil.loadImage("/GameUI/gameOp.png");
			}
			if (menuTitle == null) {
				menuTitle = ImageUtil.loadImage("/GameUI/main_menu_str.png");
			}
			if (menuTitleShadow == null) {
				menuTitleShadow = ImageUtil
						.loadImage("/GameUI/main_menu_str_ant.png");
			}
			if (menuBg == null) {
				menuBg = ImageUtil.loadImage("/GameUI/main_menu_bg.png");
			}
			break;
		case 1:
			if (mainBg == null) {
				mainBg = ImageUtil.loadImage("/GameUI/mainBg.png");
			}
			if (this.menuIcons == null) {
				this.menuIcons = new Image[3];
				this.menuIcons[0] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
				this.menuIcons[1] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
				// With a length of 3 this loop loads only index 2.
				for (int i = 2; i < this.menuIcons.length; ++i) {
					this.menuIcons[i] = ImageUtil.loadImage("/GameUI/G_M_S_L_" + i
							+ ".png");
				}
			}
			break;
		case 2:
			if (mainBg == null) {
				mainBg = ImageUtil.loadImage("/GameUI/mainBg.png");
			}
			if (nextArrow == null) {
				nextArrow = ImageUtil.loadImage("/GameUI/opNext.png");
			}
			break;
		case 3:
			if (mainBg == null) {
				mainBg = ImageUtil.loadImage("/GameUI/mainBg.png");
			}
			if (nextArrow == null) {
				nextArrow = ImageUtil.loadImage("/GameUI/opNext.png");
			}
			break;
		case 4:
			if (mainBg == null) {
				mainBg = ImageUtil.loadImage("/GameUI/mainBg.png");
			}
			if (this.settingsImages == null) {
				this.settingsImages = new Image[9];
				this.settingsImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
				for (int i = 1; i < this.settingsImages.length; ++i) {
					this.settingsImages[i] = ImageUtil.loadImage("/GameUI/G_M_S_S_"
							+ i + ".png");
				}
			}
			break;
		case 5:
			// Step 5 reloads on every call; chapter 1 shows CG3.png and chapter 2 shows CG2.png.
			this.chapterImages = new Image[3];
			this.chapterImages[0] = ImageUtil.loadImage("/GameUI/CG1.png");
			this.chapterImages[1] = ImageUtil.loadImage("/GameUI/CG3.png");
			this.chapterImages[2] = ImageUtil.loadImage("/GameUI/CG2.png");
			break;
		case 100:
			show();
		}
	}

	/**
	 * 清除暂时用不到的图片
	 */
	public void unloadAssets(int step) {
		// Dropping references lets the images be collected; the group numbers match loadAssets.
		switch (step) {
		case 0:
			if (menuBg != null) {
				menuBg = null;
			}
			if (menuTitle != null) {
				menuTitle = null;
			}
			if (menuTitleShadow != null) {
				menuTitleShadow = null;
			}
			opFrame = null;
			break;
		case 1:
			if (mainBg != null) {
				mainBg = null;
			}
			if (this.menuIcons != null) {
				for (int i = 0; i < this.menuIcons.length; ++i) {
					this.menuIcons[i] = null;
				}
				this.menuIcons = null;
			}
			if (nextArrow != null) {
				nextArrow = null;
			}
			break;
		case 2:
			if (menuBg != null) {
				menuBg = null;
			}
			if (nextArrow != null) {
				nextArrow = null;
			}
			break;
		case 3:
			if (menuBg != null) {
				menuBg = null;
			}

			if (nextArrow != null) {
				nextArrow = null;
			}
			break;
		case 4:
			if (this.settingsImages != null) {
				for (int i = 0; i < this.settingsImages.length; ++i) {
					this.settingsImages[i] = null;
				}
				this.settingsImages = null;
			}
			break;
		case 5:
			chapterImages = null;
			break;
		}
		// Runs for every step, so rim images are released even when a group held none of them.
		releaseRimImages();
	}

	/**
	 * Sets the highlighted menu row and makes sure the main menu images are loaded.
	 */
	public void setSelection(int index) {
		selectedMenu = index;
		loadAssets(0);
	}

	/**
	 * States 8 and 9 stop the music; any other state except 3 starts it if enabled and silent,
	 * because state 3 starts it in paint.
	 */
	public void setState(int newState) {
		state = newState;
		/* 不是退出游戏界面可播放音乐 */
		if (state==8||state ==9) {
			sound.stopMusic();
		} else if(Rules.musicOn&&sound.isSilent()&&state!=3){
				sound.playMusic(2, -1);
		}
	}
	
	/**
	 * 画标题和左右文本
	 */
	public void drawStory(Graphics g) {

		// Needs chapterImages from loadAssets(5) and lines from loadStory; the chapter picture is
		// centred at the top and text rows start at y 150.
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(chapterImages[chapter], 120 - (chapterImages[chapter].getWidth() / 2), 10,0);
		g.setColor(0xffffff);
		frameCounter++;
		if (frameCounter % 2 == 0)
			charCount++;
		if (charCount >= lines[lineIndex].length() && lineIndex < lineCount - 1)

		{
			if (lineIndex < lineCount - 1) {
				charCount = 0;
				lineIndex++;
			}

			page = lineIndex / linesPerPage;
		}
		// Only lines up to lineIndex on the current page are drawn; the current one shows its
		// first charCount characters and earlier ones show in full.
		for (int i = page * linesPerPage; i < (page + 1) * linesPerPage
				&& i < lineCount && i <= lineIndex; i++) {

			if (i == lineIndex && charCount < lines[i].length()) {
				if (charCount < lines[i].length()){
					for (int j = 0; j <= charCount; j++)
						g.drawString(lines[i].substring(0, charCount), 10, 150
								+ (i % linesPerPage)
								* (g.getFont().getHeight() + 1), 0);
				
				}
			} else
				g.drawString(lines[i], 10, 150 + (i % linesPerPage)
						* (g.getFont().getHeight() + 1), 0);
		}

		// The left label changes on the last chapter, where the right-hand skip label is left out.
		if (chapter < 2) {
			g.drawString(softKeyLabels[0], 2, 320 - g.getFont().getHeight(), 0);
		} else {
			g.drawString(softKeyLabels[1], 2, 320 - g.getFont().getHeight(), 0);
		}
		if (chapter!= 2) {
			g.drawString(softKeyLabels[2], 240 - g.getFont().stringWidth(softKeyLabels[2]) - 2, 320
					- g.getFont().getHeight(), 0);
		}
	}

	/**
	 * 加载并且预处理故事
	 */
	public void loadStory() {

		// Re-wraps the current chapter and resets the reveal counters; pageCount rounds up, so 7
		// lines give 2 pages and 10 lines give exactly 2.
		lines = DataUtil.wrapText(chapterTexts[chapter], 220);
		lineCount = lines.length;
		lineIndex = 0;
		charCount = 0;
		page = 0;
		if (lines.length % linesPerPage == 0) {
			pageCount = lines.length / linesPerPage;
		} else {
			pageCount = lines.length / linesPerPage + 1;
		}

	}
}
