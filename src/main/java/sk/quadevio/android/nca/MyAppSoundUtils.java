/*
 * Plays app sounds and speech through two shared engines held by MyApp: earcons and text go to the
 * TextToSpeech engine, and every call here appends to its queue, while other sounds go to the
 * SoundPool. SoundPool playback is posted to a main-looper handler so a delay can come before the
 * play, and volume is read from the music stream at the moment of playing. Speech without an
 * utterance id also needs permission bit 256.
 */
package sk.quadevio.android.nca;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.HashMap;

import sk.quadevio.android.nca.service.MyLog;

public class MyAppSoundUtils {


    /**
     * Shared by every delayed SoundPool play; bound to the main looper, so the posted runnables
     * run on the UI thread whichever thread calls playSound.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Queues loop + 1 copies of the sound's earcon, e.g. loop 2 gives three. With loop 0 the
     * single earcon waits for the delay silence; with loop above 0 the first copy plays at once
     * and each later copy waits delay ms. A negative loop queues nothing, and nothing happens
     * without TTS or an earcon.
     */
    public static void playSoundViaTTS(ISound sound,
                                       final long delay,
                                       int loop,
                                       String utteranceId) {

        if (MyApp.mTTS != null) {
            if (sound.getEarcon() != null) {

                for (int i = 0; i <= loop; i++) {

                    if (loop <= 0 || (i != 0)) {
                        if (delay > 0) MyApp.mTTS.playSilence(delay, TextToSpeech.QUEUE_ADD, null);
                    }

                    MyApp.mTTS.playEarcon(sound.getEarcon(), TextToSpeech.QUEUE_ADD, null);

                    // An empty speak tagged with the utterance id is queued after each earcon, so
                    // the id marks the point in the queue where that earcon ends.
                    if (utteranceId != null) {
                        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                        MyApp.mTTS.speak("", TextToSpeech.QUEUE_ADD, myHashAlarm);
                    }
                }
            }
        }
    }


    public static void playSoundViaTTS(String earcon,
                                       String soundFile,
                                       final long delay,
                                       int loop,
                                       String utteranceId) {

        // Without TTS it does nothing, as the other TTS methods do.
        if (MyApp.mTTS == null) return;

        // Registers the file under the earcon name before playing it, because playEarcon works
        // only with names the engine knows.
        MyApp.mTTS.addEarcon(earcon, soundFile);
        playSoundViaTTS(earcon, delay, loop, utteranceId);
    }


    /**
     * Same queueing as the ISound version; relies on the caller having checked that mTTS is not
     * null.
     */
    private static void playSoundViaTTS(String earcon, final long delay,
                                        int loop, String utteranceId) {

        if (earcon == null) return;

        for (int i = 0; i <= loop; i++) {

            if (loop <= 0 || (i != 0)) {
                if (delay > 0) MyApp.mTTS.playSilence(delay, TextToSpeech.QUEUE_ADD, null);
            }

            MyApp.mTTS.playEarcon(earcon, TextToSpeech.QUEUE_ADD, null);

            if (utteranceId != null) {
                HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                MyApp.mTTS.speak("", TextToSpeech.QUEUE_ADD, myHashAlarm);
            }

        }
    }


    public static void playSound(String fileName) {

        // zisti ci existuje subor
        if (new File(fileName).exists()) {
            // SoundPool.load returns the id before loading finishes; the play is posted 3000 ms
            // later, once, at normal speed.
            playSound(MyApp.mSoundPool.load(fileName, 1), 3000L, 0, 1);
        } else {
            MyApp.mLog.writeln("Subor " + fileName + " neexistuje", MyLog.WARNING);
        }
    }


    public static void playSound(ISound sound) {
        playSound(sound, 0, 0, 1);
    }


    public static void playSound(ISound sound, long delay) {
        playSound(sound, delay, 0, 1);
    }


    public static void playSound(ISound sound,
                                 final long delay,
                                 final int loop,
                                 final float playSpeed) {

        // A sound id of -1 is skipped, so nothing is posted.
        if (sound.getSoundId() == -1) {
            return;
        }

        playSound(sound.getSoundId(), delay, loop, playSpeed);
    }


    private static void playSound(final int soundId,
                                  final long delay,
                                  final int loop,
                                  final float playSpeed) {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                AudioManager am = (AudioManager) MyApp.mContext.getSystemService(Context.AUDIO_SERVICE);
                // Volume follows the user's music-stream level as a fraction, e.g. level 7 of max
                // 15 gives about 0.47 for both channels.
                float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // Priority 1; as in SoundPool, loop 0 plays once and playSpeed 1 is the normal
                // rate.
                MyApp.mSoundPool.play(soundId, volume, volume, 1, loop, playSpeed);
            }
        }, delay);
    }


    public static void stopSpeak() {

        if (MyApp.mTTS != null) {
            MyApp.mTTS.stop();
        }
    }


    public static void speak(String text) {
        speak(text, 0, null);
    }


    public static void speak(String text, long msgDelay) {
        speak(text, msgDelay, null);
    }


    public static void speak(String text, String utteranceId) {
        speak(text, 0, utteranceId);
    }


    private static void speak(String text, long msgDelay, String utteranceId) {

        // ak nie je povolene pouzivanie TTS
        if (utteranceId == null && !(MyApp.mEncryption.hasPermission(256L))) {
            return;
        }

        // Null, empty or whitespace-only text queues nothing, not even the delay silence.
        if (MyApp.mTTS != null && text != null && !text.trim().isEmpty()) {

            if (msgDelay > 0) {
                MyApp.mTTS.playSilence(msgDelay, TextToSpeech.QUEUE_ADD, null);
            }

            // Without an utterance id the params map is left empty.
            HashMap<String, String> params = new HashMap<String, String>();

            if (utteranceId != null) {
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            }

            MyApp.mTTS.speak(text, TextToSpeech.QUEUE_ADD, params);
        }
    }

}
