package dk.melvania.dme.android.data;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import dk.melvania.dme.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plays a notification sound. The sound setting holds the ringtone uri chosen in the settings;
 * an empty value plays the default notification sound.
 */
public class PlaySound {

	private static final Logger logger = Logger.getLogger(PlaySound.class.getSimpleName());

	public void play(String soundSetting) {
		Uri uri;
		if (StringUtil.isNullOrEmpty(soundSetting)) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			uri = Uri.parse(soundSetting);
		}
		Ringtone ringtone = RingtoneManager.getRingtone(GApp.instance.getApplicationContext(), uri);
		if (ringtone == null) {
			logger.log(Level.WARNING, "No sound for " + uri);
			return;
		}
		ringtone.play();
	}
}
