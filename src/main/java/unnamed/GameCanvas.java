/*
 * Runs the game loop and turns platform key and touch events into per-frame key masks for the
 * ScreenManager. The constructor starts a thread whose run repaints about every 60 ms. Each paint
 * drains one snapshot from a six-slot ring buffer, works out which keys went down, went up or were
 * tapped twice, and sends them to the manager after it renders. keyPressed and keyReleased fill
 * that buffer from the event thread, so a press shorter than one frame is still seen. hideNotify
 * saves the manager state and switches to a resume screen, and only a key that maps to mask 65536
 * leaves it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.huluwa;

public class GameCanvas extends Canvas implements Runnable
{
	private ScreenManager manager = null;
	
	/**
	 * Bitmask of keys held, as of the last updateKeys.
	 */
	public static int keysDown;
	
	/**
	 * Bits that went from up to down in the last updateKeys.
	 */
	public static int keysNew;
	
	/**
	 * Bits that went from down to up in the last updateKeys.
	 */
	public static int keysUp;
	
	/**
	 * Set for one frame when the same new-press mask comes again within 4 frames of the last one.
	 */
	public static int keysRepeat;
	
	/**
	 * Last new-press mask, kept to spot a second tap. It is cleared after a repeat, so a third tap
	 * starts a new pair.
	 */
	public static int keysLast;
	
	public static int framesSincePress;
	
	/**
	 * Live mask changed by keyPressed and keyReleased on the event thread. pollKey falls back to
	 * it when the queue is empty.
	 */
	public static int keyState;
	
	// ring buffer of key states waiting to be polled
	private static int[] keyQueue = new int[6];
	
	/**
	 * Next slot to write. The buffer is empty when it equals queueHead, and one slot stays unused,
	 * so at most 5 snapshots wait.
	 */
	private static int queueTail;
	
	/**
	 * Next slot to read.
	 */
	private static int queueHead;
	
	public boolean stopped = false;
	
	public boolean paused = false;
	
	public static Font smallFont;
	
	public static long lastFrameTime;
	
	/**
	 * Frames the same mask has been held in the current 6-frame window. It counts only while
	 * keysDown equals pendingKey.
	 */
	private int pressCount = 0;
	
	private int frameCount = 0;
	
	private int pendingKey = -1;
	
	private int holdTicks = 0;
	
	public static Font font = Font.getFont(0, 0, 8);
	
	public static boolean menuMode = false;
	
	public static int savedTrack = -1;
	
	public static boolean wasActive = false;
	
	/**
	 * Manager state saved by hideNotify. -1 means nothing is saved, and showNotify then falls back
	 * to state 0.
	 */
	private byte savedState = -1;
	
	/**
	 * Registers with the manager before the thread starts, because run may call paint at once.
	 */
	public GameCanvas(ScreenManager manager)
	{
		this.manager = manager;
		manager.setCanvas(this);
		this.setFullScreenMode(true);
		GameCanvas.smallFont = Font.getFont(0, 0, 8);
		new Thread(this).start();
	}
	
	public int getNewKeys()
	{
		return GameCanvas.keysNew;
	}
	
	/**
	 * In menu mode only the resume prompt is drawn, and input goes through keyPressed to
	 * handleMenuKey. Otherwise keys are updated first, the screen is rendered, and then the key
	 * events are dispatched, so input affects the next frame's drawing.
	 */
	public void paint(Graphics g)
	{
		g.setFont(GameCanvas.font);
		String menuText;
		if (GameCanvas.menuMode)
		{
			g.setColor(0);
			// Fills a fixed 240x320 area and centres the prompt at 120,160.
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			menuText = "按左软键继续游戏";
			g.drawString(menuText, 120 - g.getFont().stringWidth(menuText) / 2, 160 - g.getFont().getHeight() / 2, 0);
			g.drawString("返回", 5, 320 - g.getFont().getHeight(), 0);
			return;
		}
		if (!this.paused)
		{
			// Must run once per frame, before any key mask is read below.
			GameCanvas.updateKeys();
			++this.frameCount;
			// Held-key window. A mask first seen at frameCount 0 reaches pressCount 6 by
			// frameCount 6 and fires dispatchRepeatedKey. pendingKey then resets and the next
			// check picks it up again, so a held key fires about every 6 frames. A mask seen for
			// only one frame stays at pressCount 1 and is dropped.
			if (this.frameCount >= 6)
			{
				if (this.pressCount >= 2)
				{
					this.manager.dispatchRepeatedKey(this.pendingKey, this.pressCount);
					this.frameCount = 0;
					this.pressCount = 0;
					this.pendingKey = -1;
				}
				else
				{
					this.frameCount = 0;
					this.pressCount = 0;
					this.pendingKey = -1;
				}
			}
			this.manager.render(g);
			if (GameCanvas.keysDown != 0)
			{
				// A different mask restarts the window at a count of 1.
				if (GameCanvas.keysDown != this.pendingKey)
				{
					this.pressCount = 1;
					this.frameCount = 0;
					this.pendingKey = GameCanvas.keysDown;
				}
				else
				{
					++this.pressCount;
				}
				if (GameCanvas.keysDown == 1048576 || GameCanvas.keysDown == 512 || GameCanvas.keysDown != 1048576 && GameCanvas.keysDown != 512)
				{
					// New presses go to keyEvent with false. Without a new press, a held mask of
					// exactly 512 is sent again with true, but only while Rules.gameEngine exists
					// and its manager is in state 0.
					if (GameCanvas.keysNew != 0)
					{
						this.manager.keyEvent(GameCanvas.keysNew, false);
					}
					else if (isKeyDown(GameCanvas.keysDown) && GameCanvas.keysDown == 512 && Rules.gameEngine != null && Rules.gameEngine.manager.state == 0)
					{
						this.manager.keyEvent(GameCanvas.keysDown, true);
					}
				}
			}
			if (GameCanvas.keysUp != 0)
			{
				this.manager.dispatchKeyUp(GameCanvas.keysUp);
			}
			// Fires on the second tap of a double press, as worked out by updateKeys.
			if (GameCanvas.keysRepeat != 0)
			{
				this.manager.dispatchKey(GameCanvas.keysRepeat);
			}
			// The held mask is passed on every frame it is non-zero.
			if (GameCanvas.keysDown != 0)
			{
				this.manager.dispatchAction(GameCanvas.keysDown);
			}
		}
	}
	
	/**
	 * serviceRepaints blocks until paint returns, so frames never overlap. The loop then yields
	 * until 60 ms have passed since the frame began. It also stops waiting if the clock reads
	 * earlier than lastFrameTime.
	 */
	public void run()
	{
		while (!this.stopped)
		{
			GameCanvas.lastFrameTime = System.currentTimeMillis();
			this.repaint();
			this.serviceRepaints();
			do
			{
				Thread.yield();
			}
			while (System.currentTimeMillis() < GameCanvas.lastFrameTime + 60L && System.currentTimeMillis() >= GameCanvas.lastFrameTime);
		}
	}
	
	/**
	 * Maps a platform key code to a single-bit mask, and several codes share one bit. For example,
	 * 53 gives 512, while 20 and -5 both give 1048576. Unknown codes give 0, which adds nothing to
	 * keyState.
	 */
	public static int toKeyMask(int keyCode)
	{
		switch (keyCode)
		{
			case (byte)20:
			{
				return 1048576;
			}
			case (byte)-21:
			case (byte)-6:
			case (byte)21:
			{
				return 65536;
			}
			case (byte)-22:				
			case (byte)-7:				
			case (byte)22:
			{
				return 131072;
			}
			case (byte)-1:
			case (byte)1:
			{
				return 1;
			}
			case (byte)-2:				
			case (byte)6:
			{
				return 2;
			}
			case (byte)-3:				
			case (byte)2:
			{
				return 4;
			}
			case (byte)-4:			
			case (byte)5:
			{
				return 8;
			}
			case (byte)-5:
			{
				return 1048576;
			}
			case (byte)42:
			{
				return 16384;
			}
			case (byte)35:
			{
				return 32768;
			}
			case (byte)48:
			{
				return 16;
			}
			case (byte)49:
			{
				return 32;
			}
			case (byte)50:
			{
				return 64;
			}
			case (byte)51:
			{
				return 128;
			}
			case (byte)52:
			{
				return 256;
			}
			case (byte)53:
			{
				return 512;
			}
			case (byte)54:
			{
				return 1024;
			}
			case (byte)55:
			{
				return 2048;
			}
			case (byte)56:
			{
				return 4096;
			}
			case (byte)57:
			{
				return 8192;
			}
			default:
			{
				return 0;
			}
		}
	}
	
	/**
	 * Queues the whole combined state rather than the single key. handleMenuKey therefore resumes
	 * only when 65536 is the only bit held.
	 */
	public void keyPressed(int key)
	{
		int mask = GameCanvas.toKeyMask(key);
		GameCanvas.keyState |= mask;
		if (GameCanvas.menuMode)
		{
			this.handleMenuKey(GameCanvas.keyState);
		}
		GameCanvas.queueKey(GameCanvas.keyState);
	}
	
	public void handleMenuKey(int keys)
	{
		if (keys == 65536)
		{
			GameCanvas.resetKeys();
			GameCanvas.menuMode = false;
			this.paused = false;
			this.manager.state = 0;
			if (Rules.musicOn && GameCanvas.wasActive)
			{
				SoundManager.playMusic(2, -1);
			}
		}
	}
	
	public void keyReleased(int key)
	{
		GameCanvas.keyState &= ~GameCanvas.toKeyMask(key);
		GameCanvas.queueKey(GameCanvas.keyState);
	}
	
	/**
	 * A tap below y 280 in the left or right 80-pixel column acts as key -6 or -7, which toKeyMask
	 * turns into 65536 or 131072. Before SplashScreen.transitionDone is set, that mask goes
	 * straight to the splash instead. Queuing 0 right after the press makes the next two frames
	 * see a press and then a release.
	 */
	public void pointerPressed(int x, int y)
	{
		System.out.println(SplashScreen.transitionDone + "");
		if (x > 0 && x < 80 && y > 280)
		{
			if (SplashScreen.transitionDone)
			{
				this.keyPressed(-6);
			}
			else
			{
				huluwa.mainMenu.splash.handleKey(65536);
			}
		}
		else if (x > 160 && x < 240 && y > 280)
		{
			if (SplashScreen.transitionDone)
			{
				this.keyPressed(-7);
			}
			else
			{
				huluwa.mainMenu.splash.handleKey(131072);
			}
		}
		GameCanvas.keyState = 0;
		GameCanvas.queueKey(0);
	}
	
	/**
	 * Touch positions reach the manager on release, not on press.
	 */
	public void pointerReleased(int x, int y)
	{
		this.manager.dispatchPointerPressed(x, y);
	}
	
	public static void resetKeys()
	{
		GameCanvas.keysDown = 0;
		GameCanvas.keysNew = 0;
		GameCanvas.keysUp = 0;
		GameCanvas.keysRepeat = 0;
		GameCanvas.keysLast = 0;
		GameCanvas.framesSincePress = 0;
		GameCanvas.keyState = 0;
		for (int i = 0; i < 6; ++i)
		{
			GameCanvas.keyQueue[i] = 0;
		}
		GameCanvas.queueTail = 0;
		GameCanvas.queueHead = 0;
	}
	
	/**
	 * Full when moving the tail would land on the head. For example, with head 0 and tail 5,
	 * (5+1)%6 is 0, so the snapshot is dropped and false is returned.
	 */
	public static boolean queueKey(int key)
	{
		if ((GameCanvas.queueTail + 1) % 6 == GameCanvas.queueHead)
		{
			return false;
		}
		GameCanvas.keyQueue[GameCanvas.queueTail] = key;
		GameCanvas.queueTail = (GameCanvas.queueTail + 1) % 6;
		return true;
	}
	
	/**
	 * When the queue is empty it returns the live keyState, so a held key keeps reporting as down.
	 */
	public static int pollKey()
	{
		if (GameCanvas.queueTail == GameCanvas.queueHead)
		{
			return GameCanvas.keyState;
		}
		int key = GameCanvas.keyQueue[GameCanvas.queueHead];
		GameCanvas.queueHead = (GameCanvas.queueHead + 1) % 6;
		return key;
	}
	
	/**
	 * Compares the polled state with the previous keysDown. For example, with keysDown 3 and a new
	 * state of 6, keysNew is ~3&6 = 4 and keysUp is 3&~6 = 1.
	 */
	public static void updateKeys()
	{
		int newState = GameCanvas.pollKey();
		GameCanvas.keysNew = ~GameCanvas.keysDown & newState;
		GameCanvas.keysUp = GameCanvas.keysDown & ~newState;
		GameCanvas.keysDown = newState;
		GameCanvas.framesSincePress++;
		if (GameCanvas.keysNew != 0)
		{
			// the same key pressed again within 4 frames counts as a repeat
			if (GameCanvas.keysLast != 0 && GameCanvas.framesSincePress < 4 && GameCanvas.keysLast == GameCanvas.keysNew)
			{
				GameCanvas.keysRepeat = GameCanvas.keysNew;
				GameCanvas.keysLast = 0;
			}
			else
			{
				// A press that does not pair with the last one starts a new double-tap window.
				GameCanvas.framesSincePress = 0;
				GameCanvas.keysRepeat = 0;
				GameCanvas.keysLast = GameCanvas.keysNew;
			}
		}
		else if (GameCanvas.keysRepeat != 0)
		{
			GameCanvas.keysRepeat = 0;
		}
	}
	
	/**
	 * True if any bit of the given mask is held.
	 */
	public static boolean isKeyDown(int key)
	{
		if ((GameCanvas.keysDown & key) != 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Keys are cleared so no press stays stuck while hidden. When huluwa.stage exists, the state
	 * and music track are saved and the manager is set to state 6, the state in which
	 * Sprite.drawActor stops advancing frames.
	 */
	public void hideNotify()
	{
		GameCanvas.resetKeys();
		this.paused = true;
		if (huluwa.stage != null)
		{
			this.savedState = this.manager.state;
			GameCanvas.menuMode = true;
			GameCanvas.savedTrack = SoundManager.currentTrack;
			SoundManager.stopMusic();
			this.manager.state = 6;
		}
	}
	
	/**
	 * menuMode stays set, so paint keeps showing the resume prompt until handleMenuKey clears it.
	 */
	public void showNotify()
	{
		GameCanvas.resetKeys();
		this.paused = false;
		if (this.savedState > -1)
		{
			this.manager.state = this.savedState;
		}
		else
		{
			this.manager.state = 0;
		}
	}
}
