package unnamed;

import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	private static Player player_sound = null;

	private Vector listeners = null;
	private int musicVolume;
	private static Player p = null;
	public static boolean enabled = true;
	public static int currentTrack = -1;
	public static int volume = 4;
	public static String[] trackPaths = { "/BOSS2", "/game_cg",
			"/game_huangshan", "/game_huoyandong", "/game_main",
			"/game_shanlin", "/game_xuanfengdong", "/game_yaofengdong",
			"/story", "/village" };

	public SoundManager() {
		this.listeners = new Vector();

		this.musicVolume = 50;
	}

	public static void playMusic(int trackIndex, int loop) {
		if ((enabled) && (trackIndex >= 0)) {
			try {
				if (currentTrack != trackIndex) {
					stopMusic();
					String me_name = "";
					currentTrack = trackIndex;

					String fileName = new StringBuffer().append("/sound")
							.append(trackPaths[trackIndex]).append(".mid")
							.toString();
					System.out.println(new StringBuffer().append("fileName ")
							.append(fileName).toString());

					p = Manager.createPlayer(me_name.getClass()
							.getResourceAsStream(fileName), "audio/midi");
					p.realize();
					currentTrack = trackIndex;
					int nowVol = volume;
					setVolume(nowVol * 20);
					p.setLoopCount(loop);
					p.start();

					setVolume(nowVol);
				}
			} catch (Exception e) {
				currentTrack = -1;
				System.out.println(new StringBuffer().append("playsound=")
						.append(e.toString()).toString());
			}
		}
	}

	public static void stopMusic() {
		currentTrack = -1;
		try {
			if (p != null) {
				p.stop();
				p.close();
				p = null;
				System.gc();
			}
		} catch (Exception localException) {
		}
	}

	public static boolean isSilent() {
		if (p == null) {
			return true;
		}
		return false;
	}

	public static void setVolume(int level) {
		if (p == null || p.getControl("VolumeControl") == null) {
			return;
		}
		((VolumeControl) ((Controllable) p)
				.getControl("VolumeControl")).setLevel(level * 20);
	}
}
