package com.belrito.android.common.task;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.IOException;

import org.belrito.android.R;

/**
 * This class is used to play busy tone and outgoing call tone on client
 * devices.
 */
public class CallTonePlayer {

    private static final String TAG = CallTonePlayer.class.getSimpleName();
    private MediaPlayer mediaPlayer = null;
    private static final int BUSY = 0;
    private static final int OUTGOING = 2;
    private static final int WAITING = 3;
    private Context context = null;

    public CallTonePlayer(Context context) {
        this.context = context;
    }

    /**
     * plays busy tone on client device.
     */
    public void playBusyTone() {
        playTone(BUSY, false);
    }

    /**
     * plays outgoing tone on client device.
     */
    public void playOutgoingTone() {
        playTone(OUTGOING, true);
    }

    /**
     * Plays waiting tone to signal waiting calls
     */
    public void playWaitingTone() {
        playTone(WAITING, true);
    }

    /**
     * Play tone of a specific type
     *
     * @param tone Tone selector
     * @param loop Should the tone loop
     */
    private void playTone(int tone, boolean loop) {

        // Releases any previous player first, so only one tone plays at a time and the old native
        // player is freed.
        stopTone();
        Log.d(TAG, "playTone " + tone + " " + this);

        mediaPlayer = new MediaPlayer();
        try {
            // The stream type must be set before prepare to take effect; tones use the voice call
            // stream.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            setDataSource(tone);
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // On failure the error is logged and the player stays in the field, to be released by
            // the next stopTone.
            Log.e(Log.getTagClient(getClass()), "", e);
        }
    }

    /**
     * Assign data source to the MediaPlayer based on tone type
     *
     * @param tone Tone selector
     * @throws IOException Failed to set the corresponding resource
     */
    private void setDataSource(int tone) throws IOException {
        // A selector other than these three sets no source, so prepare then fails and playTone
        // logs the error.
        switch (tone) {
            case BUSY:
                setDataSourceFromResource(mediaPlayer, R.raw.busy);
                break;
            case OUTGOING:
                setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
                break;
            case WAITING:
                setDataSourceFromResource(mediaPlayer, R.raw.waiting);
                break;
        }

    }

    /**
     * Sets resource to MediaPlayer
     *
     * @param player MediaPlayer
     * @param res resource need to player
     * @throws IOException
     */
    private void setDataSourceFromResource(MediaPlayer player, int res)
            throws IOException {
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            // MediaPlayer holds its own reference to the descriptor, so it can be closed right
            // after setDataSource. If openRawResourceFd returns null, the player is left without a
            // source.
            afd.close();
        }
    }

    /**
     * Stop tone.
     */
    public void stopTone() {
        Log.d(TAG, "stopTone  " + this);
        // The field is cleared even when stop, reset or release throws, so the next tone always
        // starts on a new player.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                // it failed anyway
            }
            mediaPlayer = null;
        }
    }

    /**
     * Play default phone tone if receive a new incoming call.
     *
     * @param context
     */
    public static MediaPlayer getRingToneTypePhone(final Context context) {
        // Returns a looping player that is not yet prepared, or null; the caller must prepare and
        // start it. The source is the user's default ringtone, then the system default ringtone
        // URI, then the bundled phone resource.
        MediaPlayer mPlayer = null;
        Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE);
        if (soundUri == null) {
            try {
                soundUri = Settings.System.DEFAULT_RINGTONE_URI;
            } catch (Exception e) {
                // If we can't play any ringtone
            }

            if (soundUri == null) {
                return mPlayer;
            }
        }
        String url = soundUri.toString();
        if (!TextUtils.isEmpty(url)) {
            Uri ringtoneUri = Uri.parse(url);
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(context, ringtoneUri);
                mPlayer.setLooping(true);
            } catch (IOException e) {
                AssetFileDescriptor afd = context.getResources()
                        .openRawResourceFd(R.raw.phone);
                try {
                    mPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getDeclaredLength());
                    mPlayer.setLooping(true);
                } catch (Exception ex) {
                    mPlayer = null;
                }
            }
        }

        return mPlayer;
    }

}
