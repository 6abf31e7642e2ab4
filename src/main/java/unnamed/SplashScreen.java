/*
 * Runs the startup splash: a logo screen, then a prompt asking whether to enable music, then a
 * scripted logo animation that hands control to the main menu. updateFrame draws through drawState
 * and then advances the timers, and handleKey takes key presses. The phase, frame index and flags
 * are static, so they are shared across instances. The sequence is START for about two seconds,
 * then ASK_AUDIO until OK or cancel, then DONE, where each updateFrame draws one frameTable row,
 * sleeps, and moves to the next row.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import main.huluwa;

public class SplashScreen
{
	
	public Image bannerImage = null;
	public Image soundAskImage = null;
	/**
	 * Static, so the phase is shared by all instances. -1 matches no case in drawState, so nothing
	 * is drawn until the constructor sets STATE_START.
	 */
	private static int state = -1;
	private static byte defaultLevel = 5;
    private static byte maxLevel = 3;
	public String resourcePath = "/logo";
	public Image logoImage = null;
	public Image hintImage = null;
	private static final int STATE_START = 0;
	private static final int STATE_ASK_AUDIO = 1;
	private static final int STATE_DONE = 2;
	/**
	 * These are defaults only; the constructor overwrites both with the codes it is given.
	 */
	public int okKeyCode = -6;
	public int cancelKeyCode = -7;
	private static final int[][] presets = {{0, 295, 48, 25}, {192, 295, 48, 25}};
	public int screenWidth;
	public int screenHeight;
	public static boolean musicEnabled = false;
        public static boolean playLogoAnim = false;
        public static boolean introActive = true;
        public static boolean awaitingInput = false;
        public static boolean introFinished = false;
		public static boolean transitionDone = false;
		private long introStartTime = 0L;
	public long lastFrameTime = 0L;
	/**
	 * Column x positions for drawFrame: the small set when screenWidth is under 240, the large set
	 * otherwise.
	 */
	public int[] xOffsetsSmall = new int[] {35, 88, 140};
    public int[] xOffsetsLarge = new int[] {48, 119, 191};
    public int[] yOffsets = new int[] {16, 14, 5, 1, -3, -2, 2};
    public int[] rowValues = new int[] {16, 12, 2, -8,-12};
	private static boolean soundAskAllowed = true;
	public Image logo51Image = null;
	public Image logo52Image = null;
	public Image backgroundImage = null;
	/**
	 * Its value is copied into the frameTable rows when an instance is built. Changing it later
	 * alters only the pacing pad in updateFrame, not the per-row delays.
	 */
	public static int frameDelay = 40;
	/**
	 * Index of the frameTable row drawn next. It is static, so constructing a new instance does
	 * not reset it.
	 */
	public static int frameIndex = 0;
	public Image[] logoFrames;
    /**
     * Phase tags for type-5 cells. drawFrame matches a cell's second value against them, drawing
     * logo51 for 18, logoFrames[5] for 15, logo52 for -2 and nothing for 0, so the four values
     * must stay distinct.
     */
    public int[] logo5Phases = new int[] {18, 15, -2, 0};
    public int rowHeight = 72;
	public static boolean showContinueHint = false;
	/**
	 * Each row is one animation step: three (type, y) pairs for columns 0 to 2 and a delay in ms
	 * at index 6. Type -1 hides a column, types 3 and 4 borrow column 0 or column 2's x, type 5
	 * uses the phase tags, and any other type draws logoFrames[type] centred at y+134. For
	 * example, row 0 draws logo2 at column 0's x and y 136, and holds for 500 ms.
	 */
	public int[][] frameTable = new int[][]{ 
			 { 2, yOffsets[6], 0, yOffsets[6],
				1, yOffsets[6], 500 },// 开始
			 
			 { 2, yOffsets[2], 0, yOffsets[2],
				1, yOffsets[2], frameDelay },// slide
			 
			 { 2, yOffsets[1], 0, yOffsets[1],
				1, yOffsets[1], frameDelay },// slide 
			 
			 {2,yOffsets[0],0,yOffsets[0],
			  1,yOffsets[0],frameDelay,2},// slide
			  
			  { -1, logo5Phases[0], -1, logo5Phases[0],-1,logo5Phases[0],
				 frameDelay }, 
			  { -1, logo5Phases[0], 5, logo5Phases[0],-1,logo5Phases[0],
				 frameDelay }, 
			  { -1, logo5Phases[0], 5, logo5Phases[1],-1,logo5Phases[0],
				 frameDelay }, 
			  { -1, logo5Phases[0], 5, logo5Phases[2],-1,logo5Phases[0],
				 frameDelay }, 
			  { -1, logo5Phases[0], 5, logo5Phases[3],-1,logo5Phases[0],
				 frameDelay }, 
			  { -1, logo5Phases[0], 5, logo5Phases[0],-1,logo5Phases[0],
				 frameDelay },
			  { -1, logo5Phases[0], 5, logo5Phases[1],5,logo5Phases[0],
				 frameDelay,1},
			  { -1, logo5Phases[0], 5, logo5Phases[2],5,logo5Phases[1],
				 frameDelay }, 
			  { 5, logo5Phases[0], 5, logo5Phases[3],5,logo5Phases[2],
				 frameDelay }, 
			 { 5,logo5Phases[1],5,logo5Phases[0],5,logo5Phases[3],
			      frameDelay }, 
			 { 5,logo5Phases[2],5,logo5Phases[1],5,logo5Phases[0],
			      frameDelay }, 
			 { 5,logo5Phases[3],5,logo5Phases[2],5,logo5Phases[1],
			      frameDelay }, 
			 { 5,logo5Phases[0],5,logo5Phases[3],5,logo5Phases[2],
			      frameDelay },
			  {5,logo5Phases[1],5,logo5Phases[0],5,logo5Phases[3],
				 frameDelay },
			 { 5,logo5Phases[2],2,yOffsets[0],5,logo5Phases[0],
			      frameDelay },
			 { 5,logo5Phases[3],2,yOffsets[1],5,logo5Phases[1],
			 	frameDelay },
			 { 5,logo5Phases[0],2,yOffsets[2],5,logo5Phases[2],
			 	frameDelay },
			 { 5,logo5Phases[1],2,yOffsets[3],5,logo5Phases[3],
			 	frameDelay },
			  { 5,logo5Phases[2],2,yOffsets[4],5,logo5Phases[0],
				 frameDelay },
			  { 5,logo5Phases[3],2,yOffsets[5],5,logo5Phases[1],
				 frameDelay },
			  { 3,yOffsets[0],2,yOffsets[6],5,logo5Phases[2],
				 frameDelay },
			  { 3,yOffsets[1],2,yOffsets[6],5,logo5Phases[3],
				 frameDelay },
			  {3,yOffsets[2],2,yOffsets[6],5,logo5Phases[0],
				 frameDelay },
			  { 3,yOffsets[3],2,yOffsets[6],5,logo5Phases[1],
				 frameDelay },
			  { 3,yOffsets[4],2,yOffsets[6],5,logo5Phases[2],
				 frameDelay },
			  { 3,yOffsets[5],2,yOffsets[6],5,logo5Phases[3],
				 frameDelay },
			  { 4,yOffsets[0],2,yOffsets[6],3,yOffsets[6],
				 frameDelay },
			  { 4,yOffsets[2],2,yOffsets[6],3,yOffsets[6],
				 frameDelay },
			  { 4,yOffsets[2],2,yOffsets[6],3,yOffsets[6],
				 frameDelay },
			 { 4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],
				   0 } // 末尾占位
		};
		/**
		 * Created and realized in startMusic, started or closed by applyMusicChoice, and closed in
		 * releaseResources.
		 */
		public Player midiPlayer;
        
    // 请求状态变化
    public void setState(int newState) {
        if(state != newState) {
            state = newState;
        }
    }
	
	 /**
	  * Each image is loaded once and kept. On an IOException both are cleared so the next call
	  * retries, and the false result moves drawState on to the audio prompt.
	  */
	 private boolean loadLogoImages() {
        try {
            if(logoImage == null){
				logoImage = Image.createImage(resourcePath + "/logo.png");
			}
            if(hintImage == null){
				hintImage = Image.createImage(resourcePath + "/b.png");
			}
            return true;
        } catch (IOException e) {
            logoImage = null;
            hintImage = null;
			System.out.println("asd"+e);
            return false;
        }
    }

    /**
     * A false result makes drawState draw text labels in place of the prompt image.
     */
    private boolean loadSoundAskImage() {
        try {
            if(soundAskImage == null){
				soundAskImage = Image.createImage(resourcePath + "/soundAsk.png");
			}
            return true;
        } catch (IOException e) {
            soundAskImage = null;
            return false;
        }
    }
	
	/**
	 * The tune is loaded here, before the player makes any choice, but it is only started or
	 * dropped once the animation begins.
	 */
	public SplashScreen(int width, int height, int okKey, int cancelKey) {
		okKeyCode = okKey;
		cancelKeyCode = cancelKey;
        
		screenWidth = width;
		screenHeight = height;
		
		startMusic();
		
        setState(STATE_START);
    }
	
	 public void handleKey(int keyCode) {
		if (showContinueHint) {
			if (keyCode != 65536 && keyCode != 512) {
			} else {
			}
		} 
		 // Only OK (okKeyCode or -21) and cancel (cancelKeyCode or -22) act; any other key leaves
		 // the prompt waiting. Both start the animation, and cancel also sets SoundManager.volume
		 // to zero.
		 if(awaitingInput) {
                if(keyCode == okKeyCode || keyCode == -21) { // 确定键
                    musicEnabled = true;				
					playLogoAnim = true;
					awaitingInput = false;
                    Rules.musicOn = true;
                    transitionDone = true;
                } else if(keyCode == cancelKeyCode || keyCode == -22) { // 取消键
					musicEnabled = false;
					playLogoAnim = true;
					awaitingInput = false;
					SoundManager.volume=0;
                    Rules.musicOn = false;
                    transitionDone = true;
                }
                
                // 释放询问界面资源
				if(keyCode == okKeyCode || keyCode == cancelKeyCode || keyCode == -21 || keyCode == -22){
					setState(STATE_DONE);
					logoImage = null;
					hintImage = null;
					soundAskImage = null;
				}
            }
       }
	
	/**
	 * Paints the current state without advancing any timer. START and ASK_AUDIO share the logo
	 * screen, and only ASK_AUDIO adds the prompt.
	 */
	public void drawState(Graphics graphics){
		switch(state){
			case STATE_START:
            case STATE_ASK_AUDIO:
                
                // 持续绘制底图
                graphics.setColor(0);	// 用黑色填充
		        graphics.fillRect(0, 0, screenWidth, screenHeight);
				
                if(loadLogoImages()) {
                    // Centres the logo horizontally, with its bottom edge 5 px above mid-screen.
                    graphics.drawImage(logoImage, 
                        screenWidth/2 - logoImage.getWidth()/2,
                        screenHeight/2 - logoImage.getHeight() -5,
                        0);
                    // The hint's top sits at mid-screen and is pushed down by its own height only
                    // for screen heights 129 to 176. For example, height 160 with a 20-px hint
                    // places it at y 100.
                    graphics.drawImage(hintImage,
                        screenWidth/2 - hintImage.getWidth()/2,
                        screenHeight/2 + (screenHeight>128?(screenHeight>176?0:hintImage.getHeight()):0),
                        0);
                } else {
                    // The prompt check below reads the new state, so the prompt is drawn in this
                    // same frame.
                    setState(STATE_ASK_AUDIO); // 资源加载失败时直接进入下一阶段
                }
				
                
                
				// 不需要询问音效时直接结束
				if(!soundAskAllowed){
					setState(STATE_DONE);
					logoImage = null;
					hintImage = null;
					break;
				}
                
                // 音频询问阶段绘制询问图片
                if(state == STATE_ASK_AUDIO) {
                    if(loadSoundAskImage()) {
                        // Anchored at the bottom-left corner of the screen.
                        graphics.drawImage(soundAskImage,
                            0, screenHeight,
                            Graphics.BOTTOM | Graphics.LEFT);
                        
                    } else { // 图片加载失败时用文字替代
                        // Fallback labels: one centred 25 px above the bottom edge and one in each
                        // bottom corner.
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", 
                            screenWidth/2, screenHeight-25, 
                            Graphics.HCENTER | Graphics.BOTTOM);
                        graphics.drawString("\ufffd\ufffd", 
                            1, screenHeight-1, 
                            Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawString("\ufffd\ufffd", 
                            screenWidth-1, screenHeight-1, 
                            Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }
                break;
				
			case STATE_DONE:
				// 绘制背景
		        graphics.setColor(0);	// 用黑色填充
		        graphics.fillRect(0, 0, screenWidth, screenHeight);
				
				// Clearing playLogoAnim here also stops updateFrame from advancing frames until
				// the images load.
				if(!loadBackgroundImages()) {
					playLogoAnim = false;
					break;
				}
                if(playLogoAnim) {
					drawFrame(graphics);
					if (showContinueHint) {
						graphics.setColor(0xffffff);
						// The x position centres the text on 120, half of the 240-px width that
						// drawFrame assumes.
						String hint = "按确定键继续";
						int w = graphics.getFont().stringWidth(hint);
						graphics.drawString(hint, 120 - w / 2, 260, 0);
					}
			    }
				
				break;
        }

	}
	
	/**
	 * Draws first and then advances. The logo screen switches to the prompt once more than 2000 ms
	 * have passed since the first call, and during the animation each call steps one frameTable
	 * row.
	 */
	public void updateFrame(Graphics g){
		drawState(g);
		try {
					if(introActive){
						if(introStartTime==0) introStartTime=System.currentTimeMillis();
						if(introStartTime!=0 && System.currentTimeMillis()-introStartTime>2000){
							setState(STATE_ASK_AUDIO);
							introActive=false;
							awaitingInput=true;
						}
					}
					if(playLogoAnim) {
						// Runs only on the first animation call, because frameIndex leaves 0
						// within the same call.
						if(frameIndex==0){
							applyMusicChoice();
						}
						// Holds the row just drawn for its own delay: 500 ms for row 0 and 40 ms
						// for the rows after it.
						Thread.sleep(frameTable[frameIndex][6]);

						if (frameIndex < frameTable.length - 2) {
							frameIndex++;
							Thread.sleep(20L);
						}

				        // Pads the gap since the previous call up to frameDelay; the first call
				        // only records the time.
				        if (lastFrameTime == 0L) {
				            lastFrameTime = System.currentTimeMillis();
				        } else {
				            long elapsedTime = System.currentTimeMillis() - lastFrameTime;
				            if (elapsedTime < frameDelay) {
				                Thread.sleep(frameDelay - elapsedTime);
				            }
				            lastFrameTime = System.currentTimeMillis();
				        }

				        // Reaching the second-to-last row skips past it, so the check below ends
				        // the sequence in the same call.
				        if (frameIndex == frameTable.length - 2) {
							frameIndex++;
				        }
                        
						// Hands off to the main menu with selection 0 and state 3, then frees the
						// splash resources.
						if (frameIndex >= (frameTable.length - 2)) {
							MainMenuScreen.resetRequested = true;
							huluwa.mainMenu.setSelection(0);
							huluwa.mainMenu.setState(3);
							// 清除初始化对象
							releaseResources();
						}
                    }
                    
					
					
                    
				} catch (Exception e) {
					
				}
    }
	
	 /**
	  * Each image is loaded once and cached, and any failure returns false. logoFrames holds
	  * logo0.png to logo5.png, indexed by the cell type in frameTable.
	  */
	 public boolean loadBackgroundImages() {
        try {
			if(backgroundImage == null){
            	backgroundImage = Image.createImage(resourcePath + "/bg.png");
			}
            if(logoFrames == null) {
                logoFrames = new Image[6];
                for(int f = 0; f < logoFrames.length; f++) {
                    logoFrames[f] = Image.createImage(resourcePath + "/logo" + f + ".png");
                }
            }
            if(logo51Image == null){
            	logo51Image = Image.createImage(resourcePath + "/logo51.png");
			}
            if(logo52Image == null){
            	logo52Image = Image.createImage(resourcePath + "/logo52.png");
			}
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
	
	/**
	 * Realizing the player here prepares it for the later start. setLoopCount(1) plays the tune
	 * once, and any failure is swallowed.
	 */
	public void startMusic() {
		try {
			midiPlayer = Manager.createPlayer(
				this.getClass().getResourceAsStream(resourcePath+"/sound1.mid"), "audio/midi");

			midiPlayer.realize();
			midiPlayer.setLoopCount(1);
			} catch (Exception e) {
				
			}
	}
	
	/**
	 * Starts the realized tune when music was chosen; otherwise it closes and drops the player.
	 */
	public void applyMusicChoice() {
		try {
			if(musicEnabled) {
				if(midiPlayer != null) {
					midiPlayer.start();
			}
			} else {
				midiPlayer.close();
				midiPlayer = null;
			}
			} catch (Exception e) {
				
			}

	}
	
	/**
	 * deallocate runs before close, and the null check allows repeated calls.
	 */
	public void releaseResources() {
		bannerImage = null;
		soundAskImage = null;
		backgroundImage = null;
		logo51Image = null;
		logo52Image = null;
		
		if(midiPlayer != null) {
			midiPlayer.deallocate();
			midiPlayer.close();
			midiPlayer = null;
		}
	}
	
	/**
	 * Draws frameTable[frameIndex] over a black 240x320 fill and the background. It relies on
	 * loadBackgroundImages having succeeded.
	 */
	public void drawFrame(Graphics g) {
		// Moves the clip origin to 0,0 while keeping the current clip size.
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(backgroundImage, 0, 0, 0);

		// 绘制三列动画
		for (int col = 0; col < 3; col++) {
			if (frameTable[frameIndex][col * 2] != -1) {
				int drawX = screenWidth < 240 ? xOffsetsSmall[col] : xOffsetsLarge[col];

				// 水平位置修正
				if (frameTable[frameIndex][col * 2] == 3) {
					// Types 3 and 4 replace the column's own x with the x of column 0 or column 2
					// respectively.
					drawX = screenWidth < 240 ? xOffsetsSmall[0] : xOffsetsLarge[0];
				} else if (frameTable[frameIndex][col * 2] == 4) {
					drawX = screenWidth < 240 ? xOffsetsSmall[2] : xOffsetsLarge[2];
				}

				// 类型5按第二个值选择图片
				if (frameTable[frameIndex][col * 2] == 5) {
					// Per-column x nudges for the two logo5 images: columns 1 and 2 move 1 px
					// left.
					int[] logo5XOffsets = { 0, -1, -1 };
					if (frameTable[frameIndex][col * 2 + 1] == logo5Phases[0]) {
						// Anchor 17 is TOP|HCENTER, so logo51 and logo52 hang from y 107 and y
						// 106. The other images use anchor 3, HCENTER|VCENTER, and are centred on
						// their y.
						g.drawImage(logo51Image, drawX + logo5XOffsets[col], 107, 17);
					} else if (frameTable[frameIndex][col * 2 + 1] == logo5Phases[1]) {
						// Phase 15 draws logoFrames[5], the cell type itself, centred at y 134.
						g.drawImage(logoFrames[frameTable[frameIndex][col * 2]], drawX, 134, 3);
					} else if (frameTable[frameIndex][col * 2 + 1] == logo5Phases[2]) {
						g.drawImage(logo52Image, drawX + logo5XOffsets[col], 106, 17);
					}
				} else {
			        // 普通绘制
			        g.drawImage(logoFrames[frameTable[frameIndex][col * 2]], drawX,
			                frameTable[frameIndex][col * 2 + 1] + 100 + 34, 3);
				}
			}
		}
	}
}
