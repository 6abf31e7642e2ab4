/*
 * Starts the game as a MIDlet. The constructor builds every screen against one shared
 * ScreenManager, loads the loading-screen tips and saved data, and then shows a single GameCanvas.
 * The static fields let the rest of the program reach the MIDlet, canvas, manager and screens.
 * pauseApp stores the manager state in pauseState, and startApp puts it back on resume.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleScreen;
import unnamed.GameCanvas;
import unnamed.Rules;
import unnamed.MainMenuScreen;
import unnamed.LoadingScreen;
import unnamed.SaveStore;
import unnamed.ScreenManager;
import unnamed.SoundManager;
import unnamed.WelcomeScreen;

public class huluwa
  extends MIDlet
{
    // 进入后台前保存的状态，用于恢复（-1表示无需恢复）
    public byte pauseState = -1;
    // MIDlet 单例引用
    public static huluwa instance = null;
    // 游戏画布
    public static GameCanvas stage = null;
    // 界面管理器
    public static ScreenManager manager = null;
    // 战斗界面
    public BattleScreen battle = null;
    // 载入界面
    public WelcomeScreen loadScreen = null;
    // 主菜单界面
    public static MainMenuScreen mainMenu = null;
    // 主游戏屏
    public static Rules gameView = null;
    
    public huluwa()
    {
        // 记录实例供全局访问
        instance = this;
        // 初始化界面管理器
        manager = new ScreenManager();
        // Any exception from a screen constructor is printed and construction goes on, so the
        // screens after the failing one stay null.
        try
        {
            // 创建载入界面
            loadScreen = new WelcomeScreen("load", manager);
            // 创建主菜单
            mainMenu = new MainMenuScreen("mainmenu", manager);
            // 创建主游戏屏
            gameView = new Rules("gameScreen", manager);
            battle = new BattleScreen("battle", manager);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(e.toString());
        }
        // 从资源中读取载入界面的提示文本
        LoadingScreen.tips = Rules.loadLinesFromResource("/LodingTalk.bin");
        // 切换到主菜单
        manager.setCurrent(mainMenu);
        SaveStore.initStore();
        SaveStore.loadMap();
        // 创建画布并绑定界面管理器
        if (stage == null) {
            stage = new GameCanvas(manager);
        }
        mainMenu.initSplash();
        GameCanvas.resetKeys();
        // 把画布交给系统显示
        Display.getDisplay(instance).setCurrent(stage);
    }
    
    public void startApp()
    {
      // pauseState is only set by a pauseApp that found a canvas, so any value of 0 or more is a
      // state to restore.
      if (this.pauseState > -1)
      {
        // 从暂停中恢复：还原之前的状态
        manager.state = this.pauseState;
      }
      else
      {
        // 首次启动：状态置 0
        manager.state = 0;
      }
    }
    
    public void pauseApp()
    {
      // 仅当画布存在时才执行暂停；保存当前状态并置菜单态
      if (stage != null)
      {
        // The current state is saved before it is overwritten with 6, so startApp can restore it
        // later.
        this.pauseState = manager.state;

        manager.state = 6;
        GameCanvas.savedTrack = SoundManager.currentTrack;

        GameCanvas.menuMode = true;
        stage.paused = true;
        SoundManager.stopMusic();
      }
    }
    
    public void destroyApp(boolean unconditional)
    {
      // 停止画布并断开引用，最后告知系统销毁完成
      if (stage != null)
      {
        stage.stopped = true;
        // Clearing the static canvas also makes any later pauseApp skip its work.
        stage = null;
      }
      notifyDestroyed();
    }
    
}
