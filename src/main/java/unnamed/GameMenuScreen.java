package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenuScreen {
   private final int gapWidth = 10;
   private final int gapHeight = 5;
   private final int panelHeight = 260;
   private final int rowOffset = 50;
   private final int dialogWidth = 220;
   public static int dialogX;
   public static int dialogY;
   public static boolean visible;
   private static Image backgroundImage;
   private static Image headerImage;
   private int headerOffset;
   private int bgType;
   private int headerIndex;
   private static String title;
   private static TextPager pager;
   private static TextPager skillPager;
   private static String[] pageLines;
   public static int pageIndex;
   public static Font smallFont = Font.getFont(0, 0, 8);
   private int pageTimer;
   private int arrowBlink;
   public final int menuItemA;
   public final int menuItemB;
   public final int menuItemC;
   public TextPager hintPager;
   private static Image[] iconImages;
   private static Image opBar;
   private static Image commonBox;
   private static Image skillBox;
   private static Image skillKey;
   private static Image skillAdorn;
   private static Image nextArrow;
   private static int[] selectedFlags;
   private static int loadPercent;
   private static int totalCount;
   private static int countA;
   private static int countB;
   private static int countC;
   private static int valueA;
   private static int valueB;
   private static int maxValue;
   private static int valueC;
   private static int gold;
   private static int levelA;
   private static int levelB;
   private static int rateA;
   private static int rateB;
   private static boolean active;
   private static Image[] stateImages;
   private static final int[] slotOffsets;
   private static int[] slotPositions;
   private static int slideSpeed;
   private static int menuCursor;
   private static int shopCursorA;
   private static int shopCursorB;
   private static int shopCursorC;
   private int blinkPhase;
   private int skillLevel;
   private String[] recordNames;
   private String timeLabel;
   private String emptyLabel;
   private final int[][] buttonRects;
   private final int[][] itemRects;
   public final int slotIdA;
   public final int slotIdB;
   public final int slotIdC;
   public final int slotIdD;
   public final int slotIdE;
   public final int slotIdF;
   public final int slotIdG;
   public final int slotIdH;
   public final int slotIdI;
   public final int slotIdJ;
   public static int selectedTab;
   private static int listOffset;
   private static int listIndex;
   private static int bagList;
   private static int detailIndex;
   private static int detailPage;
   private static int confirmFlag;
   private static int actionIndex;
   private static int actionLevel;
   private static int itemList;
   private static int menuIndex;
   private static int tabIndex;
   private static boolean pendingFlag;
   private MainMenuScreen menuHandler;
   private static int slideOffset;
   private static int slideTimer;
   private int flashIndex;
   private static Image[] barImagesA;
   private static Image[] barImagesB;
   private static Image barAdorn;
   private static Image barBox;
   private static Image[] rowImages;
   private static Image[] pageLabels;
   private static Image[] cardImages;
   private static Image[] panelImages;
   private static Image[] listImages;
   private static Image[] actionImages;
   private static Image[] rimImages;
   private static Image[] heroImages;
   public static Image[] numImages;
   public static Image dianImage;
   public static Image heroPropertyImage;
   private static Image[] shopImages;
   private static ItemView[] ownedGear = new ItemView[2];
   private int arrowOffsetA;
   private int arrowOffsetB;

   static {
      slotOffsets = new int[]{0, -5, -10, -15, -20, -25};
      slotPositions = new int[slotOffsets.length];
   }

   public GameMenuScreen() {
      this.menuItemA = 11;
      this.menuItemB = 12;
      this.menuItemC = 13;
      this.skillLevel = 1;
      this.recordNames = new String[]{"记录一", "记录二", "记录三"};
      this.timeLabel = "时间";
      this.emptyLabel = "空";
      this.buttonRects = new int[][]{{40, 110}, {40, 185}, {120, 185}};
      this.itemRects = new int[][]{{60, 80}, {149, 80}, {60, 115}, {149, 115}};
      this.slotIdA = 0;
      this.slotIdB = 1;
      this.slotIdC = 2;
      this.slotIdD = 3;
      this.slotIdE = 4;
      this.slotIdF = 5;
      this.slotIdG = 6;
      this.slotIdH = 7;
      this.slotIdI = 8;
      this.slotIdJ = 10;
      this.menuHandler = null;
      loadNumImages();
   }

   public static void clipScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
   }

   public void setParams(String title, String bgType, String headerOffset) {
      GameMenuScreen.title = title;
      this.bgType = Math.abs(Integer.parseInt(bgType));
      int offset = Integer.parseInt(headerOffset);
      this.headerOffset = offset <= 10 ? offset : 0;
      this.loadAll();
   }

   private void loadAll() {
      visible = this.loadBackground();
      this.resetPage();
   }

   private void resetPage() {
      dialogX = this.bgType == 0 ? 5 : 10;
      dialogY = this.bgType == 0 ? 260 : 320 - backgroundImage.getHeight() >> 1;
      pageIndex = 1;
      this.pageTimer = 0;
      if(pager != null) {
         pager = null;
      }

      pager = new TextPager(title, 200, 60, 10, smallFont);
      pageLines = pager.getPage(pageIndex);
   }

   private boolean loadBackground() {
      if(backgroundImage != null) {
         backgroundImage = null;
      }

      if(backgroundImage == null) {
         backgroundImage = ImageUtil.loadImage(new StringBuffer("/GameUI/D_bg_").append(this.bgType).append(".png").toString());
      }

      if(headerImage != null) {
         headerImage = null;
      }

      if(headerImage == null && this.headerOffset != 0) {
         this.headerIndex = Math.abs(this.headerOffset);
         headerImage = ImageUtil.loadImage(new StringBuffer("/GameUI/D_h_").append(this.headerIndex).append(".png").toString());
      }

      return backgroundImage != null || headerImage != null;
   }

   public static boolean isVisible() {
      return visible;
   }

   public static boolean hasNextPage() {
      return pager != null?pageIndex < pager.getPageCount():false;
   }

   public static int getPageIndex() {
      return pageIndex;
   }

   public static void nextPage() {
      if(pager != null) {
         ++pageIndex;
         pageIndex = pageIndex >= pager.getPageCount()?pager.getPageCount():pageIndex;
         pageLines = pager.getPage(pageIndex);
      }

   }

   public static void hide() {
      visible = false;
      if(backgroundImage != null) {
         backgroundImage = null;
      }

      if(headerImage != null) {
         headerImage = null;
      }

   }

   private void tick() {
   }

   private void drawLines(Graphics g, int x, int y, String[] lines, int colorTop, int colorBot) {
      if(lines == null) {
         return;
      } else {
         for(int i = 0; i < lines.length; ++i) {
            g.setColor(0);
            g.drawString(lines[i], x + 1, y + 1 + i * (smallFont.getHeight() + colorTop), colorBot);
            g.setColor(16777215);
            g.drawString(lines[i], x, y + i * (smallFont.getHeight() + colorTop), colorBot);
         }

      }
   }

   public void paintTop(Graphics g) {
      g.setFont(Font.getFont(0, 0, 8));
      if(visible) {
         this.tick();
         if(this.bgType == 0) {
            g.drawImage(backgroundImage, dialogX, dialogY, 20);
            if(this.headerOffset > 0) {
               g.drawImage(headerImage, dialogX, dialogY - headerImage.getHeight(), 20);
            } else if(this.headerOffset < 0) {
               g.drawRegion(headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, 240 - dialogX - headerImage.getWidth(), dialogY - headerImage.getHeight(), 20);
            }

            this.drawLines(g, dialogX + 12, dialogY + 6, pageLines, 0, 20);
         } else {
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, Integer.MIN_VALUE);
            ImageUtil.drawPanelFrame(g, backgroundImage, dialogX, dialogY, 220, 55);
            this.drawLines(g, 120, dialogY + 6, pageLines, 0, 17);
         }

         if(pager.getPageCount() > 1 && getPageIndex() != pager.getPageCount()) {
            g.setClip(dialogX + 210, dialogY + 27 - nextArrow.getHeight() / 2, nextArrow.getWidth(), nextArrow.getHeight());

            for(int y = 0; y < 2; ++y) {
               g.drawImage(nextArrow, dialogX + 210, dialogY + 27 - nextArrow.getHeight() + y * nextArrow.getHeight() + this.arrowBlink, 20);
            }

            this.arrowBlink += 2;
            this.arrowBlink = this.arrowBlink > nextArrow.getHeight() / 2?0:this.arrowBlink;
            clipScreen(g);
         } else {
            g.drawRegion(nextArrow, 0, 0, nextArrow.getWidth(), nextArrow.getHeight() / 2, 0, dialogX + 210, dialogY + 35 - 5 + this.arrowBlink, 20);
            g.drawRegion(nextArrow, 0, nextArrow.getHeight() / 2, nextArrow.getWidth(), nextArrow.getHeight() / 2, 0, dialogX + 210, dialogY + 35 + this.arrowBlink, 20);
            this.arrowBlink = ++this.arrowBlink > 2?0:this.arrowBlink;
         }

      }
   }

   public static void loadAllImages() {
      if(iconImages == null) {
         iconImages = new Image[8];

         for(int i = 0; i < 8; ++i) {
            iconImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_I_").append(i).append(".png").toString());
         }
      }

      if(opBar == null) {
         opBar = ImageUtil.loadImage("/GameUI/gameOp.png");
      }

      if(commonBox == null) {
         commonBox = ImageUtil.loadImage("/GameUI/commomBox.png");
      }

      if(skillBox == null) {
         skillBox = ImageUtil.loadImage("/GameUI/skillBox.png");
      }

      if(skillKey == null) {
         skillKey = ImageUtil.loadImage("/GameUI/skillKey.png");
      }

      if(skillAdorn == null) {
         skillAdorn = ImageUtil.loadImage("/GameUI/skillAdorn.png");
      }

      selectedFlags = new int[4];

      for(int i = 0; i < selectedFlags.length; ++i) {
         selectedFlags[i] = 0;
      }

      if(nextArrow == null) {
         nextArrow = ImageUtil.loadImage("/GameUI/opNext.png");
      }

   }

   public void drawHeroStats(Graphics g, String levelText, String maxHpText, String hpText, String maxMpText, String mpText, String percentText, String iconCountText, String maxExpText, String expText, String goldText, String statAText, String statBText, String rateAText, String rateBText) {
      if(!isVisible() && isActive()) {
         ;
      }

      this.drawBar(g, false, Math.abs(Integer.parseInt(levelText)), Math.abs(Integer.parseInt(maxHpText)), Math.abs(Integer.parseInt(hpText)), Math.abs(Integer.parseInt(maxMpText)), Math.abs(Integer.parseInt(mpText)), Math.abs(Integer.parseInt(percentText)), Math.abs(Integer.parseInt(iconCountText)), Math.abs(Integer.parseInt(maxExpText)), Math.abs(Integer.parseInt(expText)), Math.abs(Integer.parseInt(goldText)), Math.abs(Integer.parseInt(statAText)), Math.abs(Integer.parseInt(statBText)), Math.abs(Integer.parseInt(rateAText)), Math.abs(Integer.parseInt(rateBText)));
      ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 1, 0, 240, 320);
      drawButtons(g, false);
      if(Rules.autoHealItemId != null && !Rules.autoHealItemId.equals("") && Rules.healItem != null) {
         Rules.healItem.paintSprite(g, 56 + GameWorld.viewX, 311 + GameWorld.viewY);
         Rules.healItem.drawIcon(g, 66, 305);
      }

      if(Rules.autoManaItemId != null && !Rules.autoManaItemId.equals("") && Rules.manaItem != null) {
         Rules.manaItem.paintSprite(g, 184 + GameWorld.viewX, 311 + GameWorld.viewY);
         Rules.manaItem.drawIcon(g, 194, 305);
      }

   }

   private void drawBar(Graphics g, boolean hasSkill, int mp, int unused, int hp, int skillLevel, int maxHp, int attack, int defense, int agility, int mSpeed, int gold, int atkSpeed, int castSpeed, int level, int skillBonus) {
      loadPercent = mp;
      totalCount = unused;
      countA = hp;
      countB = skillLevel;
      countC = maxHp;
      valueA = attack;
      valueB = defense;
      maxValue = agility;
      valueC = mSpeed;
      this.gold = gold;
      levelA = atkSpeed;
      levelB = castSpeed;
      rateA = level;
      rateB = skillBonus;
      if(hasSkill) {
         g.drawImage(ImageUtil.applyAlpha(iconImages[0], 150), 0, 0, 20);
         g.setClip(((5 + iconImages[2].getWidth()) * 100 - attack * 100 / 100 * iconImages[2].getWidth()) / 100, 48, attack * 100 / 100 * iconImages[2].getWidth() / 100, iconImages[2].getHeight());
         g.drawImage(ImageUtil.applyAlpha(iconImages[2], 150), 5, 48, 20);
         clipScreen(g);
         g.drawImage(ImageUtil.applyAlpha(iconImages[3], 150), 66, 20, 20);
         ImageUtil.drawInt(ImageUtil.applyAlpha(iconImages[4], 150), mp, 66 + iconImages[3].getWidth() + 2, 13, iconImages[4].getWidth() / 11, 0, 0, 240, 320, g);
         g.setClip(77 + 4, 25 + 4, iconImages[1].getWidth() * hp / unused, iconImages[1].getHeight() >> 1);
         g.drawRegion(ImageUtil.applyAlpha(iconImages[1], 150), 0, 0, iconImages[1].getWidth(), iconImages[1].getHeight() >> 1, 0, 77 + 4, 25 + 4, 20);
         clipScreen(g);
         g.setClip(63, 48, iconImages[1].getWidth() * maxHp / skillLevel, iconImages[1].getHeight() >> 1);
         g.drawRegion(ImageUtil.applyAlpha(iconImages[1], 150), 0, iconImages[1].getHeight() >> 1, iconImages[1].getWidth(), iconImages[1].getHeight() >> 1, 0, 63, 48, 20);
         clipScreen(g);
      } else {
         g.drawImage(iconImages[0], 0, 0, 20);
         g.setClip(((5 + iconImages[2].getWidth()) * 100 - attack * 100 / 100 * iconImages[2].getWidth()) / 100, 48, attack * 100 / 100 * iconImages[2].getWidth() / 100, iconImages[2].getHeight());
         g.drawImage(iconImages[2], 5, 48, 20);
         clipScreen(g);
         drawTitle(g, mp, 66, 10);
         g.setClip(77 + 4, 25 + 4, iconImages[1].getWidth() * hp / unused, iconImages[1].getHeight() >> 1);
         g.drawRegion(iconImages[1], 0, 0, iconImages[1].getWidth(), iconImages[1].getHeight() >> 1, 0, 77 + 4, 25 + 4, 20);
         clipScreen(g);
         g.setClip(63, 48, iconImages[1].getWidth() * maxHp / skillLevel, iconImages[1].getHeight() >> 1);
         g.drawRegion(iconImages[1], 0, iconImages[1].getHeight() >> 1, iconImages[1].getWidth(), iconImages[1].getHeight() >> 1, 0, 63, 48, 20);
         clipScreen(g);
      }

      drawRegionsBar(g, hasSkill, defense);
   }

   private static void drawRegionsBar(Graphics g, boolean hasSkill, int count) {
      for(int i = 1; i <= count; ++i) {
         if(hasSkill) {
            g.drawRegion(ImageUtil.applyAlpha(iconImages[5], 150), 0 + selectedFlags[i] * iconImages[5].getWidth() / 6, 0, iconImages[5].getWidth() / 6, iconImages[5].getHeight(), 0, 52 + i * 25, 63, 20);
         } else {
            g.drawRegion(iconImages[5], 0 + selectedFlags[i] * iconImages[5].getWidth() / 6, 0, iconImages[5].getWidth() / 6, iconImages[5].getHeight(), 0, 52 + i * 25, 63, 20);
         }

         if(selectedFlags[i] > 5) {
            selectedFlags[i] = ++selectedFlags[i] > 4?5:5;
         } else {
            selectedFlags[i] = ++selectedFlags[i] > 5?5:selectedFlags[i];
         }
      }

   }

   private static void drawButtons(Graphics g, boolean hasSkill) {
      for(int i = 0; i < 3; ++i) {
         if(hasSkill) {
            g.drawRegion(ImageUtil.applyAlpha(commonBox, 150), 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 120 - skillBox.getWidth() * 2 + i * skillBox.getWidth() * 2, 320 - skillBox.getHeight() - 5, 17);
            g.drawImage(ImageUtil.applyAlpha(skillBox, 150), 120 - skillBox.getWidth() + i * skillBox.getWidth(), 320 - skillBox.getHeight() - 5, 17);
         } else {
            g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 120 - skillBox.getWidth() * 2 + i * skillBox.getWidth() * 2, 320 - skillBox.getHeight() - 5, 17);
            g.drawImage(skillBox, 120 - skillBox.getWidth() + i * skillBox.getWidth(), 320 - skillBox.getHeight() - 5, 17);
            g.drawImage(skillAdorn, 120 + 2 * skillBox.getWidth() + (skillBox.getWidth() >> 1) + 4, 320 - skillBox.getHeight() + 10 - 5, 17);
            g.drawRegion(skillAdorn, 0, 0, skillAdorn.getWidth(), skillAdorn.getHeight(), 2, 120 - 3 * skillBox.getWidth() + (skillBox.getWidth() >> 1) - 5, 320 - skillBox.getHeight() + 10 - 5, 17);
         }
      }

      Rules.drawIcon(g, 0, 120 - skillBox.getWidth() + 0 * skillBox.getWidth(), 320 - skillBox.getHeight() + 3 - 5, 17);
      Rules.drawIcon(g, 2, 120 - skillBox.getWidth() + 1 * skillBox.getWidth(), 320 - skillBox.getHeight() + 3 - 5, 17);
      Rules.drawIcon(g, 1, 120 - skillBox.getWidth() + 2 * skillBox.getWidth(), 320 - skillBox.getHeight() + 3 - 5, 17);

      for(int i = 0; i < 3; ++i) {
         if(hasSkill) {
            g.drawRegion(ImageUtil.applyAlpha(skillKey, 150), i * (skillKey.getWidth() / 3), 0, skillKey.getWidth() / 3, skillKey.getHeight(), 0, 120 - skillBox.getWidth() + i * skillBox.getWidth() + 7, 320 - skillBox.getHeight() + 20 - 5, 17);
         } else {
            g.drawRegion(skillKey, i * (skillKey.getWidth() / 3), 0, skillKey.getWidth() / 3, skillKey.getHeight(), 0, 120 - skillBox.getWidth() + i * skillBox.getWidth() + 7, 320 - skillBox.getHeight() + 20 - 5, 17);
         }
      }

      g.drawRegion(iconImages[7], 0, iconImages[7].getHeight() >> 1, iconImages[7].getWidth(), iconImages[7].getHeight() >> 1, 0, 122, 320 - iconImages[7].getHeight() / 2, 17);
      g.setClip(25 + iconImages[6].getWidth(), 320 - iconImages[7].getHeight() / 2, iconImages[7].getWidth() * (valueC == 0?1:valueC) / maxValue, iconImages[7].getHeight() >> 1);
      g.drawRegion(iconImages[7], 0, 0, iconImages[7].getWidth(), iconImages[7].getHeight() >> 1, 0, 122, 320 - iconImages[7].getHeight() / 2, 17);
      clipScreen(g);
      g.drawImage(iconImages[6], 25, 320 - iconImages[6].getHeight(), 0);
   }

   public void changeState(int state) {
      switch(state) {
      case 0:
         active = loadStateImages();
         resetState();
         SoundManager.stopMusic();
         break;
      case 1:
         active = loadHeroImages();
         selectedTab = 10;
         slideOffset = 240;
         slideTimer = 50;
         break;
      case 2:
         active = loadHeroImages();
         selectedTab = 11;
         shopCursorA = 0;
         Rules.rowPage = 0;
         Rules.refreshItemList(1);
         break;
      case 3:
         SoundManager.stopMusic();
         active = loadHeroImages();
         selectedTab = 12;
      }

   }

   private static boolean loadStateImages() {
      if(stateImages == null) {
         stateImages = new Image[3];

         for(int i = 0; i < stateImages.length; ++i) {
            stateImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_").append(i).append(".png").toString());
         }
      }

      if(opBar == null) {
         opBar = ImageUtil.loadImage("/GameUI/gameOp.png");
      }

      return stateImages != null && opBar != null;
   }

   private static void unloadStateImages() {
      if(stateImages != null) {
         for(int i = 0; i < stateImages.length; ++i) {
            stateImages[i] = null;
         }

         stateImages = null;
      }

   }

   public static boolean isActive() {
      return active;
   }

   public static void close() {
      active = false;
      resetState();
      unloadStateImages();
   }

   private static void resetState() {
      if(loadStateImages()) {
         for(int i = 0; i < slotPositions.length; ++i) {
            slotPositions[i] = slotOffsets[i] - stateImages[0].getWidth() - 5;
         }
      }

      slideSpeed = 20;
      menuCursor = 1;
      selectedTab = 0;
      listOffset = 0;
      listIndex = 0;
      confirmFlag = 1;
      detailIndex = 0;
      detailPage = 0;
      slideOffset = 240;
      slideTimer = 50;
      bagList = 0;
      actionIndex = 0;
      menuIndex = 0;
      pendingFlag = false;
      unloadRimImages();
   }

   private static void updateScroll() {
      for(int i = 0; i < slotPositions.length; ++i) {
         slotPositions[i] = (slotPositions[i] += slideSpeed) > 0?0:slotPositions[i];
      }

      slideSpeed = (slideSpeed -= 2) < 2?2:slideSpeed;
   }

   public void paint(Graphics g) {
      g.setFont(Font.getFont(0, 0, 8));
      if(active) {
         updateScroll();
         ImageUtil.fillColorRect(g, 0, 0, 240, 320, 536870912);
         switch(selectedTab) {
         case 0:
            if(loadStateImages()) {
               for(int i = 0; i < 5; ++i) {
                  if(i == menuCursor - 1) {
                     g.drawRegion(stateImages[1], 0, 0 + i * stateImages[1].getHeight() / 5, stateImages[1].getWidth(), stateImages[1].getHeight() / 5, 0, 5 + slotPositions[i], 110 + i * (stateImages[1].getHeight() / 5 + 10), 20);
                     g.drawRegion(stateImages[2], 0 + i * stateImages[2].getWidth() / 5, 0, stateImages[2].getWidth() / 5, stateImages[2].getHeight(), 0, 5 + slotPositions[i] + 50, 105 + i * (stateImages[0].getHeight() / 5 + 10) + this.blinkPhase, 20);
                  } else {
                     g.drawRegion(stateImages[0], 0, 0 + i * stateImages[0].getHeight() / 5, stateImages[0].getWidth(), stateImages[0].getHeight() / 5, 0, 5 + slotPositions[i], 110 + i * (stateImages[0].getHeight() / 5 + 10), 20);
                  }
               }
            }

            this.blinkPhase = ++this.blinkPhase > 2?0:this.blinkPhase;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 1:
            for(int i = 0; i < 2; ++i) {
               if(i < 1) {
                  g.drawImage(barImagesB[i], 45 + i * barImagesB[i].getWidth() + slideOffset, 45, 20);
               }
            }

            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);

            for(int i = 0; i < 2; ++i) {
               if(i == listIndex) {
                  g.drawImage(barImagesB[i], 45 + i * barImagesB[i].getWidth() + slideOffset, 45, 20);
               }
            }

            switch(listIndex) {
            case 0:
               g.setColor(16737792);
               g.fillRect(51 + slideOffset, 88, 137, 8);
               g.drawImage(barAdorn, 185 + slideOffset, 86, 20);
               g.drawRegion(barAdorn, 0, 0, barAdorn.getWidth(), barAdorn.getHeight(), 2, 53 - barAdorn.getWidth() + 2 + slideOffset, 86, 20);
               g.drawImage(barImagesB[3], 60 + slideOffset, 81, 20);
               g.setColor(0);
               g.fillRect(41 + slideOffset, 112, barImagesB[2].getWidth(), barImagesB[2].getHeight());
               g.drawImage(barImagesB[2], 40 + slideOffset, 111, 20);
               drawTitle(g, loadPercent, 125 + slideOffset, 85);
               this.drawProgress(g, 0, totalCount, countA, 101 + slideOffset, 103);
               this.drawProgress(g, 1, countB, countC, 101 + slideOffset, 126);
               this.drawProgress(g, 2, maxValue, valueC, 101 + slideOffset, 150);
               g.drawImage(barImagesB[4], 120 - barImagesB[4].getWidth() + slideOffset, 184, 20);
               g.drawRegion(barImagesB[4], 0, 0, barImagesB[4].getWidth(), barImagesB[4].getHeight(), 2, 120 + slideOffset, 184, 20);
               g.drawImage(barAdorn, 185 + slideOffset, 182, 20);
               g.drawRegion(barAdorn, 0, 0, barAdorn.getWidth(), barAdorn.getHeight(), 2, 53 - barAdorn.getWidth() + 2 + slideOffset, 182, 20);
               g.drawImage(barImagesB[8], 120 + slideOffset, 180, 17);

               for(int i = 0; i < 2; ++i) {
                  ImageUtil.drawPanelFrame(g, barBox, 40 + i * 82 + slideOffset, 205, 35, 15);
                  ImageUtil.drawPanelFrame(g, barBox, 77 + i * 82 + slideOffset, 205, 40, 15);
                  g.drawRegion(barImagesB[5], 0, 0 + i * barImagesB[5].getHeight() / 2, barImagesB[5].getWidth(), barImagesB[5].getHeight() / 4, 0, 43 + i * 82 + slideOffset, 204, 20);
               }

               for(int i = 0; i < 2; ++i) {
                  ImageUtil.drawPanelFrame(g, barBox, 40 + i * 82 + slideOffset, 225, 35, 15);
                  ImageUtil.drawPanelFrame(g, barBox, 77 + i * 82 + slideOffset, 225, 40, 15);
                  g.drawRegion(barImagesB[5], 0, barImagesB[5].getHeight() / 4 + i * barImagesB[5].getHeight() / 2, barImagesB[5].getWidth(), barImagesB[5].getHeight() / 4, 0, 43 + i * 82 + slideOffset, 224, 20);
               }

               ImageUtil.drawPanelFrame(g, barBox, 40 + slideOffset, 245, 159, 15);
               g.drawImage(barImagesB[13], 60 + slideOffset, 252, 3);
               g.drawImage(barImagesB[13], 180 + slideOffset, 252, 3);
               g.setColor(16187136);
               g.drawString(new StringBuffer().append(levelA).toString(), 97 + slideOffset, 204, 17);
               // rates are stored in tenths of a percent
               int rateAWhole = rateA / 10;
               int rateATenth = rateA % 10;
               g.drawString(new StringBuffer().append(rateAWhole).append(".").append(rateATenth).append("%").toString(), 179 + slideOffset, 204, 17);
               g.drawString(new StringBuffer().append(levelB).toString(), 97 + slideOffset, 224, 17);
               int rateBWhole = rateB / 10;
               int rateBTenth = rateB % 10;
               g.drawString(new StringBuffer().append(rateBWhole).append(".").append(rateBTenth).append("%").toString(), 179 + slideOffset, 224, 17);
               if(loadNumImages()) {
                  ImageUtil.drawLong(numImages[0], (long)gold, 120 + slideOffset, 250, numImages[0].getWidth() / 10, 0, 2, 240, 320, g);
               }
               break;
            case 1:
               for(int i = 0; i < 2; ++i) {
                  g.drawImage(barImagesB[9 + i], 42 + slideOffset, 75 + i * 96, 20);
                  ImageUtil.drawPanelFrame(g, barBox, 46 + slideOffset, 96 + i * 93, 147, 36);
                  ImageUtil.drawPanelFrame(g, barBox, 46 + slideOffset, 133 + i * 93, 147, 36);
                  g.drawImage(barImagesB[14], 45 + slideOffset, 96 + i * 93, 20);
                  drawTitle(g, 1, 130 + slideOffset, 81 + i * 93);
               }

               Rules.drawIcon(g, 3, 46 + slideOffset, 86, 0);
               Rules.drawIcon(g, 4, 46 + slideOffset, 179, 0);

               for(int i = 0; i < 2; ++i) {
                  ItemView gear = Rules.equippedItems[i] != null ? Rules.equippedItems[i] : ownedGear[i];
                  g.setColor(16777215);
                  g.drawString(Rules.equippedItems[i] != null ? "已装备" : "未装备", 188 + slideOffset, 100 + i * 93, 24);
                  if(gear != null) {
                     gear.paintSprite(g, 56 + slideOffset + GameWorld.viewX, 126 + i * 93 + GameWorld.viewY);
                     gear.drawName(g, 70 + slideOffset, 100 + i * 93);
                     g.setClip(46 + slideOffset, 133 + i * 93, 147, 36);
                     gear.drawTopText(g, 50 + slideOffset, 136 + i * 93);
                     clipScreen(g);
                  }
               }

               g.setColor(16711680);
               g.drawRect(45 + slideOffset, 95 + detailIndex * 93, 148, 74);
               break;
            default:
               break;
            }

            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 0, 2, 240, 320);
            break;
         case 2:
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.drawImage(rowImages[0], 45 + slideOffset, 45, 20);

            for(int i = 0; i < 2; ++i) {
               g.drawRegion(commonBox, commonBox.getWidth() / 2, 0, commonBox.getWidth() / 2, commonBox.getHeight(), 0, 43 + slideOffset, 83 + i * 93, 20);
               ImageUtil.drawPanelFrame(g, barBox, 77 + slideOffset, 83 + i * 93, 119, 32);
               ImageUtil.drawPanelFrame(g, barBox, 43 + slideOffset, 83 + commonBox.getHeight() + 2 + i * 93, 153, 58);
               g.drawImage(rowImages[1 + i], 85 + slideOffset, 87 + i * 93, 20);
            }

            Rules.drawIcon(g, 1, 46 + slideOffset, 86, 0);
            Rules.drawSkillStats(g, 1, 46 + slideOffset, 118, 0);
            Rules.drawIcon(g, 0, 46 + slideOffset, 179, 0);
            Rules.drawSkillStats(g, 0, 46 + slideOffset, 211, 0);
            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 0, 2, 240, 320);
            break;
         case 3:
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.drawImage(cardImages[confirmFlag], cardImages[confirmFlag].getWidth() + slideOffset, 45, 20);

            int itemIdx;
            int type;
            for(type = 0; type < 4; ++type) {
               g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 43 + slideOffset, 82 + type * (commonBox.getHeight() + 5), 20);
               ImageUtil.drawPanelFrame(g, barBox, 43 + (commonBox.getWidth() >> 1) + 5 + slideOffset, 82 + type * (commonBox.getHeight() + 5), 116, commonBox.getHeight());
            }

            ImageUtil.drawPanelFrame(g, barBox, 40 + slideOffset, 230, 159, commonBox.getHeight() + 8);

            ItemView item;
            for(itemIdx = Rules.listOffset; itemIdx < Rules.itemList.size(); ++itemIdx) {
               type = itemIdx - Rules.listOffset;
               if(type > 3) {
                  break;
               }

               item = (ItemView)Rules.itemList.elementAt(itemIdx);
               item.paintSprite(g, 59 + slideOffset + GameWorld.viewX, 110 + type * (commonBox.getHeight() + 5) + GameWorld.viewY);
               item.drawName(g, 84 + slideOffset, 95 + type * (commonBox.getHeight() + 5));
               item.drawAmount(g, 181 + slideOffset, 96 + type * (commonBox.getHeight() + 5), 24);
            }

            for(itemIdx = 0; itemIdx < 4; ++itemIdx) {
               if(Rules.listCursor == itemIdx) {
                  g.drawRegion(cardImages[2], 0, cardImages[2].getHeight() >> 1, cardImages[2].getWidth(), cardImages[2].getHeight() >> 1, 0, 183 + slideOffset, 70 + this.flashIndex + 14 + itemIdx * (commonBox.getHeight() + 5), 0);
               }
            }

            itemIdx = Rules.listOffset + Rules.listCursor;
            g.setClip(40 + slideOffset, 232, 159, commonBox.getHeight() + 5);
            if(itemIdx >= 0 && itemIdx < Rules.itemList.size()) {
               item = (ItemView)Rules.itemList.elementAt(itemIdx);
               item.drawTopText(g, 45 + slideOffset, 234);
            }

            g.setClip(0, 0, 240, 320);
            if(Rules.detailOpen) {
               drawFrameStatic(g, 134 + slideOffset, 98 + Rules.listCursor * (commonBox.getHeight() + 5), 70, 80, -26368);

               for(type = 0; type < Rules.optionLabels.length; ++type) {
                  if(Rules.optionCursor == type) {
                     g.setColor(16711680);
                  } else {
                     g.setColor(1065106);
                  }

                  g.drawString(Rules.optionLabels[type], 134 + slideOffset + 35, 109 + Rules.listCursor * (commonBox.getHeight() + 5) + type * 20, 17);
               }
            }

            this.flashIndex = ++this.flashIndex > 2?0:this.flashIndex;
            if(Rules.autoPercentOpen) {
               drawFrameStatic(g, 27 + slideOffset, 120, 185, 91, -26368);
               String caption = "设置自动吃药比率";
               g.setColor(1065106);
               g.drawString(caption, 27 + slideOffset + 92, 130, 17);
               g.setColor(16724992);
               g.drawString(new StringBuffer("<<").append(Rules.autoPercent).append(">>").toString(), 27 + slideOffset + 92, 160, 17);
               g.setColor(1065106);
               g.drawString("确定", 27 + slideOffset + 11, 204, 36);
               g.drawString("取消", 27 + slideOffset + 185 - 11, 204, 40);
            }

            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 4:
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.drawImage(pageLabels[0], 45 + slideOffset, 45, 20);
            ImageUtil.drawHighlightFrame(g, pageLabels[2], 40 + slideOffset, 89, 160, 170);
            g.drawImage(pageLabels[1], 120 + slideOffset, 80, 17);
            g.setColor(16737792);
            g.fillRect(51 + slideOffset, 100, 138, 148);
            if(this.hintPager != null) {
               String[] lines = this.hintPager.getPage(1);

               for(int line = 0; line < lines.length; ++line) {
                  g.setColor(0);
                  g.drawString(lines[line], 55 + slideOffset, 104 + line * (smallFont.getHeight() + 1), 0);
                  g.setColor(16777215);
                  g.drawString(lines[line], 54 + slideOffset, 103 + line * (smallFont.getHeight() + 1), 0);
               }
            }

            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 0, 2, 240, 320);
            break;
         case 5:
            drawFrameStatic(g, 52 + slideOffset, 85, 135, 150, -26368);
            if(this.loadStateAssets(selectedTab)) {
               for(int y = 0; y < 5; ++y) {
                  if(y == listOffset) {
                     g.drawRegion(barImagesA[1], 0, 0 + y * (barImagesA[1].getHeight() / 5), barImagesA[1].getWidth(), barImagesA[1].getHeight() / 5, 0, 120 + slideOffset, 105 + y * (barImagesA[1].getHeight() / 5 + 5), 17);
                  } else {
                     g.drawRegion(barImagesA[0], 0, 0 + y * (barImagesA[0].getHeight() / 5), barImagesA[0].getWidth(), barImagesA[0].getHeight() / 5, 0, 120 + slideOffset, 105 + y * (barImagesA[0].getHeight() / 5 + 5), 17);
                  }
               }
            }

            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 6:
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);

            for(int y = 0; y < 3; ++y) {
               if(y != menuIndex) {
                  g.setColor(16737792);
                  g.fillRect(41, 106 + y * 48, 158, 43);
                  g.setColor(934292);
                  g.drawString(new StringBuffer(String.valueOf(this.recordNames[y])).append("：").append(Rules.saveSlots[y][0]).toString(), 49, 109 + y * 48, 0);
                  g.drawString(new StringBuffer(String.valueOf(this.timeLabel)).append("：").append(Rules.formatPlayTime(y)).toString(), 49, 128 + y * 48, 0);
               } else {
                  g.setColor(6684672);
                  g.fillRect(42, 107 + y * 48, 159, 44);
                  g.setColor(6684672);
                  g.fillRect(41, 106 + y * 48, 158, 43);
                  ImageUtil.drawHighlightFrame(g, listImages[1], 40, 105 + menuIndex * 48, 160, 45);
                  g.drawRegion(listImages[0], 0, 0, listImages[0].getWidth() >> 1, listImages[0].getHeight(), 2, 192 - this.arrowOffsetB, 122 + menuIndex * 48, 20);
                  g.drawRegion(listImages[0], 0, 0, listImages[0].getWidth() >> 1, listImages[0].getHeight(), 0, 40 + this.arrowOffsetB, 122 + menuIndex * 48, 20);
                  g.setColor(65021);
                  g.drawString(new StringBuffer(String.valueOf(this.recordNames[y])).append("：").append(Rules.saveSlots[y][0]).toString(), 49, 109 + y * 48, 0);
                  g.drawString(new StringBuffer(String.valueOf(this.timeLabel)).append("：").append(Rules.formatPlayTime(y)).toString(), 49, 128 + y * 48, 0);
               }
            }

            this.arrowOffsetB = ++this.arrowOffsetB > 2?0:this.arrowOffsetB;
            ImageUtil.drawOutlinedString("按0键删除记录", g, 120, 250, 17, 999830, 16777215);
            g.drawImage(listImages[2], 120, 80, 17);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 7:
            int y1 = 30;
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.setColor(558800);
            g.fillRect(41, 111 + y1, 158, 63);
            g.setColor(16737792);
            if(actionIndex == 0) {
               g.fillRect(this.buttonRects[actionIndex][0] + 1, this.buttonRects[actionIndex][1] + 1 + y1, 158, 63);
               ImageUtil.drawHighlightFrame(g, actionImages[0], this.buttonRects[actionIndex][0], this.buttonRects[actionIndex][1] + y1, 160, 65);
            } else {
               g.fillRect(this.buttonRects[itemList + 1][0] + 1, this.buttonRects[itemList + 1][1] + 1 + y1, 78, 63);
               ImageUtil.drawHighlightFrame(g, actionImages[0], this.buttonRects[itemList + 1][0], this.buttonRects[itemList + 1][1] + y1, 80, 65);
            }

            drawFrame(g, 70, 150 + y1, 14, 5, 5, actionLevel);
            if(actionIndex == 0) {
               switch(actionLevel) {
               case 0:
                  g.drawRegion(actionImages[8], actionImages[8].getWidth() >> 1, 0, actionImages[8].getWidth() >> 1, actionImages[8].getHeight(), 0, 175 + this.arrowOffsetA, 137 + y1, 20);
                  break;
               case 1:
               case 2:
               case 3:
                  g.drawRegion(actionImages[8], actionImages[8].getWidth() >> 1, 0, actionImages[8].getWidth() >> 1, actionImages[8].getHeight(), 2, 60 - this.arrowOffsetA, 137 + y1, 20);
                  g.drawRegion(actionImages[8], actionImages[8].getWidth() >> 1, 0, actionImages[8].getWidth() >> 1, actionImages[8].getHeight(), 0, 175 + this.arrowOffsetA, 137 + y1, 20);
                  break;
               case 4:
                  g.drawRegion(actionImages[8], actionImages[8].getWidth() >> 1, 0, actionImages[8].getWidth() >> 1, actionImages[8].getHeight(), 2, 60 - this.arrowOffsetA, 137 + y1, 20);
               }

               this.arrowOffsetA = ++this.arrowOffsetA > 2?0:this.arrowOffsetA;
            }

            g.drawImage(actionImages[2], 50, 105 + y1, 20);
            g.drawImage(actionImages[3], 170, 102 + y1, 20);
            g.drawImage(actionImages[1], 120, 80, 17);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 8:
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            ImageUtil.drawHighlightFrame(g, panelImages[0], 40, 89, 160, 170);
            g.drawImage(panelImages[1], 120, 80, 17);
            g.setColor(16737792);
            g.fillRect(51 + slideOffset, 100, 138, 148);
            this.drawLines(g, 120, 110, skillPager.getPage(this.skillLevel), 0, 17);
            if(this.skillLevel >= skillPager.getPageCount()) {
               g.drawRegion(panelImages[2], panelImages[2].getWidth() >> 1, 0, panelImages[2].getWidth() >> 1, panelImages[2].getHeight(), 6, 176, 235 + this.arrowBlink, 0);
            } else {
               g.drawRegion(panelImages[2], panelImages[2].getWidth() >> 1, 0, panelImages[2].getWidth() >> 1, panelImages[2].getHeight(), 5, 176, 235 + this.arrowBlink, 0);
            }

            this.arrowBlink = ++this.arrowBlink > 2?0:this.arrowBlink;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 0, 2, 240, 320);
            break;
         case 10:
            this.drawHeroPanel(g);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 11:
            this.drawShopPanel(g);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 12:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            String tabImg2 = "返回游戏";
            g.drawString(tabImg2, 120 - g.getFont().stringWidth(tabImg2) / 2, 160 - g.getFont().getHeight() / 2, 0);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 0, 240, 320);
            break;
         case 13:
            String[] prompt = new String[]{"是否回到主菜单"};
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, Integer.MIN_VALUE);
            ImageUtil.drawPanelFrame(g, backgroundImage, dialogX, dialogY - 13, 220, 55);
            this.drawLines(g, 120, dialogY, prompt, 0, 17);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         default:
            break;
         }
      }

   }

   private void drawFrame(Graphics g, int baseX, int baseY, int width, int height, int step, int level) {
      for(int i = 1; i < 5; ++i) {
         g.setColor(64767);
         g.drawRect(baseX + i * (width + 3) + 1, baseY - i * step + 1, width - 2, height + i * step - 2);
         g.setColor(16776960);
         g.drawRect(baseX + i * (width + 3), baseY - i * step, width, height + i * step);

         for(int j = 1; j <= level; ++j) {
            g.setColor(64767);
            g.fillRect(baseX + j * (width + 3) + 1 + 1, baseY - j * step + 1 + 1, width - 2 - 1, height + j * step - 2 - 1);
         }
      }

   }

   private static void drawTitle(Graphics g, int level, int x, int y) {
      g.drawImage(iconImages[3], x, y, 20);
      ImageUtil.drawInt(iconImages[4], level, x + 25, y - 5, iconImages[4].getWidth() / 11, 0, 0, 240, 320, g);
   }

   private void drawProgress(Graphics g, int index, int max, int current, int x, int y) {
      g.drawRegion(barImagesB[6], 0, 0 + index * barImagesB[6].getHeight() / 3, barImagesB[6].getWidth(), barImagesB[6].getHeight() / 3, 0, x, y, 20);
      g.setColor(1193046);
      g.drawString(new StringBuffer(" ").append(current).append("/").append(max).toString(), x + 30, y, 20);
      g.drawImage(barImagesB[11], x, y + barImagesB[6].getHeight() / 3, 20);
      g.setColor(16737792);
      g.fillRect(x + barImagesB[11].getWidth(), y + barImagesB[6].getHeight() / 3, 89, barImagesB[11].getHeight());
      g.setColor(16776960);
      g.fillRect(x + barImagesB[11].getWidth(), y + barImagesB[6].getHeight() / 3 + 1, 89, barImagesB[11].getHeight() - 2);
      g.setColor(0);
      g.fillRect(x + barImagesB[11].getWidth() + 1, y + barImagesB[6].getHeight() / 3 + 2, 87, barImagesB[11].getHeight() - 2 - 2);
      g.drawRegion(barImagesB[11], 0, 0, barImagesB[11].getWidth(), barImagesB[11].getHeight(), 2, x + barImagesB[11].getWidth() + 89, y + barImagesB[6].getHeight() / 3, 20);
      g.setClip(x + barImagesB[11].getWidth() - 3, y + barImagesB[6].getHeight() / 3 + 2, barImagesB[7].getWidth() * current / max, barImagesB[7].getHeight() >> 1);
      g.drawRegion(barImagesB[7], 0, 0 + index * barImagesB[7].getHeight() / 3, barImagesB[7].getWidth(), barImagesB[7].getHeight() / 3, 0, x + barImagesB[11].getWidth() - 3, y + barImagesB[6].getHeight() / 3 + 2, 20);
      clipScreen(g);
      g.drawRegion(barImagesB[12], 0, 0 + index * barImagesB[12].getHeight() / 3, barImagesB[12].getWidth(), barImagesB[12].getHeight() / 3, 0, x - 15, y + 12, 20);
   }

   public void handleKey(int keyCode) {
      int idx;
      int itemIdx;
      switch(selectedTab) {
      case 0:
         if(slotPositions[0] >= 0) {
            if(keyCode == 2 || keyCode == 4096) {
               menuCursor = ++menuCursor > 5?1:menuCursor;
            }

            if(keyCode == 1 || keyCode == 64) {
               menuCursor = --menuCursor < 1?5:menuCursor;
            }

            if(keyCode == 131072 && !isVisible() && isActive()) {
               GameCanvas.wasActive = true;
               Rules.gameEngine.control.state = 0;
               close();
               System.gc();
               if(Rules.musicOn) {
                  SoundManager.playMusic(2, -1);
               }
            }

            if(keyCode == 65536 || keyCode == 1048576 || keyCode == 512) {
               selectedTab = menuCursor;
               this.loadStateAssets(selectedTab);
               unloadStateImages();
            }
         }
         break;
      case 1:
         if((keyCode == 4 || keyCode == 256) && !isVisible() && isActive()) {
            listIndex = 0;
         }

         if((keyCode == 8 || keyCode == 1024) && !isVisible() && isActive()) {
            listIndex = 1;
            refreshOwnedGear();
         }

         if((keyCode == 1 || keyCode == 64 || keyCode == 2 || keyCode == 4096) && listIndex == 1 && !isVisible() && isActive()) {
            detailIndex = 1 - detailIndex;
         }

         if((keyCode == 65536 || keyCode == 1048576 || keyCode == 512) && listIndex == 1 && !isVisible() && isActive()) {
            if(!Rules.unequipItem(detailIndex) && ownedGear[detailIndex] != null) {
               Rules.equipItem(ownedGear[detailIndex], detailIndex);
               Rules.gameEngine.player.subtractValue(ownedGear[detailIndex].getTitle(), "1");
            }

            refreshOwnedGear();
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            this.unloadStateAssets(1);
            this.changeState(0);
         }
         break;
      case 2:
         if(keyCode == 131072 && !isVisible() && isActive()) {
            this.unloadStateAssets(2);
            this.changeState(0);
         }
         break;
      case 3:
         if((keyCode == 4 || keyCode == 256) && !isVisible() && isActive()) {
            if(!Rules.detailOpen) {
               if(Rules.autoPercentOpen) {
                  Rules.autoPercent -= 30;
                  if(Rules.autoPercent < 5) {
                     Rules.autoPercent = 5;
                  }
               } else {
                  Rules.refreshItemList(1);
                  Rules.listCursor = 0;
                  Rules.listOffset = 0;
               }
            }
         }

         if((keyCode == 8 || keyCode == 1024) && !isVisible() && isActive()) {
            if(!Rules.detailOpen) {
               if(Rules.autoPercentOpen) {
                  Rules.autoPercent += 30;
                  if(Rules.autoPercent > 95) {
                     Rules.autoPercent = 95;
                  }
               } else {
                  Rules.refreshItemList(1);
                  Rules.listCursor = 0;
                  Rules.listOffset = 0;
               }
            }
         }

         if((keyCode == 1 || keyCode == 64) && !isVisible() && isActive()) {
            if(Rules.detailOpen) {
               --Rules.optionCursor;
               if(Rules.optionCursor < 0) {
                  Rules.optionCursor = 0;
               }
            } else if(!Rules.autoPercentOpen) {
               --Rules.listCursor;
               if(Rules.listCursor < 0) {
                  Rules.listCursor = 0;
                  --Rules.listOffset;
                  if(Rules.listOffset < 0) {
                     Rules.listOffset = 0;
                  }
               }
            }
         }

         if((keyCode == 2 || keyCode == 4096) && !isVisible() && isActive()) {
            if(Rules.detailOpen) {
               ++Rules.optionCursor;
               if(Rules.optionCursor > Rules.optionLabels.length - 1) {
                  Rules.optionCursor = Rules.optionLabels.length - 1;
               }
            } else if(!Rules.autoPercentOpen) {
               ++Rules.listCursor;
               if(Rules.listCursor > 3) {
                  idx = Rules.itemList.size();
                  itemIdx = idx / 4;
                  int type = 0;
                  if(itemIdx != 0) {
                     type = 4 - itemIdx;
                  }

                  if(idx > 4 && Rules.listOffset < idx - 4) {
                     ++Rules.listOffset;
                     if(Rules.listOffset > idx) {
                        Rules.listOffset = idx;
                     }
                  }

                  Rules.listCursor = 3;
               }
            }
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            if(Rules.detailOpen) {
               Rules.detailOpen = false;
            } else if(Rules.autoPercentOpen) {
               Rules.autoPercentOpen = false;
            } else {
               this.unloadStateAssets(3);
               this.changeState(0);
            }
         }

         if((keyCode == 65536 || keyCode == 1048576 || keyCode == 512) && !isVisible() && isActive()) {
            idx = Rules.listOffset + Rules.listCursor;
            System.out.println(new StringBuffer("选中的ID=").append(idx).toString());
            if(idx >= 0 && idx < Rules.itemList.size()) {
               ItemView item = (ItemView)Rules.itemList.elementAt(idx);
               itemIdx = 0;
               if(item.getHpBonus() != -1 && item.getMpBonus() != -1) {
                  itemIdx = 1;
               }

               if(item.getKind() == 0 || item.getKind() == 5) {
                  if(Rules.detailOpen || Rules.autoPercentOpen) {
                     if(Rules.autoPercentOpen) {
                        if(item.getHpBonus() != -1) {
                           Rules.autoHealSetting = new StringBuffer(String.valueOf(item.getTitle())).append(",").append(Rules.autoPercent).toString();
                        } else if(item.getMpBonus() != -1) {
                           Rules.autoManaSetting = new StringBuffer(String.valueOf(item.getTitle())).append(",").append(Rules.autoPercent).toString();
                        }

                        Rules.restoreAutoPotions();
                        Rules.autoPercentOpen = false;
                     } else {
                        if(itemIdx != 0 || item.getKind() == 5) {
                           if(Rules.optionCursor == 0) {
                              Rules.useItem(idx, 0);
                              Rules.detailOpen = false;
                           } else if(Rules.optionCursor == 1) {
                              Rules.detailOpen = false;
                           }
                        } else if(Rules.optionCursor == 0) {
                           if(item.getHpBonus() != -1) {
                              Rules.autoPercent = Rules.autoHealThreshold;
                           } else if(item.getMpBonus() != -1) {
                              Rules.autoPercent = Rules.autoManaThreshold;
                           }

                           Rules.autoPercentOpen = true;
                           Rules.detailOpen = false;
                        } else if(Rules.optionCursor == 1) {
                           Rules.useItem(idx, 0);
                           Rules.detailOpen = false;
                        } else if(Rules.optionCursor == 2) {
                           Rules.detailOpen = false;
                        }

                        System.out.println(new StringBuffer("名称=").append(item.getName()).toString());
                        System.out.println(new StringBuffer("Ename=").append(item.getTitle()).toString());
                     }
                  } else {
                     Rules.optionCursor = 0;
                     if(item.getKind() != 5) {
                        Rules.optionLabels = itemIdx != 0?Rules.confirmLabels:Rules.settingsLabels;
                     } else {
                        Rules.optionLabels = Rules.confirmLabels;
                     }

                     Rules.detailOpen = true;
                  }
               }
            }
         }
         break;
      case 4:
         if(keyCode == 131072 && !isVisible() && isActive()) {
            this.unloadStateAssets(4);
            this.changeState(0);
         }
         break;
      case 5:
         if((keyCode == 2 || keyCode == 4096) && !isVisible() && isActive()) {
            listOffset = ++listOffset > 4?0:listOffset;
         }

         if((keyCode == 1 || keyCode == 64) && !isVisible() && isActive()) {
            listOffset = --listOffset < 0?4:listOffset;
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            this.unloadStateAssets(5);
            this.changeState(0);
         }

         if((keyCode == 65536 || keyCode == 1048576 || keyCode == 512) && !isVisible() && isActive()) {
            switch(listOffset) {
            case 0:
               GameCanvas.wasActive = true;
               Rules.gameEngine.control.state = 0;
               this.unloadStateAssets(5);
               close();
               System.gc();
               if(Rules.musicOn) {
                  SoundManager.playMusic(2, -1);
               }
               break;
            case 1:
               selectedTab = 6;
               this.loadStateAssets(selectedTab);
               break;
            case 2:
               selectedTab = 7;
               actionLevel = Rules.musicVolume;
               this.loadStateAssets(selectedTab);
               break;
            case 3:
               selectedTab = 8;
               this.skillLevel = 1;
               skillPager = new TextPager(MainMenuScreen.controlsText, 130, 200, 10, smallFont);
               this.loadStateAssets(selectedTab);
               break;
            case 4:
               this.bgType = 1;
               this.loadBackground();
               this.resetPage();
               selectedTab = 13;
            }
         }
         break;
      case 6:
         if(keyCode == 2 && !isVisible() && isActive()) {
            menuIndex = ++menuIndex > 2?0:menuIndex;
         } else if(keyCode == 1 && !isVisible() && isActive()) {
            menuIndex = --menuIndex < 0?2:menuIndex;
         } else if((keyCode == 1048576 || keyCode == 512 || keyCode == 65536) && !isVisible() && isActive()) {
            Rules.levelLoaded = true;
            Rules.loadGame(menuIndex);
            close();
         }

         if(keyCode == 16 && !isVisible() && isActive()) {
            Rules.clearSaveSlot(menuIndex);
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            menuIndex = 0;
            this.unloadStateAssets(6);
            selectedTab = 5;
         }
         break;
      case 7:
         if(actionIndex == 0) {
            if((keyCode == 4 || keyCode == 256) && !isVisible() && isActive()) {
               actionLevel = --actionLevel < 0?0:actionLevel;
            }

            if((keyCode == 8 || keyCode == 1024) && !isVisible() && isActive()) {
               actionLevel = ++actionLevel > 4?4:actionLevel;
            }

            SoundManager.volume = actionLevel;
            SoundManager.stopMusic();
            if(SoundManager.volume > 0) {
               Rules.musicOn = true;
            } else {
               Rules.musicOn = false;
               SoundManager.stopMusic();
            }
         }

         if((keyCode == 65536 || keyCode == 1048576) && !isVisible() && isActive()) {
            actionIndex = 0;
            this.unloadStateAssets(7);
            selectedTab = 5;
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            actionIndex = 0;
            this.unloadStateAssets(7);
            selectedTab = 5;
         }
         break;
      case 8:
         if(keyCode == 1 || keyCode == 64) {
            this.skillLevel = --this.skillLevel < 1?1:this.skillLevel;
         } else if(keyCode == 2 || keyCode == 4096) {
            this.skillLevel = ++this.skillLevel > skillPager.getPageCount()?skillPager.getPageCount():this.skillLevel;
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            this.unloadStateAssets(8);
            selectedTab = 5;
         }
         break;
      case 10:
         if(keyCode == 1 && !isVisible() && isActive()) {
            tabIndex = --tabIndex < 0?2:tabIndex;
         } else if(keyCode == 2 && !isVisible() && isActive()) {
            tabIndex = ++tabIndex > 2?0:tabIndex;
         } else if((keyCode == 1048576 || keyCode == 512 || keyCode == 65536) && !isVisible() && isActive()) {
            Rules.saveGame(tabIndex);
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            unloadHeroImages();
            close();
         }
         break;
      case 11:
         if(keyCode == 4 || keyCode == 256) {
            if(!Rules.quantityOpen) {
               shopCursorC = --shopCursorC < 0?4:shopCursorC;
            } else {
               --Rules.tradeQuantity;
               if(Rules.tradeQuantity < 1) {
                  Rules.tradeQuantity = 1;
               }
            }
         } else if(keyCode == 8 || keyCode == 1024) {
            if(!Rules.quantityOpen) {
               shopCursorC = ++shopCursorC > 4?0:shopCursorC;
            } else {
               ++Rules.tradeQuantity;
               if(shopCursorA == 0) {
                  if(Rules.tradeQuantity > 99) {
                     Rules.tradeQuantity = 99;
                  }
               } else {
                  itemIdx = 5 * shopCursorB + shopCursorC + Rules.rowPage * 5;
                  if(itemIdx >= 0 && itemIdx < Rules.itemList.size()) {
                     ItemView item = (ItemView)Rules.itemList.elementAt(itemIdx);
                     if(Rules.tradeQuantity > item.getAmount()) {
                        Rules.tradeQuantity = item.getAmount();
                     }
                  }
               }
            }
         } else if(keyCode == 1 || keyCode == 64) {
            if(!Rules.quantityOpen) {
               --shopCursorB;
               if(shopCursorB < 0) {
                  shopCursorB = 0;
                  --Rules.rowPage;
                  if(Rules.rowPage < 0) {
                     Rules.rowPage = 0;
                  }
               }
            } else {
               --Rules.confirmCursor;
               if(Rules.confirmCursor < 0) {
                  Rules.confirmCursor = 0;
               }
            }
         } else if(keyCode == 2 || keyCode == 4096) {
            if(!Rules.quantityOpen) {
               ++shopCursorB;
               if(shopCursorB > 2) {
                  shopCursorB = 2;
                  idx = shopCursorA == 0 ? Rules.shopItemList.size() : Rules.itemList.size();
                  itemIdx = idx / 5;
                  if(idx % 5 != 0) {
                     ++itemIdx;
                  }

                  ++Rules.rowPage;
                  if(Rules.rowPage > itemIdx - 1) {
                     Rules.rowPage = itemIdx - 1;
                  }
               }
            } else {
               ++Rules.confirmCursor;
               if(Rules.confirmCursor > Rules.confirmButtons.length - 1) {
                  Rules.confirmCursor = Rules.confirmButtons.length - 1;
               }
            }
         }

         if(keyCode == 16) {
            if(!Rules.quantityOpen) {
               shopCursorA = ++shopCursorA > 1?0:shopCursorA;
               shopCursorB = 0;
               shopCursorC = 0;
               Rules.rowPage = 0;
               if(shopCursorA == 1) {
                  Rules.refreshItemList(5);
               }
            }
         } else if(keyCode == 65536 || keyCode == 1048576 || keyCode == 512) {
            idx = 5 * shopCursorB + shopCursorC + Rules.rowPage * 5;
            if(Rules.quantityOpen) {
               if(Rules.confirmCursor == 0) {
                  if(shopCursorA == 0) {
                     if(idx >= 0 && idx < Rules.shopItemList.size()) {
                        if(Rules.buyItem((ItemView)Rules.shopItemList.elementAt(idx), Rules.tradeQuantity)) {
                           System.out.println("购买成功");
                           Rules.tradeQuantity = 1;
                           Rules.quantityOpen = false;
                        } else {
                           System.out.println("金额不足");
                        }
                     }

                     System.out.println(new StringBuffer("买|index = ").append(5 * shopCursorB + shopCursorC + Rules.rowPage * 5).toString());
                  } else {
                     if(idx >= 0 && idx < Rules.itemList.size()) {
                        if(Rules.sellItem((ItemView)Rules.itemList.elementAt(idx), Rules.tradeQuantity)) {
                           System.out.println("卖出成功");
                           Rules.tradeQuantity = 1;
                           Rules.quantityOpen = false;
                           Rules.refreshItemList(5);
                        } else {
                           System.out.println("没有那么多？");
                        }
                     }

                     System.out.println(new StringBuffer("卖|index = ").append(5 * shopCursorB + shopCursorC + Rules.rowPage * 5).toString());
                  }

                  System.out.println(new StringBuffer().append(Rules.tradeQuantity).toString());
               } else {
                  Rules.tradeQuantity = 1;
                  Rules.quantityOpen = false;
               }
            } else if(shopCursorA == 0) {
               if(idx >= 0 && idx < Rules.shopItemList.size()) {
                  Rules.confirmCursor = 0;
                  Rules.tradeQuantity = 1;
                  Rules.quantityOpen = true;
               }
            } else if(idx >= 0 && idx < Rules.itemList.size()) {
               Rules.confirmCursor = 0;
               Rules.tradeQuantity = 1;
               Rules.quantityOpen = true;
            }
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            if(Rules.quantityOpen) {
               Rules.quantityOpen = false;
            } else {
               shopCursorB = 0;
               shopCursorC = 0;
               Rules.rowPage = 0;
               unloadShopImages();
               close();
            }
         }
         break;
      case 12:
         if(keyCode == 65536 || keyCode == 1048576 || keyCode == 512) {
            Rules.gameEngine.control.state = 0;
            close();
            System.gc();
            if(Rules.musicOn) {
               SoundManager.playMusic(2, -1);
            }
         }
         break;
      case 13:
         if(keyCode == 65536) {
            Rules.returnToMenu();
            close();
         }

         if(keyCode == 131072) {
            selectedTab = 5;
         }
      }

   }

   private boolean loadStateAssets(int tabId) {
      int i;
      switch(tabId) {
      case 1:
         if(barImagesB == null) {
            barImagesB = new Image[15];

            for(i = 0; i < barImagesB.length; ++i) {
               barImagesB[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_N_").append(i).append(".png").toString());
            }
         }

         if(barAdorn == null) {
            barAdorn = ImageUtil.loadImage("/GameUI/skillAdorn.png");
         }

         if(barBox == null) {
            barBox = ImageUtil.loadImage("/GameUI/D_bg_1.png");
         }

         listIndex = 0;
         return barImagesA != null && barAdorn != null && barBox != null;
      case 2:
         if(rowImages == null) {
            rowImages = new Image[3];

            for(i = 0; i < rowImages.length; ++i) {
               rowImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_SK_").append(i).append(".png").toString());
            }
         }

         if(barBox == null) {
            barBox = ImageUtil.loadImage("/GameUI/D_bg_1.png");
         }

         return rowImages != null && barBox != null;
      case 3:
         if(cardImages == null) {
            cardImages = new Image[3];
            cardImages[0] = ImageUtil.loadImage("/GameUI/G_M_E_1.png");

            for(i = 1; i < 2; ++i) {
               cardImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_IT_").append(i).append(".png").toString());
            }

            cardImages[2] = ImageUtil.loadImage("/GameUI/opNext.png");
         }

         if(barBox == null) {
            barBox = ImageUtil.loadImage("/GameUI/D_bg_1.png");
         }

         Rules.refreshItemList(1);
         Rules.listCursor = 0;
         Rules.listOffset = 0;
         return cardImages != null && barAdorn != null;
      case 4:
         if(pageLabels == null) {
            pageLabels = new Image[3];

            for(i = 0; i < pageLabels.length; ++i) {
               pageLabels[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_T_").append(i).append(".png").toString());
            }
         }

         this.hintPager = null;
         Rules.computeRank();
         if(Rules.rankValue > 0) {
            this.hintPager = new TextPager(Rules.gameEngine.getText(106 + Rules.rankValue), 135, 140, 10, smallFont);
         }

         return pageLabels != null;
      case 5:
         if(barImagesA == null) {
            barImagesA = new Image[2];

            for(i = 0; i < barImagesA.length; ++i) {
               barImagesA[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_S_").append(i).append(".png").toString());
            }
         }

         return barImagesA != null;
      case 6:
         if(listImages == null) {
            listImages = new Image[3];
            listImages[0] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
            listImages[1] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");

            for(i = 2; i < listImages.length; ++i) {
               listImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_S_L_").append(i).append(".png").toString());
            }
         }

         return listImages != null;
      case 7:
         if(actionImages == null) {
            actionImages = new Image[9];
            actionImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");

            for(i = 1; i < actionImages.length; ++i) {
               actionImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_S_S_").append(i).append(".png").toString());
            }
         }

         return actionImages != null;
      case 8:
         if(panelImages == null) {
            panelImages = new Image[3];
            panelImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
            panelImages[1] = ImageUtil.loadImage("/GameUI/G_M_S_H.png");
            panelImages[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
         }

         return panelImages != null;
      }

      return false;
   }

   private void unloadStateAssets(int tabId) {
      int i;
      switch(tabId) {
      case 1:
         if(barImagesB != null) {
            for(i = 0; i < barImagesB.length; ++i) {
               barImagesB[i] = null;
            }

            barImagesB = null;
         }

         if(barAdorn != null) {
            barAdorn = null;
         }

         if(barBox != null) {
            barBox = null;
         }
         break;
      case 2:
         if(rowImages != null) {
            for(i = 0; i < rowImages.length; ++i) {
               rowImages[i] = null;
            }

            rowImages = null;
         }

         if(barBox != null) {
            barBox = null;
         }
         break;
      case 3:
         if(cardImages != null) {
            for(i = 0; i < cardImages.length; ++i) {
               cardImages[i] = null;
            }

            cardImages = null;
         }

         if(barBox != null) {
            barBox = null;
         }
         break;
      case 4:
         if(pageLabels != null) {
            for(i = 0; i < pageLabels.length; ++i) {
               pageLabels[i] = null;
            }

            pageLabels = null;
         }

         this.hintPager = null;
         break;
      case 5:
         if(barImagesA != null) {
            for(i = 0; i < barImagesA.length; ++i) {
               barImagesA[i] = null;
            }

            barImagesA = null;
         }
         break;
      case 6:
         if(listImages != null) {
            for(i = 0; i < listImages.length; ++i) {
               listImages[i] = null;
            }

            listImages = null;
         }
         break;
      case 7:
         if(actionImages != null) {
            for(i = 0; i < actionImages.length; ++i) {
               actionImages[i] = null;
            }

            actionImages = null;
         }
         break;
      case 8:
         if(panelImages != null) {
            for(i = 0; i < panelImages.length; ++i) {
               panelImages[i] = null;
            }

            panelImages = null;
         }
         break;
      default:
         break;
      }

   }

   private static boolean loadRimImages() {
      if(rimImages == null) {
         rimImages = new Image[3];

         for(int i = 0; i < rimImages.length; ++i) {
            rimImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/rim_1_").append(i).append(".png").toString());
         }
      }

      return rimImages != null;
   }

   private static void unloadRimImages() {
      if(rimImages != null) {
         for(int i = 0; i < rimImages.length; ++i) {
            rimImages[i] = null;
         }

         rimImages = null;
      }

   }

   /** The first owned gear of each equipment slot shown on status page 1 (slot n holds item kind n + 1). */
   private static void refreshOwnedGear() {
      for(int slot = 0; slot < ownedGear.length; ++slot) {
         ownedGear[slot] = null;
         for(int i = 0; i < Rules.itemIds.length && ownedGear[slot] == null; ++i) {
            String count = Rules.gameEngine.player.getValue(Rules.itemIds[i]);
            if(Rules.statBlocks[i].getKind() == slot + 1 && count != null && Integer.parseInt(count) > 0) {
               ownedGear[slot] = new ItemView(Rules.statBlocks[i], Integer.parseInt(count), Rules.itemIds[i], (slot == 0 ? Rules.gearNames : Rules.skillNames)[Rules.statBlocks[i].getMov()]);
            }
         }
      }
   }

   public static void drawFrameStatic(Graphics g, int x, int y, int width, int height, int bgColor) {
      g.setColor(bgColor);
      g.fillRect(x, y, width, height);
      g.setClip(x, y, width, height);
      if(loadRimImages()) {
         int i;
         for(i = 0; i < width / rimImages[0].getWidth(); ++i) {
            g.drawImage(rimImages[0], x + i * rimImages[0].getWidth(), y, 20);
            g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(), rimImages[0].getHeight(), 3, x + i * rimImages[0].getWidth(), y + height - rimImages[0].getHeight(), 20);
         }

         for(i = 0; i < height / rimImages[0].getHeight(); ++i) {
            g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(), rimImages[0].getHeight(), 6, x, y + i * rimImages[0].getWidth(), 20);
            g.drawRegion(rimImages[0], 0, 0, rimImages[0].getWidth(), rimImages[0].getHeight(), 5, x + width - rimImages[0].getHeight(), y + i * rimImages[0].getWidth(), 20);
         }

         g.drawImage(rimImages[1], x, y, 20);
         g.drawRegion(rimImages[1], 0, 0, rimImages[1].getWidth(), rimImages[1].getHeight(), 3, x + width - rimImages[1].getWidth(), y + height - rimImages[1].getHeight(), 20);
         g.drawImage(rimImages[2], x + width - rimImages[2].getWidth(), y, 20);
         g.drawRegion(rimImages[2], 0, 0, rimImages[2].getWidth(), rimImages[2].getHeight(), 3, x, y + height - rimImages[2].getHeight(), 20);
      }

      clipScreen(g);
   }

   private static boolean loadHeroImages() {
      if(heroImages == null) {
         heroImages = new Image[3];
         heroImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
         heroImages[1] = ImageUtil.loadImage("/GameUI/G_S_1.png");
         heroImages[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
      }

      return heroImages != null;
   }

   private static void unloadHeroImages() {
      if(heroImages != null) {
         for(int i = 0; i < heroImages.length; ++i) {
            heroImages[i] = null;
         }

         heroImages = null;
      }

      unloadRimImages();
   }

   private void drawHeroPanel(Graphics g) {
      if(loadHeroImages()) {
         ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
         drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
         g.drawImage(heroImages[1], 120 + slideOffset, 80, 17);

         for(int i = 0; i < 3; ++i) {
            if(i != tabIndex) {
               g.setColor(16737792);
               g.fillRect(41 + slideOffset, 106 + i * 48, 158, 43);
               g.setColor(934292);
               g.drawString(new StringBuffer(String.valueOf(this.recordNames[i])).append("：").append(Rules.saveSlots[i][0]).toString(), 49 + slideOffset, 109 + i * 48, 0);
               g.drawString(new StringBuffer(String.valueOf(this.timeLabel)).append("：").append(Rules.formatPlayTime(i)).toString(), 49 + slideOffset, 128 + i * 48, 0);
            } else {
               g.setColor(6684672);
               g.fillRect(42 + slideOffset, 107 + i * 48, 159, 44);
               g.setColor(6684672);
               g.fillRect(41 + slideOffset, 106 + i * 48, 158, 43);
               ImageUtil.drawHighlightFrame(g, heroImages[0], 40 + slideOffset, 105 + tabIndex * 48, 160, 45);
               g.drawRegion(heroImages[2], 0, 0, heroImages[2].getWidth() >> 1, heroImages[2].getHeight(), 2, 192 + slideOffset - this.arrowOffsetB, 122 + tabIndex * 48, 20);
               g.drawRegion(heroImages[2], 0, 0, heroImages[2].getWidth() >> 1, heroImages[2].getHeight(), 0, 40 + slideOffset + this.arrowOffsetB, 122 + tabIndex * 48, 20);
               g.setColor(65021);
               g.drawString(new StringBuffer(String.valueOf(this.recordNames[i])).append("：").append(Rules.saveSlots[i][0]).toString(), 40 + slideOffset + 9, 109 + i * 48, 0);
               g.drawString(new StringBuffer(String.valueOf(this.timeLabel)).append("：").append(Rules.formatPlayTime(i)).toString(), 40 + slideOffset + 9, 128 + i * 48, 0);
            }
         }

         this.arrowOffsetB = ++this.arrowOffsetB > 2?0:this.arrowOffsetB;
         slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
      }

   }

   private static boolean loadNumImages() {
      if(numImages == null) {
         numImages = new Image[4];

         for(int i = 0; i < numImages.length; ++i) {
            numImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/num_").append(i).append(".png").toString());
         }
      }

      if(dianImage == null) {
         dianImage = ImageUtil.loadImage("/GameUI/dian.png");
      }

      if(heroPropertyImage == null) {
         heroPropertyImage = ImageUtil.loadImage("/GameUI/HeroProperty.png");
      }

      return numImages != null;
   }

   private static boolean loadShopImages() {
      if(shopImages == null) {
         shopImages = new Image[4];
         shopImages[0] = ImageUtil.loadImage("/GameUI/G_M_SHOP_0.png");
         shopImages[1] = ImageUtil.loadImage("/GameUI/G_M_SHOP_1.png");
         shopImages[2] = ImageUtil.loadImage("/GameUI/D_bg_1.png");
         shopImages[3] = ImageUtil.loadImage("/GameUI/G_M_N_13.png");
      }

      if(commonBox == null) {
         commonBox = ImageUtil.loadImage("/GameUI/commomBox.png");
      }

      loadNumImages();
      return shopImages != null && shopImages != null && loadNumImages();
   }

   private static void unloadShopImages() {
      if(shopImages != null) {
         for(int i = 0; i < shopImages.length; ++i) {
            shopImages[i] = null;
         }

         shopImages = null;
      }

      unloadRimImages();
   }

   private void drawShopPanel(Graphics g) {
      if(loadShopImages()) {
         ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);

         int i;
         for(i = 0; i < 2; ++i) {
            g.drawImage(shopImages[i], 45 + i * shopImages[i].getWidth(), 45, 20);
         }

         drawFrameStatic(g, 27, 67, 185, 210, -26368);

         for(i = 0; i < 2; ++i) {
            if(i == shopCursorA) {
               g.drawImage(shopImages[i], 45 + i * shopImages[i].getWidth(), 45, 20);
            }
         }

         int col;
         for(i = 0; i < 3; ++i) {
            for(col = 0; col < 5; ++col) {
               if(i == shopCursorB && col == shopCursorC) {
                  g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 40 + shopCursorC * commonBox.getWidth() / 2 - 1, 83 + shopCursorB * (commonBox.getHeight() - 1) - 1, 20);
               } else {
                  g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 40 + col * commonBox.getWidth() / 2, 83 + i * (commonBox.getHeight() - 1), 20);
               }
            }
         }

         ImageUtil.drawPanelFrame(g, shopImages[2], 40, 180, 160, 40);
         ImageUtil.drawPanelFrame(g, shopImages[2], 40, 223, 160, 20);
         ItemView item = null;

         int slot;
         for(int row = 0; row < 3; ++row) {
            for(col = 0; col < 5; ++col) {
               slot = row * 5 + col;
               if(Rules.rowPage > 0) {
                  slot += Rules.rowPage * 5;
               }

               if(shopCursorA == 0) {
                  if(slot >= 0 && slot < Rules.shopItemList.size()) {
                     item = (ItemView)Rules.shopItemList.elementAt(slot);
                     item.paintSprite(g, 56 + col * commonBox.getWidth() / 2 + GameWorld.viewX, 111 + row * (commonBox.getHeight() - 1) + GameWorld.viewY);
                  }
               } else if(slot >= 0 && slot < Rules.itemList.size()) {
                  item = (ItemView)Rules.itemList.elementAt(slot);
                  item.paintSprite(g, 56 + col * commonBox.getWidth() / 2 + GameWorld.viewX, 111 + row * (commonBox.getHeight() - 1) + GameWorld.viewY);
                  item.drawIcon(g, 66 + col * commonBox.getWidth() / 2, 105 + row * (commonBox.getHeight() - 1));
               }
            }
         }

         if(item != null) {
            int index = 5 * shopCursorB + shopCursorC + Rules.rowPage * 5;
            ItemView selected = null;
            g.setClip(40, 182, 160, 37);
            if(shopCursorA == 0) {
               if(index >= 0 && index < Rules.shopItemList.size()) {
                  selected = (ItemView)Rules.shopItemList.elementAt(index);
                  selected.drawTopText(g, 44, 183);
               }
            } else if(index >= 0 && index < Rules.itemList.size()) {
               selected = (ItemView)Rules.itemList.elementAt(index);
               selected.drawBottomText(g, 44, 183);
            }

            g.setClip(0, 0, 240, 320);
            if(Rules.quantityOpen) {
               drawFrameStatic(g, 37, 75, 165, 105, -26368);
               g.setColor(16777215);
               int textX = 47;
               int textY = 83;
               int lineHeight = 18;
               if(shopCursorA == 0) {
                  g.drawString(new StringBuffer("单价:").append(selected.getBuyPrice()).toString(), textX, textY + 0 * lineHeight, 0);
                  g.drawString(new StringBuffer("购买总金额:").append(Rules.tradeQuantity * selected.getBuyPrice()).toString(), textX, textY + 1 * lineHeight, 0);
                  g.setColor(16711680);
                  g.drawString(new StringBuffer("购买数量:<< ").append(Rules.tradeQuantity).append(" >>").toString(), textX, textY + 2 * lineHeight, 0);
               } else {
                  g.drawString(new StringBuffer("单价:").append(selected.getRes()).toString(), textX, textY + 0 * lineHeight, 0);
                  g.drawString(new StringBuffer("出售总金额:").append(Rules.tradeQuantity * selected.getRes()).toString(), textX, textY + 1 * lineHeight, 0);
                  g.setColor(16711680);
                  g.drawString(new StringBuffer("出售数量:<< ").append(Rules.tradeQuantity).append(" >>").toString(), textX, textY + 2 * lineHeight, 0);
               }

               for(int button = 0; button < Rules.confirmButtons.length; ++button) {
                  if(Rules.confirmCursor == button) {
                     g.setColor(65419);
                  } else {
                     g.setColor(1065106);
                  }

                  g.drawString(Rules.confirmButtons[button], 121, textY + 3 * lineHeight + button * lineHeight, 17);
               }
            }
         }

         g.drawImage(shopImages[3], 60, 233, 3);
         g.drawImage(shopImages[3], 180, 233, 3);
         ImageUtil.drawLong(numImages[0], (long)gold, 120, 233, numImages[0].getWidth() / 10, 0, 2, 240, 320, g);
         ImageUtil.drawOutlinedString("按0键切换买/卖功能", g, 120, 248, 17, 999830, 16777215);
      }

   }
}
