/*
 * Plays a ringtone with vibration until told to stop. ring looks the ringtone up by URI and plays
 * it with the notification-ringtone usage, then starts a repeating vibration; stopRing stops both
 * and drops the ringtone. All three methods are synchronized on the instance, so the ringing flag
 * and the ringtone change together.
 */
package com.evvotec.utilities;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

/**
 * Rings a ringtone, looping and with vibration, until stopRing.
 */
public class Ringer {
    /**
     * Vibration pattern: no delay, then 1000 ms on and 1000 ms off; ring repeats from index 1, so
     * it cycles on and off until vibrator.cancel in stopRing.
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};
    private final Context context;
    private final Vibrator vibrator;
    private Ringtone ringtone;
    private boolean ringing = false;

    public Ringer(Context context) {
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public synchronized void ring(String ringtoneUri) {
        ringing = true;
        ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
        // When the URI gives no ringtone, the vibration below still starts and the ringing flag
        // stays true.
        if (ringtone != null) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            // Looping is only set on API 28 (P) and later; on older devices the tone plays once
            // while the vibration keeps repeating.
            if (Utils.isCompatible(Build.VERSION_CODES.P))
                ringtone.setLooping(true);
            ringtone.play();
        }
        vibrator.vibrate(VIBRATE_PATTERN, 1);
    }

    public synchronized void stopRing() {
        ringing = false;
        if (ringtone != null)
            ringtone.stop();
        ringtone = null;
        vibrator.cancel();
    }

    public synchronized boolean isRinging() {
        return ringing;
    }
}
