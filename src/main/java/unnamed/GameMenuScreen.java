/*
 * Draws and drives the in-game overlays of a 240×320 MIDP screen: a paged dialog box (setParams,
 * then paintTop, with nextPage and hide), the hero HUD (loadHudImages, then drawHeroStats), and a
 * pause menu with many screens chosen by the static selectedTab. Most state is static and shared,
 * so cursors, slide offsets and image caches outlive any one instance. For the menu, changeState
 * picks an entry screen and loads its images, paint draws that screen each frame and advances its
 * slide-in, and handleKey moves cursors and switches screens. Screens are opened through
 * loadStateAssets and left through unloadStateAssets, which drop their images. Items, saves,
 * settings and skill icons come from the static Rules class and go back to it, and close ends the
 * menu and rewinds its state.
 */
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
   /**
    * Top-left corner of the dialog box in screen pixels, set by resetPage from bgType; the
    * return-to-title prompt also draws at this position.
    */
   public static int dialogX;
   public static int dialogY;
   /**
    * True while the dialog box is showing; it takes the result of loadBackground and is cleared by
    * hide. Most menu keys do nothing while it is true.
    */
   public static boolean visible;
   private static Image backgroundImage;
   private static Image headerImage;
   /**
    * Header selector after setParams has clamped it: 0 draws no header, a positive n draws header
    * image n above the box at its left edge, and a negative n draws image |n| mirrored at the
    * right edge.
    */
   private int signedHeaderIndex;
   /**
    * Dialog layout: 0 puts the box at the bottom of the screen over the scene; any other value
    * dims the screen and centres a framed box vertically.
    */
   private int bgType;
   private int headerIndex;
   private static String dialogText;
   /**
    * Splits dialogText into pages and is rebuilt on every resetPage; the page numbers passed to it
    * start at 1.
    */
   private static TextPager pager;
   private static TextPager helpPager;
   private static String[] pageLines;
   /**
    * Current dialog page, 1-based; nextPage keeps it no higher than the pager's page count.
    */
   public static int pageIndex;
   /**
    * System face, plain style, small size; line spacing for dialog, task and help text is derived
    * from its height.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   private int pageTimer;
   /**
    * Animation phase shared by the dialog's next-page arrow and the help screen's page arrow; each
    * advances it once per painted frame.
    */
   private int arrowBlink;
   public final int menuItemA;
   public final int menuItemB;
   public final int menuItemC;
   public TextPager hintPager;
   private static Image[] hudImages;
   private static Image opBar;
   private static Image commonBox;
   private static Image skillBox;
   private static Image skillKey;
   private static Image skillAdorn;
   private static Image nextArrow;
   /**
    * Frame index for each anger mark in the six-frame mark strip; index 0 is never read, so
    * entries 1 to 3 serve the marks. Every loadHudImages call recreates it zeroed.
    */
   private static int[] angerMarkFrames;
   /**
    * Hero values cached by drawBar on each HUD draw, so the status screen and the experience bar
    * can show them later.
    */
   private static int heroLevel;
   private static int heroMaxHp;
   private static int heroHp;
   private static int heroMaxMp;
   private static int heroMp;
   private static int heroAnger;
   private static int heroAngerCount;
   private static int heroMaxExp;
   private static int heroExp;
   private static int gold;
   private static int heroAtk;
   private static int heroDef;
   private static int heroDodge;
   private static int heroCrit;
   /**
    * True while the pause menu is open; paint draws nothing while it is false, and most keys are
    * ignored.
    */
   private static boolean active;
   private static Image[] menuImages;
   /**
    * Extra start offset per main-menu entry: each entry begins 5 px further left than the one
    * above, so the entries arrive one after another.
    */
   private static final int[] slotOffsets;
   /**
    * Current horizontal shift of each main-menu entry; resetState makes it negative (off screen)
    * and updateScroll raises it to 0.
    */
   private static int[] slotPositions;
   /**
    * Pixels the main-menu entries move this frame; starts at 20 and slows by 2 per frame down to
    * 2.
    */
   private static int slideSpeed;
   /**
    * Main-menu highlight, 1-based from 1 to 5; confirming sets selectedTab to this same number.
    */
   private static int menuCursor;
   /**
    * Shop side: 0 buys from Rules.shopItemList, 1 sells from Rules.itemList.
    */
   private static int shopTab;
   /**
    * Cursor cell in the visible shop grid, row 0 to 2 and column 0 to 4; Rules.shopRowOffset adds
    * the rows scrolled past.
    */
   private static int shopRow;
   private static int shopCol;
   private int blinkPhase;
   private int helpPage;
   private String[] recordNames;
   private String timeLabel;
   private String emptyLabel;
   /**
    * Highlight boxes for the settings screen as {x, y}, before its 30 px downward shift: the wide
    * volume box first, then the two smaller buttons.
    */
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
   /**
    * Which menu screen paint and handleKey serve: 0 main list, 1 status, 2 skills, 3 bag, 4 task
    * hint, 5 system list, 6 load, 7 settings, 8 help, 10 save, 11 shop, 12 resume screen, 13
    * return-to-title prompt.
    */
   public static int selectedTab;
   private static int systemCursor;
   /**
    * Status screen page: 0 shows hero stats, 1 shows the two equipment slots.
    */
   private static int statusPage;
   private static int bagList;
   /**
    * Equipment slot picked on status page 1, either 0 or 1; it places the red box and chooses what
    * confirm equips or removes.
    */
   private static int gearCursor;
   private static int detailPage;
   private static int bagTitleIndex;
   private static int settingsRow;
   /**
    * Volume shown on the settings screen, 0 to 4; each settings key copies it to
    * SoundManager.volume.
    */
   private static int volumeLevel;
   private static int settingsButton;
   private static int loadCursor;
   private static int saveCursor;
   private static boolean pendingFlag;
   private MainMenuScreen menuHandler;
   /**
    * Horizontal shift added to most panel drawing; it starts at 240, fully off the right edge, and
    * eases to 0.
    */
   private static int slideOffset;
   /**
    * Source of the slide step: it drops by 5 each frame and serves as the step until it falls
    * below 2, after which the step stays 2.
    */
   private static int slideTimer;
   private int cursorArrowOffset;
   private static Image[] systemImages;
   private static Image[] statusImages;
   private static Image barAdorn;
   private static Image barBox;
   private static Image[] skillImages;
   private static Image[] taskImages;
   private static Image[] itemImages;
   private static Image[] helpImages;
   private static Image[] loadImages;
   private static Image[] settingsImages;
   private static Image[] rimImages;
   private static Image[] saveImages;
   public static Image[] numImages;
   public static Image dianImage;
   public static Image heroPropertyImage;
   private static Image[] shopImages;
   /**
    * Per equipment slot, the first owned item of that slot's kind, filled by refreshOwnedGear and
    * previewed when nothing is equipped there.
    */
   private static ItemView[] ownedGear = new ItemView[2];
   private int volumeArrowOffset;
   private int slotArrowOffset;

   static {
      // Six offsets from 0 to -25 in steps of 5; slotPositions gets one entry per offset.
      slotOffsets = new int[]{0, -5, -10, -15, -20, -25};
      slotPositions = new int[slotOffsets.length];
   }

   /**
    * Fixes the ids, the three save-slot captions and the settings and item boxes, then loads the
    * digit images so the gold amount can be drawn as soon as a screen needs it.
    */
   public GameMenuScreen() {
      this.menuItemA = 11;
      this.menuItemB = 12;
      this.menuItemC = 13;
      this.helpPage = 1;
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

   /**
    * Restores the full 240×320 clip; every draw here that narrows the clip calls this afterwards,
    * so later drawing is not cut off.
    */
   public static void clipScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
   }

   /**
    * dialogText is replaced first; the two numeric strings then go through Integer.parseInt, so
    * non-numeric input throws NumberFormatException before any image loads. bgType keeps only its
    * magnitude. A header index above 10 becomes 0, meaning no header, while a negative one keeps
    * its sign to choose the mirrored side.
    */
   public void setParams(String text, String bgType, String signedHeaderIndex) {
      GameMenuScreen.dialogText = text;
      this.bgType = Math.abs(Integer.parseInt(bgType));
      int signedIndex = Integer.parseInt(signedHeaderIndex);
      this.signedHeaderIndex = signedIndex <= 10 ? signedIndex : 0;
      this.loadAll();
   }

   private void loadAll() {
      // The dialog counts as visible whenever loadBackground reports at least one of its two
      // images present.
      visible = this.loadBackground();
      this.resetPage();
   }

   private void resetPage() {
      // Type 0 sits at y 260; any other type is centred as (320 - height) >> 1, because >> binds
      // looser than -, so a 56 px background gives 132.
      dialogX = this.bgType == 0 ? 5 : 10;
      dialogY = this.bgType == 0 ? 260 : 320 - backgroundImage.getHeight() >> 1;
      pageIndex = 1;
      this.pageTimer = 0;
      if(pager != null) {
         pager = null;
      }

      // A fresh pager on every call keeps the page count in step with the current text; page 1 is
      // cached in pageLines for paintTop.
      pager = new TextPager(dialogText, 200, 60, 10, smallFont);
      pageLines = pager.getPage(pageIndex);
   }

   /**
    * Both images are dropped first, so a new bgType or header index always loads anew. The header
    * loads only for a nonzero index, using its magnitude in the file name. Returns true when
    * either image is non-null.
    */
   private boolean loadBackground() {
      if(backgroundImage != null) {
         backgroundImage = null;
      }

      if(backgroundImage == null) {
         // bgType picks the file; bgType 1 loads /GameUI/D_bg_1.png, the same file the menu
         // screens load as their panel background.
         backgroundImage = ImageUtil.loadImage(new StringBuffer("/GameUI/D_bg_").append(this.bgType).append(".png").toString());
      }

      if(headerImage != null) {
         headerImage = null;
      }

      if(headerImage == null && this.signedHeaderIndex != 0) {
         this.headerIndex = Math.abs(this.signedHeaderIndex);
         headerImage = ImageUtil.loadImage(new StringBuffer("/GameUI/D_h_").append(this.headerIndex).append(".png").toString());
      }

      return backgroundImage != null || headerImage != null;
   }

   public static boolean isVisible() {
      return visible;
   }

   /**
    * False before any pager exists; otherwise true while pageIndex is below the page count, for
    * example on page 2 of 3.
    */
   public static boolean hasNextPage() {
      return pager != null?pageIndex < pager.getPageCount():false;
   }

   public static int getPageIndex() {
      return pageIndex;
   }

   /**
    * Advances one page and stops at the last, so extra calls keep showing the final page; it does
    * nothing before the first setParams.
    */
   public static void nextPage() {
      if(pager != null) {
         ++pageIndex;
         pageIndex = pageIndex >= pager.getPageCount()?pager.getPageCount():pageIndex;
         pageLines = pager.getPage(pageIndex);
      }

   }

   /**
    * Hides the box and drops both dialog images; the pager and the cached lines are kept, so
    * hasNextPage still answers.
    */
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

   /**
    * Each line is drawn twice, first black at (x+1, y+1) and then white at (x, y), which gives a
    * drop shadow. Line i sits i × (font height + lineGap) below y. The anchor is passed through,
    * so 20 (top, left) or 17 (top, centre) sets the alignment. A null array draws nothing.
    */
   private void drawLines(Graphics g, int x, int y, String[] lines, int lineGap, int anchor) {
      if(lines == null) {
         return;
      } else {
         for(int i = 0; i < lines.length; ++i) {
            g.setColor(0);
            g.drawString(lines[i], x + 1, y + 1 + i * (smallFont.getHeight() + lineGap), anchor);
            g.setColor(16777215);
            g.drawString(lines[i], x, y + i * (smallFont.getHeight() + lineGap), anchor);
         }

      }
   }

   /**
    * Reads headerImage whenever signedHeaderIndex is nonzero, and reads nextArrow and pager in
    * every visible frame, so setParams and loadHudImages must both have run before the dialog is
    * shown.
    */
   public void paintTop(Graphics g) {
      g.setFont(Font.getFont(0, 0, 8));
      if(visible) {
         this.tick();
         if(this.bgType == 0) {
            g.drawImage(backgroundImage, dialogX, dialogY, 20);
            if(this.signedHeaderIndex > 0) {
               // Positive index: the header sits directly on top of the box, flush with its left
               // edge.
               g.drawImage(headerImage, dialogX, dialogY - headerImage.getHeight(), 20);
            } else if(this.signedHeaderIndex < 0) {
               // Transform 2 mirrors the header, and x = 240 - dialogX - width places it against
               // the right edge with the same margin the box has on the left.
               g.drawRegion(headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, 240 - dialogX - headerImage.getWidth(), dialogY - headerImage.getHeight(), 20);
            }

            this.drawLines(g, dialogX + 12, dialogY + 6, pageLines, 0, 20);
         } else {
            // Any other type dims the scene, frames a 220×55 box and centres the text at x 120
            // with anchor 17.
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, Integer.MIN_VALUE);
            ImageUtil.drawPanelFrame(g, backgroundImage, dialogX, dialogY, 220, 55);
            this.drawLines(g, 120, dialogY + 6, pageLines, 0, 17);
         }

         // Pages remain: the arrow scrolls inside a window one arrow in size, with two stacked
         // copies shifted down by arrowBlink so the window is always filled.
         if(pager.getPageCount() > 1 && getPageIndex() != pager.getPageCount()) {
            g.setClip(dialogX + 210, dialogY + 27 - nextArrow.getHeight() / 2, nextArrow.getWidth(), nextArrow.getHeight());

            for(int y = 0; y < 2; ++y) {
               g.drawImage(nextArrow, dialogX + 210, dialogY + 27 - nextArrow.getHeight() + y * nextArrow.getHeight() + this.arrowBlink, 20);
            }

            // Steps 2 px per frame and wraps to 0 once past half the arrow height; a 12 px arrow
            // shows offsets 0, 2, 4, 6 and then 0 again.
            this.arrowBlink += 2;
            this.arrowBlink = this.arrowBlink > nextArrow.getHeight() / 2?0:this.arrowBlink;
            clipScreen(g);
         } else {
            // Last page or single page: the arrow's top and bottom halves are drawn at 30 and 35
            // px below dialogY and bob together as arrowBlink cycles 0, 1, 2.
            g.drawRegion(nextArrow, 0, 0, nextArrow.getWidth(), nextArrow.getHeight() / 2, 0, dialogX + 210, dialogY + 35 - 5 + this.arrowBlink, 20);
            g.drawRegion(nextArrow, 0, nextArrow.getHeight() / 2, nextArrow.getWidth(), nextArrow.getHeight() / 2, 0, dialogX + 210, dialogY + 35 + this.arrowBlink, 20);
            this.arrowBlink = ++this.arrowBlink > 2?0:this.arrowBlink;
         }

      }
   }

   /**
    * Each HUD image loads once and then stays; hudImages holds the eight G_I_ frames used by index
    * in the draw methods. The anger-mark frames are reset on every call, even when the images are
    * already present. Must run before drawHeroStats and before any visible paintTop, as both
    * dereference these images.
    */
   public static void loadHudImages() {
      if(hudImages == null) {
         hudImages = new Image[8];

         for(int i = 0; i < 8; ++i) {
            hudImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_I_").append(i).append(".png").toString());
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

      angerMarkFrames = new int[4];

      for(int i = 0; i < angerMarkFrames.length; ++i) {
         angerMarkFrames[i] = 0;
      }

      if(nextArrow == null) {
         nextArrow = ImageUtil.loadImage("/GameUI/opNext.png");
      }

   }

   /**
    * Every value arrives as a decimal string and is drawn by magnitude, so a negative hp still
    * fills its bar; non-numeric text throws NumberFormatException. Order matters: drawBar stores
    * heroExp and heroMaxExp before drawButtons reads them for the experience bar.
    */
   public void drawHeroStats(Graphics g, String levelText, String maxHpText, String hpText, String maxMpText, String mpText, String angerText, String angerCountText, String maxExpText, String expText, String goldText, String atkText, String defText, String dodgeText, String critText) {
      if(!isVisible() && isActive()) {
         ;
      }

      this.drawBar(g, false, Math.abs(Integer.parseInt(levelText)), Math.abs(Integer.parseInt(maxHpText)), Math.abs(Integer.parseInt(hpText)), Math.abs(Integer.parseInt(maxMpText)), Math.abs(Integer.parseInt(mpText)), Math.abs(Integer.parseInt(angerText)), Math.abs(Integer.parseInt(angerCountText)), Math.abs(Integer.parseInt(maxExpText)), Math.abs(Integer.parseInt(expText)), Math.abs(Integer.parseInt(goldText)), Math.abs(Integer.parseInt(atkText)), Math.abs(Integer.parseInt(defText)), Math.abs(Integer.parseInt(dodgeText)), Math.abs(Integer.parseInt(critText)));
      ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 1, 0, 240, 320);
      drawButtons(g, false);
      // The auto-heal potion is shown only when an id is set and its item view exists; its count
      // digits go just up and right of the sprite.
      if(Rules.autoHealItemId != null && !Rules.autoHealItemId.equals("") && Rules.healItem != null) {
         Rules.healItem.paintSprite(g, 56 + GameWorld.viewX, 311 + GameWorld.viewY);
         Rules.healItem.drawAmountDigits(g, 66, 305);
      }

      if(Rules.autoManaItemId != null && !Rules.autoManaItemId.equals("") && Rules.manaItem != null) {
         Rules.manaItem.paintSprite(g, 184 + GameWorld.viewX, 311 + GameWorld.viewY);
         Rules.manaItem.drawAmountDigits(g, 194, 305);
      }

   }

   /**
    * Caches every hero value in the static fields the status screen reads, then draws the portrait
    * frame, anger gauge, level and HP/MP bars. The translucent path draws the same layout through
    * ImageUtil.applyAlpha with 150. maxHp and maxMp divide the bar widths, so both must be
    * nonzero.
    */
   private void drawBar(Graphics g, boolean translucent, int level, int maxHp, int hp, int maxMp, int mp, int anger, int angerCount, int maxExp, int exp, int gold, int atk, int def, int dodge, int crit) {
      heroLevel = level;
      heroMaxHp = maxHp;
      heroHp = hp;
      heroMaxMp = maxMp;
      heroMp = mp;
      heroAnger = anger;
      heroAngerCount = angerCount;
      heroMaxExp = maxExp;
      heroExp = exp;
      this.gold = gold;
      heroAtk = atk;
      heroDef = def;
      heroDodge = dodge;
      heroCrit = crit;
      if(translucent) {
         g.drawImage(ImageUtil.applyAlpha(hudImages[0], 150), 0, 0, 20);
         // Anger is a percentage that reveals the right-hand part of the gauge drawn at x 5: for a
         // 60 px gauge and anger 50 the clip starts at (6500 - 3000) / 100 = 35 and is 30 px wide,
         // showing the right half.
         g.setClip(((5 + hudImages[2].getWidth()) * 100 - anger * 100 / 100 * hudImages[2].getWidth()) / 100, 48, anger * 100 / 100 * hudImages[2].getWidth() / 100, hudImages[2].getHeight());
         g.drawImage(ImageUtil.applyAlpha(hudImages[2], 150), 5, 48, 20);
         clipScreen(g);
         g.drawImage(ImageUtil.applyAlpha(hudImages[3], 150), 66, 20, 20);
         ImageUtil.drawInt(ImageUtil.applyAlpha(hudImages[4], 150), level, 66 + hudImages[3].getWidth() + 2, 13, hudImages[4].getWidth() / 11, 0, 0, 240, 320, g);
         // hudImages[1] holds the HP bar in its top half and the MP bar in its bottom half; the
         // clip width hp × width / maxHp shows the filled share, so 30 of 120 hp on an 80 px bar
         // shows 20 px.
         g.setClip(77 + 4, 25 + 4, hudImages[1].getWidth() * hp / maxHp, hudImages[1].getHeight() >> 1);
         g.drawRegion(ImageUtil.applyAlpha(hudImages[1], 150), 0, 0, hudImages[1].getWidth(), hudImages[1].getHeight() >> 1, 0, 77 + 4, 25 + 4, 20);
         clipScreen(g);
         g.setClip(63, 48, hudImages[1].getWidth() * mp / maxMp, hudImages[1].getHeight() >> 1);
         g.drawRegion(ImageUtil.applyAlpha(hudImages[1], 150), 0, hudImages[1].getHeight() >> 1, hudImages[1].getWidth(), hudImages[1].getHeight() >> 1, 0, 63, 48, 20);
         clipScreen(g);
      } else {
         g.drawImage(hudImages[0], 0, 0, 20);
         // Same anger reveal as the translucent path, drawn without alpha.
         g.setClip(((5 + hudImages[2].getWidth()) * 100 - anger * 100 / 100 * hudImages[2].getWidth()) / 100, 48, anger * 100 / 100 * hudImages[2].getWidth() / 100, hudImages[2].getHeight());
         g.drawImage(hudImages[2], 5, 48, 20);
         clipScreen(g);
         drawLevel(g, level, 66, 10);
         g.setClip(77 + 4, 25 + 4, hudImages[1].getWidth() * hp / maxHp, hudImages[1].getHeight() >> 1);
         g.drawRegion(hudImages[1], 0, 0, hudImages[1].getWidth(), hudImages[1].getHeight() >> 1, 0, 77 + 4, 25 + 4, 20);
         clipScreen(g);
         g.setClip(63, 48, hudImages[1].getWidth() * mp / maxMp, hudImages[1].getHeight() >> 1);
         g.drawRegion(hudImages[1], 0, hudImages[1].getHeight() >> 1, hudImages[1].getWidth(), hudImages[1].getHeight() >> 1, 0, 63, 48, 20);
         clipScreen(g);
      }

      // Drawn last so the marks sit over the gauge.
      drawAngerMarks(g, translucent, angerCount);
   }

   /**
    * Draws count marks 25 px apart starting at x 77, each cut from a strip of six frames laid side
    * by side. Each call advances a mark's frame by one until it reaches 5, the last frame, where
    * it stays, so new marks play a short animation and then hold. count must not exceed 3, since
    * mark i reads angerMarkFrames[i] and that array has four entries.
    */
   private static void drawAngerMarks(Graphics g, boolean translucent, int count) {
      for(int i = 1; i <= count; ++i) {
         if(translucent) {
            g.drawRegion(ImageUtil.applyAlpha(hudImages[5], 150), 0 + angerMarkFrames[i] * hudImages[5].getWidth() / 6, 0, hudImages[5].getWidth() / 6, hudImages[5].getHeight(), 0, 52 + i * 25, 63, 20);
         } else {
            g.drawRegion(hudImages[5], 0 + angerMarkFrames[i] * hudImages[5].getWidth() / 6, 0, hudImages[5].getWidth() / 6, hudImages[5].getHeight(), 0, 52 + i * 25, 63, 20);
         }

         if(angerMarkFrames[i] > 5) {
            angerMarkFrames[i] = ++angerMarkFrames[i] > 4?5:5;
         } else {
            angerMarkFrames[i] = ++angerMarkFrames[i] > 5?5:angerMarkFrames[i];
         }
      }

   }

   /**
    * Three skill slots centred on x 120 with anchor 17 (top, horizontal centre): skill boxes at
    * 120 - w, 120 and 120 + w, where w is the skillBox width, the left half of commonBox behind
    * them at twice that spacing, and ornaments at the two outer ends.
    */
   private static void drawButtons(Graphics g, boolean translucent) {
      for(int i = 0; i < 3; ++i) {
         if(translucent) {
            g.drawRegion(ImageUtil.applyAlpha(commonBox, 150), 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 120 - skillBox.getWidth() * 2 + i * skillBox.getWidth() * 2, 320 - skillBox.getHeight() - 5, 17);
            g.drawImage(ImageUtil.applyAlpha(skillBox, 150), 120 - skillBox.getWidth() + i * skillBox.getWidth(), 320 - skillBox.getHeight() - 5, 17);
         } else {
            g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 120 - skillBox.getWidth() * 2 + i * skillBox.getWidth() * 2, 320 - skillBox.getHeight() - 5, 17);
            g.drawImage(skillBox, 120 - skillBox.getWidth() + i * skillBox.getWidth(), 320 - skillBox.getHeight() - 5, 17);
            g.drawImage(skillAdorn, 120 + 2 * skillBox.getWidth() + (skillBox.getWidth() >> 1) + 4, 320 - skillBox.getHeight() + 10 - 5, 17);
            // Transform 2 mirrors the ornament for the left end, so both ornaments face the slots.
            g.drawRegion(skillAdorn, 0, 0, skillAdorn.getWidth(), skillAdorn.getHeight(), 2, 120 - 3 * skillBox.getWidth() + (skillBox.getWidth() >> 1) - 5, 320 - skillBox.getHeight() + 10 - 5, 17);
         }
      }

      // Icons go 0, 2, 1 from left to right, so the middle slot shows icon 2.
      Rules.drawIcon(g, 0, 120 - skillBox.getWidth() + 0 * skillBox.getWidth(), 320 - skillBox.getHeight() + 3 - 5, 17);
      Rules.drawIcon(g, 2, 120 - skillBox.getWidth() + 1 * skillBox.getWidth(), 320 - skillBox.getHeight() + 3 - 5, 17);
      Rules.drawIcon(g, 1, 120 - skillBox.getWidth() + 2 * skillBox.getWidth(), 320 - skillBox.getHeight() + 3 - 5, 17);

      // skillKey is a strip of three key labels; label i is cut at i × width / 3 and placed under
      // slot i.
      for(int i = 0; i < 3; ++i) {
         if(translucent) {
            g.drawRegion(ImageUtil.applyAlpha(skillKey, 150), i * (skillKey.getWidth() / 3), 0, skillKey.getWidth() / 3, skillKey.getHeight(), 0, 120 - skillBox.getWidth() + i * skillBox.getWidth() + 7, 320 - skillBox.getHeight() + 20 - 5, 17);
         } else {
            g.drawRegion(skillKey, i * (skillKey.getWidth() / 3), 0, skillKey.getWidth() / 3, skillKey.getHeight(), 0, 120 - skillBox.getWidth() + i * skillBox.getWidth() + 7, 320 - skillBox.getHeight() + 20 - 5, 17);
         }
      }

      // Experience bar: the empty bottom half of hudImages[7] first, then the filled top half
      // clipped to heroExp / heroMaxExp of the bar width. Zero experience counts as 1, so a sliver
      // always shows; heroMaxExp must be nonzero.
      g.drawRegion(hudImages[7], 0, hudImages[7].getHeight() >> 1, hudImages[7].getWidth(), hudImages[7].getHeight() >> 1, 0, 122, 320 - hudImages[7].getHeight() / 2, 17);
      g.setClip(25 + hudImages[6].getWidth(), 320 - hudImages[7].getHeight() / 2, hudImages[7].getWidth() * (heroExp == 0?1:heroExp) / heroMaxExp, hudImages[7].getHeight() >> 1);
      g.drawRegion(hudImages[7], 0, 0, hudImages[7].getWidth(), hudImages[7].getHeight() >> 1, 0, 122, 320 - hudImages[7].getHeight() / 2, 17);
      clipScreen(g);
      // MIDP treats anchor 0 as top-left.
      g.drawImage(hudImages[6], 25, 320 - hudImages[6].getHeight(), 0);
   }

   /**
    * Opens the menu at an entry screen: 0 the main list with music stopped, 1 the save screen
    * sliding in from the right, 2 the buy side of the shop after Rules.refreshItemList(1), 3 the
    * resume screen with music stopped. active records whether the images that screen needs are
    * present; any other value changes nothing.
    */
   public void changeState(int state) {
      switch(state) {
      case 0:
         active = loadMenuImages();
         resetState();
         SoundManager.stopMusic();
         break;
      case 1:
         active = loadSaveImages();
         selectedTab = 10;
         slideOffset = 240;
         slideTimer = 50;
         break;
      case 2:
         active = loadSaveImages();
         selectedTab = 11;
         shopTab = 0;
         Rules.shopRowOffset = 0;
         Rules.refreshItemList(1);
         break;
      case 3:
         SoundManager.stopMusic();
         active = loadSaveImages();
         selectedTab = 12;
      }

   }

   /**
    * Loads the three main-menu strips and the bottom bar when missing and reports whether both are
    * present; paint calls it each frame, so freed strips come back when the list is shown again.
    */
   private static boolean loadMenuImages() {
      if(menuImages == null) {
         menuImages = new Image[3];

         for(int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_").append(i).append(".png").toString());
         }
      }

      if(opBar == null) {
         opBar = ImageUtil.loadImage("/GameUI/gameOp.png");
      }

      return menuImages != null && opBar != null;
   }

   /**
    * Drops the strip references so they can be collected; loadMenuImages rebuilds them on next
    * use.
    */
   private static void unloadMenuImages() {
      if(menuImages != null) {
         for(int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
         }

         menuImages = null;
      }

   }

   public static boolean isActive() {
      return active;
   }

   /**
    * active goes false first, then resetState rewinds every cursor (it loads the menu strips to
    * compute entry start positions), and only then are the strips dropped.
    */
   public static void close() {
      active = false;
      resetState();
      unloadMenuImages();
   }

   private static void resetState() {
      if(loadMenuImages()) {
         for(int i = 0; i < slotPositions.length; ++i) {
            // Each entry starts its strip width plus 5 px off the left edge, plus its slotOffsets
            // value: for a 100 px strip entry 0 starts at -105 and entry 2 at -115.
            slotPositions[i] = slotOffsets[i] - menuImages[0].getWidth() - 5;
         }
      }

      // Rewinds the slide-in speed, every menu cursor and page, and the panel slide back to
      // 240/50, then drops the rim images that drawFrameStatic reloads on demand.
      slideSpeed = 20;
      menuCursor = 1;
      selectedTab = 0;
      systemCursor = 0;
      statusPage = 0;
      bagTitleIndex = 1;
      gearCursor = 0;
      detailPage = 0;
      slideOffset = 240;
      slideTimer = 50;
      bagList = 0;
      settingsRow = 0;
      loadCursor = 0;
      pendingFlag = false;
      unloadRimImages();
   }

   /**
    * Runs on every painted menu frame, whatever the screen. Entry 0 starting at -105 takes nine
    * frames: -85, -67, -51, -37, -25, -15, -7, -1 and then 0, as the step shrinks 20, 18, 16 and
    * so on down to 4.
    */
   private static void updateScroll() {
      for(int i = 0; i < slotPositions.length; ++i) {
         slotPositions[i] = (slotPositions[i] += slideSpeed) > 0?0:slotPositions[i];
      }

      // The speed never drops below 2, so late entries keep moving until they reach 0.
      slideSpeed = (slideSpeed -= 2) < 2?2:slideSpeed;
   }

   /**
    * Each frame while active: advances the main-list slide, shades the screen with fillColorRect,
    * draws the screen chosen by selectedTab, and ends that screen by drawing the opBar strips with
    * ImageUtil.drawEdgeStrips.
    */
   public void paint(Graphics g) {
      g.setFont(Font.getFont(0, 0, 8));
      if(active) {
         updateScroll();
         ImageUtil.fillColorRect(g, 0, 0, 240, 320, 536870912);
         switch(selectedTab) {
         case 0:
            // Main list: rows come from vertical five-row strips, menuImages[0] plain and
            // menuImages[1] highlighted, and the highlighted row also gets its icon from the
            // five-column strip menuImages[2]. menuCursor is 1-based, hence the test against
            // menuCursor - 1.
            if(loadMenuImages()) {
               for(int i = 0; i < 5; ++i) {
                  if(i == menuCursor - 1) {
                     g.drawRegion(menuImages[1], 0, 0 + i * menuImages[1].getHeight() / 5, menuImages[1].getWidth(), menuImages[1].getHeight() / 5, 0, 5 + slotPositions[i], 110 + i * (menuImages[1].getHeight() / 5 + 10), 20);
                     // The icon sits 50 px right of its row and bobs by blinkPhase.
                     g.drawRegion(menuImages[2], 0 + i * menuImages[2].getWidth() / 5, 0, menuImages[2].getWidth() / 5, menuImages[2].getHeight(), 0, 5 + slotPositions[i] + 50, 105 + i * (menuImages[0].getHeight() / 5 + 10) + this.blinkPhase, 20);
                  } else {
                     g.drawRegion(menuImages[0], 0, 0 + i * menuImages[0].getHeight() / 5, menuImages[0].getWidth(), menuImages[0].getHeight() / 5, 0, 5 + slotPositions[i], 110 + i * (menuImages[0].getHeight() / 5 + 10), 20);
                  }
               }
            }

            // blinkPhase cycles 0, 1, 2.
            this.blinkPhase = ++this.blinkPhase > 2?0:this.blinkPhase;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 1:
            // Header 0 is drawn before the frame, and the selected page's header is drawn again
            // after it, so the chosen page tab appears in front of the panel.
            for(int i = 0; i < 2; ++i) {
               if(i < 1) {
                  g.drawImage(statusImages[i], 45 + i * statusImages[i].getWidth() + slideOffset, 45, 20);
               }
            }

            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);

            for(int i = 0; i < 2; ++i) {
               if(i == statusPage) {
                  g.drawImage(statusImages[i], 45 + i * statusImages[i].getWidth() + slideOffset, 45, 20);
               }
            }

            // Page 0 lays out the level, the HP, MP and EXP bars, attack, defence, dodge, crit and
            // gold.
            switch(statusPage) {
            case 0:
               g.setColor(16737792);
               g.fillRect(51 + slideOffset, 88, 137, 8);
               g.drawImage(barAdorn, 185 + slideOffset, 86, 20);
               g.drawRegion(barAdorn, 0, 0, barAdorn.getWidth(), barAdorn.getHeight(), 2, 53 - barAdorn.getWidth() + 2 + slideOffset, 86, 20);
               g.drawImage(statusImages[3], 60 + slideOffset, 81, 20);
               g.setColor(0);
               g.fillRect(41 + slideOffset, 112, statusImages[2].getWidth(), statusImages[2].getHeight());
               g.drawImage(statusImages[2], 40 + slideOffset, 111, 20);
               drawLevel(g, heroLevel, 125 + slideOffset, 85);
               // Index 0, 1 and 2 pick the HP, MP and EXP rows of the three-row progress strips.
               this.drawProgress(g, 0, heroMaxHp, heroHp, 101 + slideOffset, 103);
               this.drawProgress(g, 1, heroMaxMp, heroMp, 101 + slideOffset, 126);
               this.drawProgress(g, 2, heroMaxExp, heroExp, 101 + slideOffset, 150);
               g.drawImage(statusImages[4], 120 - statusImages[4].getWidth() + slideOffset, 184, 20);
               g.drawRegion(statusImages[4], 0, 0, statusImages[4].getWidth(), statusImages[4].getHeight(), 2, 120 + slideOffset, 184, 20);
               g.drawImage(barAdorn, 185 + slideOffset, 182, 20);
               g.drawRegion(barAdorn, 0, 0, barAdorn.getWidth(), barAdorn.getHeight(), 2, 53 - barAdorn.getWidth() + 2 + slideOffset, 182, 20);
               g.drawImage(statusImages[8], 120 + slideOffset, 180, 17);

               // Two rows of stat boxes, 82 px apart, each label a quarter of statusImages[5]: the
               // first row takes quarters 0 and 2 (attack and dodge), the second row quarters 1
               // and 3 (defence and crit).
               for(int i = 0; i < 2; ++i) {
                  ImageUtil.drawPanelFrame(g, barBox, 40 + i * 82 + slideOffset, 205, 35, 15);
                  ImageUtil.drawPanelFrame(g, barBox, 77 + i * 82 + slideOffset, 205, 40, 15);
                  g.drawRegion(statusImages[5], 0, 0 + i * statusImages[5].getHeight() / 2, statusImages[5].getWidth(), statusImages[5].getHeight() / 4, 0, 43 + i * 82 + slideOffset, 204, 20);
               }

               for(int i = 0; i < 2; ++i) {
                  ImageUtil.drawPanelFrame(g, barBox, 40 + i * 82 + slideOffset, 225, 35, 15);
                  ImageUtil.drawPanelFrame(g, barBox, 77 + i * 82 + slideOffset, 225, 40, 15);
                  g.drawRegion(statusImages[5], 0, statusImages[5].getHeight() / 4 + i * statusImages[5].getHeight() / 2, statusImages[5].getWidth(), statusImages[5].getHeight() / 4, 0, 43 + i * 82 + slideOffset, 224, 20);
               }

               ImageUtil.drawPanelFrame(g, barBox, 40 + slideOffset, 245, 159, 15);
               g.drawImage(statusImages[13], 60 + slideOffset, 252, 3);
               g.drawImage(statusImages[13], 180 + slideOffset, 252, 3);
               g.setColor(16187136);
               // Values use anchor 17, so each number is centred over its box.
               g.drawString(new StringBuffer().append(heroAtk).toString(), 97 + slideOffset, 204, 17);
               // rates are stored in tenths of a percent
               int dodgeWhole = heroDodge / 10;
               int dodgeTenth = heroDodge % 10;
               // heroDodge 125 prints as 12.5%.
               g.drawString(new StringBuffer().append(dodgeWhole).append(".").append(dodgeTenth).append("%").toString(), 179 + slideOffset, 204, 17);
               g.drawString(new StringBuffer().append(heroDef).toString(), 97 + slideOffset, 224, 17);
               int critWhole = heroCrit / 10;
               int critTenth = heroCrit % 10;
               g.drawString(new StringBuffer().append(critWhole).append(".").append(critTenth).append("%").toString(), 179 + slideOffset, 224, 17);
               // Gold is drawn from the first digit strip, each digit one tenth of its width.
               if(loadNumImages()) {
                  ImageUtil.drawLong(numImages[0], gold, 120 + slideOffset, 250, numImages[0].getWidth() / 10, 0, 2, 240, 320, g);
               }
               break;
            case 1:
               // Page 1: one block per equipment slot, 93 px apart, each with a header, a name
               // panel, a description panel and a level badge.
               for(int i = 0; i < 2; ++i) {
                  g.drawImage(statusImages[9 + i], 42 + slideOffset, 75 + i * 96, 20);
                  ImageUtil.drawPanelFrame(g, barBox, 46 + slideOffset, 96 + i * 93, 147, 36);
                  ImageUtil.drawPanelFrame(g, barBox, 46 + slideOffset, 133 + i * 93, 147, 36);
                  g.drawImage(statusImages[14], 45 + slideOffset, 96 + i * 93, 20);
                  drawLevel(g, 1, 130 + slideOffset, 81 + i * 93);
               }

               // Icons 3 and 4 from Rules.drawIcon mark the upper and lower equipment blocks.
               Rules.drawIcon(g, 3, 46 + slideOffset, 86, 0);
               Rules.drawIcon(g, 4, 46 + slideOffset, 179, 0);

               for(int i = 0; i < 2; ++i) {
                  // An equipped item wins; otherwise the spare found by refreshOwnedGear is
                  // previewed, and the right-aligned label (anchor 24) says which case applies.
                  ItemView gear = Rules.equippedItems[i] != null ? Rules.equippedItems[i] : ownedGear[i];
                  g.setColor(16777215);
                  g.drawString(Rules.equippedItems[i] != null ? "已装备" : "未装备", 188 + slideOffset, 100 + i * 93, 24);
                  if(gear != null) {
                     gear.paintSprite(g, 56 + slideOffset + GameWorld.viewX, 126 + i * 93 + GameWorld.viewY);
                     gear.drawName(g, 70 + slideOffset, 100 + i * 93);
                     // The description is clipped to its 147×36 panel.
                     g.setClip(46 + slideOffset, 133 + i * 93, 147, 36);
                     gear.drawDesc(g, 50 + slideOffset, 136 + i * 93);
                     clipScreen(g);
                  }
               }

               g.setColor(16711680);
               // Red box around the slot chosen by gearCursor, moving 93 px per slot.
               g.drawRect(45 + slideOffset, 95 + gearCursor * 93, 148, 74);
               break;
            default:
               break;
            }

            // Eases the panel in: slideTimer drops by 5 and is the step until it falls below 2,
            // then the step is 2. From 240 and 50 the shift goes 195, 155, 120, 90, 65, 45, 30,
            // 20, 15, 13, then down by 2 per frame until clamped at 0.
            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 0, 2, 240, 320);
            break;
         // Skills screen: two blocks 93 px apart, each with an icon cell, a name image and a stats
         // panel filled by Rules.drawSkillStats; the upper block shows skill 1 and the lower block
         // skill 0.
         case 2:
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.drawImage(skillImages[0], 45 + slideOffset, 45, 20);

            for(int i = 0; i < 2; ++i) {
               g.drawRegion(commonBox, commonBox.getWidth() / 2, 0, commonBox.getWidth() / 2, commonBox.getHeight(), 0, 43 + slideOffset, 83 + i * 93, 20);
               ImageUtil.drawPanelFrame(g, barBox, 77 + slideOffset, 83 + i * 93, 119, 32);
               ImageUtil.drawPanelFrame(g, barBox, 43 + slideOffset, 83 + commonBox.getHeight() + 2 + i * 93, 153, 58);
               g.drawImage(skillImages[1 + i], 85 + slideOffset, 87 + i * 93, 20);
            }

            Rules.drawIcon(g, 1, 46 + slideOffset, 86, 0);
            Rules.drawSkillStats(g, 1, 46 + slideOffset, 118, 0);
            Rules.drawIcon(g, 0, 46 + slideOffset, 179, 0);
            Rules.drawSkillStats(g, 0, 46 + slideOffset, 211, 0);
            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 0, 2, 240, 320);
            break;
         // Bag screen: four visible rows; Rules.listOffset is the first item shown and
         // Rules.listCursor the highlighted row 0 to 3, so the selected item is listOffset +
         // listCursor.
         case 3:
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.drawImage(itemImages[bagTitleIndex], itemImages[bagTitleIndex].getWidth() + slideOffset, 45, 20);

            int itemIdx;
            int row;
            for(row = 0; row < 4; ++row) {
               g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 43 + slideOffset, 82 + row * (commonBox.getHeight() + 5), 20);
               ImageUtil.drawPanelFrame(g, barBox, 43 + (commonBox.getWidth() >> 1) + 5 + slideOffset, 82 + row * (commonBox.getHeight() + 5), 116, commonBox.getHeight());
            }

            ImageUtil.drawPanelFrame(g, barBox, 40 + slideOffset, 230, 159, commonBox.getHeight() + 8);

            ItemView item;
            // Stops after four rows or at the end of the list; offset 2 with six items draws items
            // 2 to 5.
            for(itemIdx = Rules.listOffset; itemIdx < Rules.itemList.size(); ++itemIdx) {
               row = itemIdx - Rules.listOffset;
               if(row > 3) {
                  break;
               }

               item = (ItemView)Rules.itemList.elementAt(itemIdx);
               item.paintSprite(g, 59 + slideOffset + GameWorld.viewX, 110 + row * (commonBox.getHeight() + 5) + GameWorld.viewY);
               item.drawName(g, 84 + slideOffset, 95 + row * (commonBox.getHeight() + 5));
               item.drawAmount(g, 181 + slideOffset, 96 + row * (commonBox.getHeight() + 5), 24);
            }

            for(itemIdx = 0; itemIdx < 4; ++itemIdx) {
               // Arrow beside the cursor row, cut from the lower half of the arrow image and
               // bobbing by cursorArrowOffset.
               if(Rules.listCursor == itemIdx) {
                  g.drawRegion(itemImages[2], 0, itemImages[2].getHeight() >> 1, itemImages[2].getWidth(), itemImages[2].getHeight() >> 1, 0, 183 + slideOffset, 70 + this.cursorArrowOffset + 14 + itemIdx * (commonBox.getHeight() + 5), 0);
               }
            }

            // The selected item's description is clipped to the bottom panel and is skipped when
            // the list is empty or the index is outside it.
            itemIdx = Rules.listOffset + Rules.listCursor;
            g.setClip(40 + slideOffset, 232, 159, commonBox.getHeight() + 5);
            if(itemIdx >= 0 && itemIdx < Rules.itemList.size()) {
               item = (ItemView)Rules.itemList.elementAt(itemIdx);
               item.drawDesc(g, 45 + slideOffset, 234);
            }

            g.setClip(0, 0, 240, 320);
            // Option popup placed beside the cursor row, 20 px per option, with the chosen option
            // in red.
            if(Rules.detailOpen) {
               drawFrameStatic(g, 134 + slideOffset, 98 + Rules.listCursor * (commonBox.getHeight() + 5), 70, 80, -26368);

               for(row = 0; row < Rules.optionLabels.length; ++row) {
                  if(Rules.optionCursor == row) {
                     g.setColor(16711680);
                  } else {
                     g.setColor(1065106);
                  }

                  g.drawString(Rules.optionLabels[row], 134 + slideOffset + 35, 109 + Rules.listCursor * (commonBox.getHeight() + 5) + row * 20, 17);
               }
            }

            // cursorArrowOffset cycles 0, 1, 2, one step per frame.
            this.cursorArrowOffset = ++this.cursorArrowOffset > 2?0:this.cursorArrowOffset;
            // Auto-use percentage popup over the list: the fixed caption, Rules.autoPercent
            // between arrows, and two buttons in the bottom corners via anchors 36 (bottom, left)
            // and 40 (bottom, right).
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

            // Same slide-in easing as the other panels.
            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         // Task screen: the first page of hintPager, built in loadStateAssets from the rank; the
         // panel stays empty when no rank text was set.
         case 4:
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.drawImage(taskImages[0], 45 + slideOffset, 45, 20);
            ImageUtil.drawHighlightFrame(g, taskImages[2], 40 + slideOffset, 89, 160, 170);
            g.drawImage(taskImages[1], 120 + slideOffset, 80, 17);
            g.setColor(16737792);
            g.fillRect(51 + slideOffset, 100, 138, 148);
            if(this.hintPager != null) {
               String[] lines = this.hintPager.getPage(1);

               // Shadowed text: black one pixel down and right, then white, with lines spaced font
               // height + 1.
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
         // System screen: five rows from two five-row strips, plain and highlighted, with the
         // 0-based systemCursor. Missing images are reloaded each frame before drawing.
         case 5:
            drawFrameStatic(g, 52 + slideOffset, 85, 135, 150, -26368);
            if(this.loadStateAssets(selectedTab)) {
               for(int y = 0; y < 5; ++y) {
                  if(y == systemCursor) {
                     g.drawRegion(systemImages[1], 0, 0 + y * (systemImages[1].getHeight() / 5), systemImages[1].getWidth(), systemImages[1].getHeight() / 5, 0, 120 + slideOffset, 105 + y * (systemImages[1].getHeight() / 5 + 5), 17);
                  } else {
                     g.drawRegion(systemImages[0], 0, 0 + y * (systemImages[0].getHeight() / 5), systemImages[0].getWidth(), systemImages[0].getHeight() / 5, 0, 120 + slideOffset, 105 + y * (systemImages[0].getHeight() / 5 + 5), 17);
                  }
               }
            }

            slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 6:
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);

            // Load screen: three save slots 48 px apart; the slot under loadCursor gets a dark
            // fill, a highlight frame and two arrows. Each row shows its caption with
            // Rules.saveSlots[y][0] and the play time from Rules.formatPlayTime. These rows ignore
            // slideOffset.
            for(int y = 0; y < 3; ++y) {
               if(y != loadCursor) {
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
                  ImageUtil.drawHighlightFrame(g, loadImages[1], 40, 105 + loadCursor * 48, 160, 45);
                  // Transform 2 mirrors the arrow for the right side; as slotArrowOffset grows
                  // both arrows move toward the middle.
                  g.drawRegion(loadImages[0], 0, 0, loadImages[0].getWidth() >> 1, loadImages[0].getHeight(), 2, 192 - this.slotArrowOffset, 122 + loadCursor * 48, 20);
                  g.drawRegion(loadImages[0], 0, 0, loadImages[0].getWidth() >> 1, loadImages[0].getHeight(), 0, 40 + this.slotArrowOffset, 122 + loadCursor * 48, 20);
                  g.setColor(65021);
                  g.drawString(new StringBuffer(String.valueOf(this.recordNames[y])).append("：").append(Rules.saveSlots[y][0]).toString(), 49, 109 + y * 48, 0);
                  g.drawString(new StringBuffer(String.valueOf(this.timeLabel)).append("：").append(Rules.formatPlayTime(y)).toString(), 49, 128 + y * 48, 0);
               }
            }

            this.slotArrowOffset = ++this.slotArrowOffset > 2?0:this.slotArrowOffset;
            ImageUtil.drawOutlinedString("按0键删除记录", g, 120, 250, 17, 999830, 16777215);
            g.drawImage(loadImages[2], 120, 80, 17);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 7:
            // Settings screen: every element sits 30 px lower than buttonRects gives.
            int offsetY = 30;
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            g.setColor(558800);
            g.fillRect(41, 111 + offsetY, 158, 63);
            g.setColor(16737792);
            // Row 0 highlights the wide volume box; any other row highlights one of the two
            // smaller buttons, chosen by settingsButton.
            if(settingsRow == 0) {
               g.fillRect(this.buttonRects[settingsRow][0] + 1, this.buttonRects[settingsRow][1] + 1 + offsetY, 158, 63);
               ImageUtil.drawHighlightFrame(g, settingsImages[0], this.buttonRects[settingsRow][0], this.buttonRects[settingsRow][1] + offsetY, 160, 65);
            } else {
               g.fillRect(this.buttonRects[settingsButton + 1][0] + 1, this.buttonRects[settingsButton + 1][1] + 1 + offsetY, 78, 63);
               ImageUtil.drawHighlightFrame(g, settingsImages[0], this.buttonRects[settingsButton + 1][0], this.buttonRects[settingsButton + 1][1] + offsetY, 80, 65);
            }

            // Volume bars from (70, 180): four bars 14 px wide, each 5 px taller than the last.
            drawVolumeBars(g, 70, 150 + offsetY, 14, 5, 5, volumeLevel);
            // Arrows show only the directions the volume can still move: right only at 0, left
            // only at 4, both in between.
            if(settingsRow == 0) {
               switch(volumeLevel) {
               case 0:
                  g.drawRegion(settingsImages[8], settingsImages[8].getWidth() >> 1, 0, settingsImages[8].getWidth() >> 1, settingsImages[8].getHeight(), 0, 175 + this.volumeArrowOffset, 137 + offsetY, 20);
                  break;
               case 1:
               case 2:
               case 3:
                  g.drawRegion(settingsImages[8], settingsImages[8].getWidth() >> 1, 0, settingsImages[8].getWidth() >> 1, settingsImages[8].getHeight(), 2, 60 - this.volumeArrowOffset, 137 + offsetY, 20);
                  g.drawRegion(settingsImages[8], settingsImages[8].getWidth() >> 1, 0, settingsImages[8].getWidth() >> 1, settingsImages[8].getHeight(), 0, 175 + this.volumeArrowOffset, 137 + offsetY, 20);
                  break;
               case 4:
                  g.drawRegion(settingsImages[8], settingsImages[8].getWidth() >> 1, 0, settingsImages[8].getWidth() >> 1, settingsImages[8].getHeight(), 2, 60 - this.volumeArrowOffset, 137 + offsetY, 20);
               }

               // volumeArrowOffset cycles 0, 1, 2 and only advances while the volume row is
               // selected.
               this.volumeArrowOffset = ++this.volumeArrowOffset > 2?0:this.volumeArrowOffset;
            }

            g.drawImage(settingsImages[2], 50, 105 + offsetY, 20);
            g.drawImage(settingsImages[3], 170, 102 + offsetY, 20);
            g.drawImage(settingsImages[1], 120, 80, 17);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         // Help screen: the current help page centred at x 120; the page arrow uses transform 6 on
         // the last page and transform 5 before it, so it points the other way once no page
         // follows.
         case 8:
            ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
            drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
            ImageUtil.drawHighlightFrame(g, helpImages[0], 40, 89, 160, 170);
            g.drawImage(helpImages[1], 120, 80, 17);
            g.setColor(16737792);
            g.fillRect(51 + slideOffset, 100, 138, 148);
            this.drawLines(g, 120, 110, helpPager.getPage(this.helpPage), 0, 17);
            if(this.helpPage >= helpPager.getPageCount()) {
               g.drawRegion(helpImages[2], helpImages[2].getWidth() >> 1, 0, helpImages[2].getWidth() >> 1, helpImages[2].getHeight(), 6, 176, 235 + this.arrowBlink, 0);
            } else {
               g.drawRegion(helpImages[2], helpImages[2].getWidth() >> 1, 0, helpImages[2].getWidth() >> 1, helpImages[2].getHeight(), 5, 176, 235 + this.arrowBlink, 0);
            }

            this.arrowBlink = ++this.arrowBlink > 2?0:this.arrowBlink;
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 0, 2, 240, 320);
            break;
         case 10:
            this.drawSavePanel(g);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 11:
            this.drawShopPanel(g);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 2, 240, 320);
            break;
         case 12:
            // Resume screen: black, with its caption centred on (120, 160) by subtracting half its
            // measured width and half the font height.
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            String caption = "返回游戏";
            g.drawString(caption, 120 - g.getFont().stringWidth(caption) / 2, 160 - g.getFont().getHeight() / 2, 0);
            ImageUtil.drawEdgeStrips(g, opBar, 4, opBar.getHeight() / 4, 3, 0, 240, 320);
            break;
         case 13:
            // Return-to-title prompt: reuses the dialog background loaded with bgType 1 and its
            // position, shifted 13 px up.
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

   /**
    * Draws four bars, i = 1 to 4, each i × (width + 3) right of baseX and i × step taller, all
    * ending at baseY + height: with width 14, step 5 and height 5 at (70, 180), bar 1 spans x 87,
    * y 175 to 185 and bar 4 spans x 138, y 160 to 185. Each bar gets a two-colour outline.
    */
   private void drawVolumeBars(Graphics g, int baseX, int baseY, int width, int height, int step, int level) {
      for(int i = 1; i < 5; ++i) {
         g.setColor(64767);
         g.drawRect(baseX + i * (width + 3) + 1, baseY - i * step + 1, width - 2, height + i * step - 2);
         g.setColor(16776960);
         g.drawRect(baseX + i * (width + 3), baseY - i * step, width, height + i * step);

         // Bars 1 to level are filled inside their outlines, so level 0 leaves all four empty.
         for(int j = 1; j <= level; ++j) {
            g.setColor(64767);
            g.fillRect(baseX + j * (width + 3) + 1 + 1, baseY - j * step + 1 + 1, width - 2 - 1, height + j * step - 2 - 1);
         }
      }

   }

   /**
    * Level badge at (x, y), then the number 25 px right and 5 px higher, using a digit strip of 11
    * frames.
    */
   private static void drawLevel(Graphics g, int level, int x, int y) {
      g.drawImage(hudImages[3], x, y, 20);
      ImageUtil.drawInt(hudImages[4], level, x + 25, y - 5, hudImages[4].getWidth() / 11, 0, 0, 240, 320, g);
   }

   /**
    * One stat row: a label from row index of the three-row strip statusImages[6], a current/max
    * caption, a framed 89 px track, then the fill from statusImages[7] clipped to current × width
    * / max and an icon from statusImages[12]. max must be nonzero; 50 of 200 on an 88 px fill
    * shows 22 px.
    */
   private void drawProgress(Graphics g, int index, int max, int current, int x, int y) {
      g.drawRegion(statusImages[6], 0, 0 + index * statusImages[6].getHeight() / 3, statusImages[6].getWidth(), statusImages[6].getHeight() / 3, 0, x, y, 20);
      g.setColor(1193046);
      g.drawString(new StringBuffer(" ").append(current).append("/").append(max).toString(), x + 30, y, 20);
      g.drawImage(statusImages[11], x, y + statusImages[6].getHeight() / 3, 20);
      g.setColor(16737792);
      g.fillRect(x + statusImages[11].getWidth(), y + statusImages[6].getHeight() / 3, 89, statusImages[11].getHeight());
      g.setColor(16776960);
      g.fillRect(x + statusImages[11].getWidth(), y + statusImages[6].getHeight() / 3 + 1, 89, statusImages[11].getHeight() - 2);
      g.setColor(0);
      g.fillRect(x + statusImages[11].getWidth() + 1, y + statusImages[6].getHeight() / 3 + 2, 87, statusImages[11].getHeight() - 2 - 2);
      g.drawRegion(statusImages[11], 0, 0, statusImages[11].getWidth(), statusImages[11].getHeight(), 2, x + statusImages[11].getWidth() + 89, y + statusImages[6].getHeight() / 3, 20);
      g.setClip(x + statusImages[11].getWidth() - 3, y + statusImages[6].getHeight() / 3 + 2, statusImages[7].getWidth() * current / max, statusImages[7].getHeight() >> 1);
      g.drawRegion(statusImages[7], 0, 0 + index * statusImages[7].getHeight() / 3, statusImages[7].getWidth(), statusImages[7].getHeight() / 3, 0, x + statusImages[11].getWidth() - 3, y + statusImages[6].getHeight() / 3 + 2, 20);
      clipScreen(g);
      g.drawRegion(statusImages[12], 0, 0 + index * statusImages[12].getHeight() / 3, statusImages[12].getWidth(), statusImages[12].getHeight() / 3, 0, x - 15, y + 12, 20);
   }

   /**
    * Routes a key to the screen in selectedTab. Several codes share an action: 1/64 and 2/4096
    * step a cursor back and forward, 4/256 and 8/1024 move left and right, 65536, 1048576 and 512
    * confirm, 131072 backs out, and 16 is a screen-specific extra. Most branches also require the
    * dialog hidden and the menu active.
    */
   public void handleKey(int keyCode) {
      int idx;
      int itemIdx;
      switch(selectedTab) {
      case 0:
         // Keys are ignored until entry 0 has slid fully in.
         if(slotPositions[0] >= 0) {
            if(keyCode == 2 || keyCode == 4096) {
               // The cursor wraps: past 5 it returns to 1, and below 1 it goes to 5.
               menuCursor = ++menuCursor > 5?1:menuCursor;
            }

            if(keyCode == 1 || keyCode == 64) {
               menuCursor = --menuCursor < 1?5:menuCursor;
            }

            // Back resumes play: it flags GameCanvas.wasActive, resets the manager state, closes
            // the menu, asks for garbage collection and restarts music when it is on.
            if(keyCode == 131072 && !isVisible() && isActive()) {
               GameCanvas.wasActive = true;
               Rules.gameEngine.manager.state = 0;
               close();
               System.gc();
               if(Rules.musicOn) {
                  SoundManager.playMusic(2, -1);
               }
            }

            // Confirm opens screen 1 to 5 and drops the main-list strips, which paint reloads if
            // the list is shown again.
            if(keyCode == 65536 || keyCode == 1048576 || keyCode == 512) {
               selectedTab = menuCursor;
               this.loadStateAssets(selectedTab);
               unloadMenuImages();
            }
         }
         break;
      case 1:
         if((keyCode == 4 || keyCode == 256) && !isVisible() && isActive()) {
            statusPage = 0;
         }

         // Moving to the equipment page rescans the bag for spare gear.
         if((keyCode == 8 || keyCode == 1024) && !isVisible() && isActive()) {
            statusPage = 1;
            refreshOwnedGear();
         }

         if((keyCode == 1 || keyCode == 64 || keyCode == 2 || keyCode == 4096) && statusPage == 1 && !isVisible() && isActive()) {
            // Toggles between slot 0 and slot 1.
            gearCursor = 1 - gearCursor;
         }

         // Confirm first calls Rules.unequipItem on the slot; only when that returns false and a
         // spare exists is the spare equipped and one taken from its stored count. The spare list
         // is rebuilt either way.
         if((keyCode == 65536 || keyCode == 1048576 || keyCode == 512) && statusPage == 1 && !isVisible() && isActive()) {
            if(!Rules.unequipItem(gearCursor) && ownedGear[gearCursor] != null) {
               Rules.equipItem(ownedGear[gearCursor], gearCursor);
               Rules.gameEngine.player.subtractValue(ownedGear[gearCursor].getItemId(), "1");
            }

            refreshOwnedGear();
         }

         // Back drops this screen's images and returns to the main list through changeState(0),
         // which reruns resetState.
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
         // Left on the bag: with the percentage popup open it lowers the value by 30 with a floor
         // of 5 (50, then 20, then 5); otherwise it reloads the list and rewinds it. Nothing
         // happens while the option popup is open.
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

         // Right raises the percentage by 30 with a ceiling of 95 (50, then 80, then 95).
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

         // Up moves the option cursor inside the popup, or the row cursor, scrolling back one item
         // when it is already on row 0.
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

         // Down past row 3 keeps the cursor on row 3 and scrolls one item while more than four
         // items remain and some are hidden below; six items allow offsets 0 to 2.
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

         // Back closes the innermost layer first: the option popup, then the percentage popup,
         // then the screen.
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
            // Confirm acts only on items of kind 0 or 5 at a valid index. The reused itemIdx
            // becomes 1 for an item whose HP and MP bonuses are both set, that is, neither is -1.
            idx = Rules.listOffset + Rules.listCursor;
            System.out.println(new StringBuffer("选中的ID=").append(idx).toString());
            if(idx >= 0 && idx < Rules.itemList.size()) {
               ItemView item = (ItemView)Rules.itemList.elementAt(idx);
               itemIdx = 0;
               if(item.getHpBonus() != -1 && item.getMpBonus() != -1) {
                  itemIdx = 1;
               }

               if(item.getKind() == 0 || item.getKind() == 5) {
                  // With a popup open: the percentage popup stores "id,percent" as the heal or
                  // mana auto-use setting, applies it through Rules.restoreAutoPotions and closes.
                  if(Rules.detailOpen || Rules.autoPercentOpen) {
                     if(Rules.autoPercentOpen) {
                        if(item.getHpBonus() != -1) {
                           Rules.autoHealSetting = new StringBuffer(String.valueOf(item.getItemId())).append(",").append(Rules.autoPercent).toString();
                        } else if(item.getMpBonus() != -1) {
                           Rules.autoManaSetting = new StringBuffer(String.valueOf(item.getItemId())).append(",").append(Rules.autoPercent).toString();
                        }

                        Rules.restoreAutoPotions();
                        Rules.autoPercentOpen = false;
                     } else {
                        // Options for a two-bonus item or a kind 5 item: 0 uses it, 1 closes.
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
                        System.out.println(new StringBuffer("Ename=").append(item.getItemId()).toString());
                     }
                  } else {
                     // No popup yet: opens the option list from the top, choosing
                     // Rules.confirmLabels for two-bonus or kind 5 items and Rules.settingsLabels
                     // for the rest.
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
            // The system cursor wraps over 0 to 4.
            systemCursor = ++systemCursor > 4?0:systemCursor;
         }

         if((keyCode == 1 || keyCode == 64) && !isVisible() && isActive()) {
            systemCursor = --systemCursor < 0?4:systemCursor;
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            this.unloadStateAssets(5);
            this.changeState(0);
         }

         if((keyCode == 65536 || keyCode == 1048576 || keyCode == 512) && !isVisible() && isActive()) {
            // 0 resumes play the same way back does on the main list; 1 opens load, 2 settings
            // with the stored music volume, 3 help with a new pager from page 1, and 4 the
            // return-to-title prompt, which reloads and repositions the dialog background with
            // bgType 1.
            switch(systemCursor) {
            case 0:
               GameCanvas.wasActive = true;
               Rules.gameEngine.manager.state = 0;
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
               volumeLevel = Rules.musicVolume;
               this.loadStateAssets(selectedTab);
               break;
            case 3:
               selectedTab = 8;
               this.helpPage = 1;
               helpPager = new TextPager(MainMenuScreen.controlsText, 130, 200, 10, smallFont);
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
         // Load screen: the slot cursor wraps over 0 to 2 and only answers 1 and 2; confirm loads
         // the slot and closes the menu.
         if(keyCode == 2 && !isVisible() && isActive()) {
            loadCursor = ++loadCursor > 2?0:loadCursor;
         } else if(keyCode == 1 && !isVisible() && isActive()) {
            loadCursor = --loadCursor < 0?2:loadCursor;
         } else if((keyCode == 1048576 || keyCode == 512 || keyCode == 65536) && !isVisible() && isActive()) {
            Rules.levelLoaded = true;
            Rules.loadGame(loadCursor);
            close();
         }

         // Key 16 clears the slot under the cursor.
         if(keyCode == 16 && !isVisible() && isActive()) {
            Rules.clearSaveSlot(loadCursor);
         }

         // Back returns to the system list with the slot cursor rewound.
         if(keyCode == 131072 && !isVisible() && isActive()) {
            loadCursor = 0;
            this.unloadStateAssets(6);
            selectedTab = 5;
         }
         break;
      case 7:
         // Volume row: after any key here, even one that is not left or right, the volume is
         // applied, the music stops and Rules.musicOn follows whether the volume is above 0.
         if(settingsRow == 0) {
            if((keyCode == 4 || keyCode == 256) && !isVisible() && isActive()) {
               volumeLevel = --volumeLevel < 0?0:volumeLevel;
            }

            if((keyCode == 8 || keyCode == 1024) && !isVisible() && isActive()) {
               volumeLevel = ++volumeLevel > 4?4:volumeLevel;
            }

            SoundManager.volume = volumeLevel;
            SoundManager.stopMusic();
            if(SoundManager.volume > 0) {
               Rules.musicOn = true;
            } else {
               Rules.musicOn = false;
               SoundManager.stopMusic();
            }
         }

         // Confirm and back both return to the system list, resetting settingsRow to 0.
         if((keyCode == 65536 || keyCode == 1048576) && !isVisible() && isActive()) {
            settingsRow = 0;
            this.unloadStateAssets(7);
            selectedTab = 5;
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            settingsRow = 0;
            this.unloadStateAssets(7);
            selectedTab = 5;
         }
         break;
      case 8:
         // Help pages stay within 1 and the pager's count; these keys skip the visibility and
         // active checks.
         if(keyCode == 1 || keyCode == 64) {
            this.helpPage = --this.helpPage < 1?1:this.helpPage;
         } else if(keyCode == 2 || keyCode == 4096) {
            this.helpPage = ++this.helpPage > helpPager.getPageCount()?helpPager.getPageCount():this.helpPage;
         }

         if(keyCode == 131072 && !isVisible() && isActive()) {
            this.unloadStateAssets(8);
            selectedTab = 5;
         }
         break;
      case 10:
         // Save screen: the slot cursor wraps over 0 to 2 and confirm saves to it.
         if(keyCode == 1 && !isVisible() && isActive()) {
            saveCursor = --saveCursor < 0?2:saveCursor;
         } else if(keyCode == 2 && !isVisible() && isActive()) {
            saveCursor = ++saveCursor > 2?0:saveCursor;
         } else if((keyCode == 1048576 || keyCode == 512 || keyCode == 65536) && !isVisible() && isActive()) {
            Rules.saveGame(saveCursor);
         }

         // Back drops the save and rim images and closes the menu.
         if(keyCode == 131072 && !isVisible() && isActive()) {
            unloadSaveImages();
            close();
         }
         break;
      case 11:
         // Shop left and right: with the quantity popup closed the column wraps over 0 to 4; with
         // it open the quantity changes, never below 1, and at most 99 when buying or the owned
         // amount when selling.
         if(keyCode == 4 || keyCode == 256) {
            if(!Rules.quantityOpen) {
               shopCol = --shopCol < 0?4:shopCol;
            } else {
               --Rules.tradeQuantity;
               if(Rules.tradeQuantity < 1) {
                  Rules.tradeQuantity = 1;
               }
            }
         } else if(keyCode == 8 || keyCode == 1024) {
            if(!Rules.quantityOpen) {
               shopCol = ++shopCol > 4?0:shopCol;
            } else {
               ++Rules.tradeQuantity;
               if(shopTab == 0) {
                  if(Rules.tradeQuantity > 99) {
                     Rules.tradeQuantity = 99;
                  }
               } else {
                  // Selected item index = 5 × (row + shopRowOffset) + column, so row 2, column 3
                  // with offset 1 is item 18.
                  itemIdx = 5 * shopRow + shopCol + Rules.shopRowOffset * 5;
                  if(itemIdx >= 0 && itemIdx < Rules.itemList.size()) {
                     ItemView item = (ItemView)Rules.itemList.elementAt(itemIdx);
                     if(Rules.tradeQuantity > item.getAmount()) {
                        Rules.tradeQuantity = item.getAmount();
                     }
                  }
               }
            }
         } else if(keyCode == 1 || keyCode == 64) {
            // Up at row 0 scrolls back one row, down to offset 0; inside the popup it moves the
            // confirm cursor instead.
            if(!Rules.quantityOpen) {
               --shopRow;
               if(shopRow < 0) {
                  shopRow = 0;
                  --Rules.shopRowOffset;
                  if(Rules.shopRowOffset < 0) {
                     Rules.shopRowOffset = 0;
                  }
               }
            } else {
               --Rules.confirmCursor;
               if(Rules.confirmCursor < 0) {
                  Rules.confirmCursor = 0;
               }
            }
         } else if(keyCode == 2 || keyCode == 4096) {
            // Down at row 2 scrolls forward one row, up to the last row that holds items.
            if(!Rules.quantityOpen) {
               ++shopRow;
               if(shopRow > 2) {
                  shopRow = 2;
                  // Row count is size / 5 rounded up: 17 items give 3 full rows plus 1, so the
                  // offset stops at 3.
                  idx = shopTab == 0 ? Rules.shopItemList.size() : Rules.itemList.size();
                  itemIdx = idx / 5;
                  if(idx % 5 != 0) {
                     ++itemIdx;
                  }

                  ++Rules.shopRowOffset;
                  if(Rules.shopRowOffset > itemIdx - 1) {
                     Rules.shopRowOffset = itemIdx - 1;
                  }
               }
            } else {
               ++Rules.confirmCursor;
               if(Rules.confirmCursor > Rules.confirmButtons.length - 1) {
                  Rules.confirmCursor = Rules.confirmButtons.length - 1;
               }
            }
         }

         // Key 16 toggles buy and sell while no popup is open and rewinds the grid; the sell side
         // reloads Rules.itemList with 5.
         if(keyCode == 16) {
            if(!Rules.quantityOpen) {
               shopTab = ++shopTab > 1?0:shopTab;
               shopRow = 0;
               shopCol = 0;
               Rules.shopRowOffset = 0;
               if(shopTab == 1) {
                  Rules.refreshItemList(5);
               }
            }
         } else if(keyCode == 65536 || keyCode == 1048576 || keyCode == 512) {
            // Confirm inside the popup: button 0 buys or sells tradeQuantity of the selected item,
            // and success resets the quantity to 1 and closes the popup, with a sale also
            // reloading the list. Any other button cancels.
            idx = 5 * shopRow + shopCol + Rules.shopRowOffset * 5;
            if(Rules.quantityOpen) {
               if(Rules.confirmCursor == 0) {
                  if(shopTab == 0) {
                     if(idx >= 0 && idx < Rules.shopItemList.size()) {
                        if(Rules.buyItem((ItemView)Rules.shopItemList.elementAt(idx), Rules.tradeQuantity)) {
                           System.out.println("购买成功");
                           Rules.tradeQuantity = 1;
                           Rules.quantityOpen = false;
                        } else {
                           System.out.println("金额不足");
                        }
                     }

                     System.out.println(new StringBuffer("买|index = ").append(5 * shopRow + shopCol + Rules.shopRowOffset * 5).toString());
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

                     System.out.println(new StringBuffer("卖|index = ").append(5 * shopRow + shopCol + Rules.shopRowOffset * 5).toString());
                  }

                  System.out.println(new StringBuffer().append(Rules.tradeQuantity).toString());
               } else {
                  Rules.tradeQuantity = 1;
                  Rules.quantityOpen = false;
               }
            } else if(shopTab == 0) {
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

         // Back closes the popup if it is open; otherwise it rewinds the grid, drops the shop and
         // rim images and closes the menu.
         if(keyCode == 131072 && !isVisible() && isActive()) {
            if(Rules.quantityOpen) {
               Rules.quantityOpen = false;
            } else {
               shopRow = 0;
               shopCol = 0;
               Rules.shopRowOffset = 0;
               unloadShopImages();
               close();
            }
         }
         break;
      case 12:
         // Resume screen: confirm returns to play, with no visibility or active check.
         if(keyCode == 65536 || keyCode == 1048576 || keyCode == 512) {
            Rules.gameEngine.manager.state = 0;
            close();
            System.gc();
            if(Rules.musicOn) {
               SoundManager.playMusic(2, -1);
            }
         }
         break;
      case 13:
         // On the prompt only 65536 returns to the title; back goes to the system list.
         if(keyCode == 65536) {
            Rules.returnToMenu();
            close();
         }

         if(keyCode == 131072) {
            selectedTab = 5;
         }
      }

   }

   /**
    * Loads, when missing, the images the given screen draws, and reports whether they are present;
    * some screens also reset their cursor or data here. Screens without a case return false.
    */
   private boolean loadStateAssets(int tabId) {
      int i;
      switch(tabId) {
      case 1:
         // Status screen: fifteen G_M_N_ images, the ornament and the panel background, and the
         // page is reset to 0.
         if(statusImages == null) {
            statusImages = new Image[15];

            for(i = 0; i < statusImages.length; ++i) {
               statusImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_N_").append(i).append(".png").toString());
            }
         }

         if(barAdorn == null) {
            barAdorn = ImageUtil.loadImage("/GameUI/skillAdorn.png");
         }

         if(barBox == null) {
            barBox = ImageUtil.loadImage("/GameUI/D_bg_1.png");
         }

         statusPage = 0;
         return systemImages != null && barAdorn != null && barBox != null;
      case 2:
         if(skillImages == null) {
            skillImages = new Image[3];

            for(i = 0; i < skillImages.length; ++i) {
               skillImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_SK_").append(i).append(".png").toString());
            }
         }

         if(barBox == null) {
            barBox = ImageUtil.loadImage("/GameUI/D_bg_1.png");
         }

         return skillImages != null && barBox != null;
      case 3:
         if(itemImages == null) {
            itemImages = new Image[3];
            itemImages[0] = ImageUtil.loadImage("/GameUI/G_M_E_1.png");

            for(i = 1; i < 2; ++i) {
               itemImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_IT_").append(i).append(".png").toString());
            }

            itemImages[2] = ImageUtil.loadImage("/GameUI/opNext.png");
         }

         if(barBox == null) {
            barBox = ImageUtil.loadImage("/GameUI/D_bg_1.png");
         }

         // The bag list is reloaded and rewound every time the screen opens.
         Rules.refreshItemList(1);
         Rules.listCursor = 0;
         Rules.listOffset = 0;
         return itemImages != null && barAdorn != null;
      case 4:
         if(taskImages == null) {
            taskImages = new Image[3];

            for(i = 0; i < taskImages.length; ++i) {
               taskImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_T_").append(i).append(".png").toString());
            }
         }

         // hintPager is rebuilt only when Rules.computeRank leaves a positive rank, using text 106
         // + rank, so rank 1 reads text 107.
         this.hintPager = null;
         Rules.computeRank();
         if(Rules.rankValue > 0) {
            this.hintPager = new TextPager(Rules.gameEngine.getText(106 + Rules.rankValue), 135, 140, 10, smallFont);
         }

         return taskImages != null;
      case 5:
         if(systemImages == null) {
            systemImages = new Image[2];

            for(i = 0; i < systemImages.length; ++i) {
               systemImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_S_").append(i).append(".png").toString());
            }
         }

         return systemImages != null;
      case 6:
         if(loadImages == null) {
            loadImages = new Image[3];
            loadImages[0] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
            loadImages[1] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");

            for(i = 2; i < loadImages.length; ++i) {
               loadImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_S_L_").append(i).append(".png").toString());
            }
         }

         return loadImages != null;
      case 7:
         if(settingsImages == null) {
            settingsImages = new Image[9];
            settingsImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");

            for(i = 1; i < settingsImages.length; ++i) {
               settingsImages[i] = ImageUtil.loadImage(new StringBuffer("/GameUI/G_M_S_S_").append(i).append(".png").toString());
            }
         }

         return settingsImages != null;
      case 8:
         if(helpImages == null) {
            helpImages = new Image[3];
            helpImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
            helpImages[1] = ImageUtil.loadImage("/GameUI/G_M_S_H.png");
            helpImages[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
         }

         return helpImages != null;
      }

      return false;
   }

   /**
    * Drops the references loadStateAssets set for a screen so the images can be collected. barBox
    * is shared by screens 1 to 3, so leaving any of them drops it and the next one opened loads it
    * again.
    */
   private void unloadStateAssets(int tabId) {
      int i;
      switch(tabId) {
      case 1:
         if(statusImages != null) {
            for(i = 0; i < statusImages.length; ++i) {
               statusImages[i] = null;
            }

            statusImages = null;
         }

         if(barAdorn != null) {
            barAdorn = null;
         }

         if(barBox != null) {
            barBox = null;
         }
         break;
      case 2:
         if(skillImages != null) {
            for(i = 0; i < skillImages.length; ++i) {
               skillImages[i] = null;
            }

            skillImages = null;
         }

         if(barBox != null) {
            barBox = null;
         }
         break;
      case 3:
         if(itemImages != null) {
            for(i = 0; i < itemImages.length; ++i) {
               itemImages[i] = null;
            }

            itemImages = null;
         }

         if(barBox != null) {
            barBox = null;
         }
         break;
      case 4:
         if(taskImages != null) {
            for(i = 0; i < taskImages.length; ++i) {
               taskImages[i] = null;
            }

            taskImages = null;
         }

         this.hintPager = null;
         break;
      case 5:
         if(systemImages != null) {
            for(i = 0; i < systemImages.length; ++i) {
               systemImages[i] = null;
            }

            systemImages = null;
         }
         break;
      case 6:
         if(loadImages != null) {
            for(i = 0; i < loadImages.length; ++i) {
               loadImages[i] = null;
            }

            loadImages = null;
         }
         break;
      case 7:
         if(settingsImages != null) {
            for(i = 0; i < settingsImages.length; ++i) {
               settingsImages[i] = null;
            }

            settingsImages = null;
         }
         break;
      case 8:
         if(helpImages != null) {
            for(i = 0; i < helpImages.length; ++i) {
               helpImages[i] = null;
            }

            helpImages = null;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Three rim pieces for drawFrameStatic, loaded once and dropped by resetState and by the save
    * and shop exits.
    */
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
      // Clears each slot, then takes the first id in Rules.itemIds whose stat block kind is slot +
      // 1 and whose player count parses above 0. The name comes from Rules.gearNames for slot 0
      // and Rules.skillNames for slot 1, indexed by the block's icon index.
      for(int slot = 0; slot < ownedGear.length; ++slot) {
         ownedGear[slot] = null;
         for(int i = 0; i < Rules.itemIds.length && ownedGear[slot] == null; ++i) {
            String count = Rules.gameEngine.player.getValue(Rules.itemIds[i]);
            if(Rules.statBlocks[i].getKind() == slot + 1 && count != null && Integer.parseInt(count) > 0) {
               ownedGear[slot] = new ItemView(Rules.statBlocks[i], Integer.parseInt(count), Rules.itemIds[i], (slot == 0 ? Rules.gearNames : Rules.skillNames)[Rules.statBlocks[i].getIconIndex()]);
            }
         }
      }
   }

   /**
    * Fills the rectangle with bgColor, then tiles rim piece 0 inside a clip set to it: along the
    * top, the bottom rotated 180°, the left rotated 270° and the right rotated 90°. Corner pieces
    * 1 and 2 go at the top-left and top-right, with their 180° copies at the opposite corners. The
    * clip returns to the full screen at the end.
    */
   public static void drawFrameStatic(Graphics g, int x, int y, int width, int height, int bgColor) {
      g.setColor(bgColor);
      g.fillRect(x, y, width, height);
      g.setClip(x, y, width, height);
      if(loadRimImages()) {
         int i;
         // Tile count is width / tile width rounded down, so a 185 px frame with 16 px tiles
         // places 11 tiles.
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

   /**
    * Save screen images: the highlight frame, the title and the arrow, loaded once.
    */
   private static boolean loadSaveImages() {
      if(saveImages == null) {
         saveImages = new Image[3];
         saveImages[0] = ImageUtil.loadImage("/GameUI/G_M_T_2.png");
         saveImages[1] = ImageUtil.loadImage("/GameUI/G_S_1.png");
         saveImages[2] = ImageUtil.loadImage("/GameUI/G_M_S_S_8.png");
      }

      return saveImages != null;
   }

   private static void unloadSaveImages() {
      if(saveImages != null) {
         for(int i = 0; i < saveImages.length; ++i) {
            saveImages[i] = null;
         }

         saveImages = null;
      }

      unloadRimImages();
   }

   /**
    * Save screen body: laid out like the load screen, but every element follows slideOffset.
    */
   private void drawSavePanel(Graphics g) {
      if(loadSaveImages()) {
         ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);
         drawFrameStatic(g, 27 + slideOffset, 67, 185, 210, -26368);
         g.drawImage(saveImages[1], 120 + slideOffset, 80, 17);

         for(int i = 0; i < 3; ++i) {
            if(i != saveCursor) {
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
               ImageUtil.drawHighlightFrame(g, saveImages[0], 40 + slideOffset, 105 + saveCursor * 48, 160, 45);
               // Transform 2 mirrors the arrow for the right side; both arrows bob toward the
               // middle by slotArrowOffset.
               g.drawRegion(saveImages[2], 0, 0, saveImages[2].getWidth() >> 1, saveImages[2].getHeight(), 2, 192 + slideOffset - this.slotArrowOffset, 122 + saveCursor * 48, 20);
               g.drawRegion(saveImages[2], 0, 0, saveImages[2].getWidth() >> 1, saveImages[2].getHeight(), 0, 40 + slideOffset + this.slotArrowOffset, 122 + saveCursor * 48, 20);
               g.setColor(65021);
               g.drawString(new StringBuffer(String.valueOf(this.recordNames[i])).append("：").append(Rules.saveSlots[i][0]).toString(), 40 + slideOffset + 9, 109 + i * 48, 0);
               g.drawString(new StringBuffer(String.valueOf(this.timeLabel)).append("：").append(Rules.formatPlayTime(i)).toString(), 40 + slideOffset + 9, 128 + i * 48, 0);
            }
         }

         this.slotArrowOffset = ++this.slotArrowOffset > 2?0:this.slotArrowOffset;
         // Same slide-in easing as the other panels.
         slideOffset = (slideOffset -= (slideTimer -= 5) < 2?2:slideTimer) < 0?0:slideOffset;
      }

   }

   /**
    * Loads the four digit strips and two extra images when missing; only numImages decides the
    * result.
    */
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

   /**
    * Shop images plus commonBox and the digit strips; drawShopPanel calls this every frame, so it
    * loads only what is missing.
    */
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

   /**
    * Shop body: buy and sell headers, a 5 × 3 grid of cells, item sprites (with amounts on the
    * sell side), the selected item's description, the quantity popup and the gold total.
    */
   private void drawShopPanel(Graphics g) {
      if(loadShopImages()) {
         ImageUtil.fillColorRect(g, 0, 0, 240, 320, 1342177280);

         int i;
         for(i = 0; i < 2; ++i) {
            g.drawImage(shopImages[i], 45 + i * shopImages[i].getWidth(), 45, 20);
         }

         drawFrameStatic(g, 27, 67, 185, 210, -26368);

         for(i = 0; i < 2; ++i) {
            if(i == shopTab) {
               g.drawImage(shopImages[i], 45 + i * shopImages[i].getWidth(), 45, 20);
            }
         }

         int col;
         for(i = 0; i < 3; ++i) {
            for(col = 0; col < 5; ++col) {
               // The cursor cell is cut from the left half of commonBox and shifted 1 px up and
               // left; the other cells use the right half.
               if(i == shopRow && col == shopCol) {
                  g.drawRegion(commonBox, 0, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 40 + shopCol * commonBox.getWidth() / 2 - 1, 83 + shopRow * (commonBox.getHeight() - 1) - 1, 20);
               } else {
                  g.drawRegion(commonBox, commonBox.getWidth() >> 1, 0, commonBox.getWidth() >> 1, commonBox.getHeight(), 0, 40 + col * commonBox.getWidth() / 2, 83 + i * (commonBox.getHeight() - 1), 20);
               }
            }
         }

         ImageUtil.drawPanelFrame(g, shopImages[2], 40, 180, 160, 40);
         ImageUtil.drawPanelFrame(g, shopImages[2], 40, 223, 160, 20);
         ItemView item = null;

         int slot;
         // Cell (row, col) shows item row × 5 + col plus five per scrolled row, so offset 2 puts
         // items 10 to 24 on screen.
         for(int row = 0; row < 3; ++row) {
            for(col = 0; col < 5; ++col) {
               slot = row * 5 + col;
               if(Rules.shopRowOffset > 0) {
                  slot += Rules.shopRowOffset * 5;
               }

               if(shopTab == 0) {
                  if(slot >= 0 && slot < Rules.shopItemList.size()) {
                     item = (ItemView)Rules.shopItemList.elementAt(slot);
                     item.paintSprite(g, 56 + col * commonBox.getWidth() / 2 + GameWorld.viewX, 111 + row * (commonBox.getHeight() - 1) + GameWorld.viewY);
                  }
               } else if(slot >= 0 && slot < Rules.itemList.size()) {
                  item = (ItemView)Rules.itemList.elementAt(slot);
                  item.paintSprite(g, 56 + col * commonBox.getWidth() / 2 + GameWorld.viewX, 111 + row * (commonBox.getHeight() - 1) + GameWorld.viewY);
                  item.drawAmountDigits(g, 66 + col * commonBox.getWidth() / 2, 105 + row * (commonBox.getHeight() - 1));
               }
            }
         }

         // The description and popup appear only when at least one cell held an item; the buy side
         // uses drawDesc and the sell side drawSellDesc.
         if(item != null) {
            int index = 5 * shopRow + shopCol + Rules.shopRowOffset * 5;
            ItemView selected = null;
            // The description is clipped to the 160×37 area inside the upper info panel.
            g.setClip(40, 182, 160, 37);
            if(shopTab == 0) {
               if(index >= 0 && index < Rules.shopItemList.size()) {
                  selected = (ItemView)Rules.shopItemList.elementAt(index);
                  selected.drawDesc(g, 44, 183);
               }
            } else if(index >= 0 && index < Rules.itemList.size()) {
               selected = (ItemView)Rules.itemList.elementAt(index);
               selected.drawSellDesc(g, 44, 183);
            }

            g.setClip(0, 0, 240, 320);
            if(Rules.quantityOpen) {
               // Quantity popup: unit price, total and quantity rows 18 px apart, the quantity
               // line in red.
               drawFrameStatic(g, 37, 75, 165, 105, -26368);
               g.setColor(16777215);
               int textX = 47;
               int textY = 83;
               int lineHeight = 18;
               if(shopTab == 0) {
                  g.drawString(new StringBuffer("单价:").append(selected.getBuyPrice()).toString(), textX, textY + 0 * lineHeight, 0);
                  // The total is unit price × tradeQuantity, so 3 at 40 shows 120.
                  g.drawString(new StringBuffer("购买总金额:").append(Rules.tradeQuantity * selected.getBuyPrice()).toString(), textX, textY + 1 * lineHeight, 0);
                  g.setColor(16711680);
                  g.drawString(new StringBuffer("购买数量:<< ").append(Rules.tradeQuantity).append(" >>").toString(), textX, textY + 2 * lineHeight, 0);
               } else {
                  g.drawString(new StringBuffer("单价:").append(selected.getSellPrice()).toString(), textX, textY + 0 * lineHeight, 0);
                  g.drawString(new StringBuffer("出售总金额:").append(Rules.tradeQuantity * selected.getSellPrice()).toString(), textX, textY + 1 * lineHeight, 0);
                  g.setColor(16711680);
                  g.drawString(new StringBuffer("出售数量:<< ").append(Rules.tradeQuantity).append(" >>").toString(), textX, textY + 2 * lineHeight, 0);
               }

               // Confirm buttons are listed under the three text rows, centred at x 121, with the
               // one under Rules.confirmCursor in a highlight colour.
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

         // Gold total between two copies of shopImages[3], drawn centred on both axes with anchor
         // 3, followed by a centred outlined caption.
         g.drawImage(shopImages[3], 60, 233, 3);
         g.drawImage(shopImages[3], 180, 233, 3);
         ImageUtil.drawLong(numImages[0], gold, 120, 233, numImages[0].getWidth() / 10, 0, 2, 240, 320, g);
         ImageUtil.drawOutlinedString("按0键切换买/卖功能", g, 120, 248, 17, 999830, 16777215);
      }

   }
}
