/*
 * Plays one looping MIDI track at a time, built from "/sound" plus a track path plus ".mid".
 * currentTrack stops a request for the playing track from restarting it. stopMusic closes and
 * drops the player, and isSilent and setVolume both depend on whether a player exists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	private static Player player_sound = null;

	private Vector listeners = null;
	private int musicVolume;
	private static Player musicPlayer = null;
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

	/**
	 * Asking for the track already playing does nothing. Any exception resets currentTrack to -1
	 * so that a later call tries again, and loop is handed to setLoopCount.
	 */
	public static void playMusic(int trackIndex, int loop) {
		if ((enabled) && (trackIndex >= 0)) {
			try {
				if (currentTrack != trackIndex) {
					stopMusic();
					String anyString = "";
					currentTrack = trackIndex;

					String fileName = new StringBuffer().append("/sound")
							.append(trackPaths[trackIndex]).append(".mid")
							.toString();
					System.out.println(new StringBuffer().append("fileName ")
							.append(fileName).toString());

					musicPlayer = Manager.createPlayer(anyString.getClass()
							.getResourceAsStream(fileName), "audio/midi");
					musicPlayer.realize();
					currentTrack = trackIndex;
					int nowVol = volume;
					setVolume(nowVol * 20);
					musicPlayer.setLoopCount(loop);
					musicPlayer.start();

					setVolume(nowVol);
				}
			} catch (Exception e) {
				currentTrack = -1;
				System.out.println(new StringBuffer().append("playsound=")
						.append(e.toString()).toString());
			}
		}
	}

	/**
	 * currentTrack is cleared even when no player exists, so the next playMusic call always builds
	 * a new player.
	 */
	public static void stopMusic() {
		currentTrack = -1;
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
				System.gc();
			}
		} catch (Exception localException) {
		}
	}

	public static boolean isSilent() {
		if (musicPlayer == null) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing without a player or a volume control. The level is scaled by 20, so a volume of
	 * 4 becomes 80.
	 */
	public static void setVolume(int level) {
		if (musicPlayer == null || musicPlayer.getControl("VolumeControl") == null) {
			return;
		}
		((VolumeControl) musicPlayer
				.getControl("VolumeControl")).setLevel(level * 20);
	}
}
