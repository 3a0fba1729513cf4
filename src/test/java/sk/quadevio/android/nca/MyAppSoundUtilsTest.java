/*
 * Robolectric tests of the app's sounds. The first test logs in through AppHost.startMain and
 * checks the sound files copied from the assets. It then has the server confirm an event and sends
 * a local broadcast, and checks the sound pool's played paths, the toast text and what TTS spoke.
 * The second test reports a failed TTS start and checks the engine is gone. tearDown destroys
 * MainActivity if it was started and stops the service and the server.
 */
package sk.quadevio.android.nca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sk.quadevio.android.nca.activities.MainActivity;

/** Sounds from the assets copied once TTS is ready, the app's sound events, toasts and speech. */
@RunWith(RobolectricTestRunner.class)
public class MyAppSoundUtilsTest {
	private MainActivity main;

	@After
	public void tearDown() {
		// main stays null in the second test, which never starts the activity.
		if (main != null)
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		AppHost.stop();
	}

	@Test
	public void soundsFromCopiedAssetsPlayOnEventsAndToastsAndSpeechNeedsLicenceBit256() throws Exception {
		main = AppHost.startMain();
		String sounds = MyApp.PATH_APP_DIR + MyApp.DIRECTORY_SOUNDS;
		assertTrue(new File(sounds + "background.mp3").exists());
		// The localised sounds sit in a folder named by the default locale's three-letter language
		// code.
		assertTrue(new File(sounds + Locale.getDefault().getISO3Language() + "/login.mp3").exists());
		for (MyApp.Sound sound : MyApp.Sound.values()) // every sound file present at start is loaded
			assertEquals(sound.name(), new File(sound.getFilePath()).exists(), sound.getSoundId() > -1);
		assertEquals("[beep.mp3]", MyApp.MyMessage.MESSAGE_15.getEarcon());

		AppHost.server.send("not;15"); // the server confirms Event 1
		// The record comes over the socket and is handled later, so the test keeps pumping instead
		// of idling once.
		assertTrue(AppHost.pumpUntil(() -> shadowOf(MyApp.mSoundPool).wasPathPlayed(sounds + "beep.mp3"), 10000));

		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("sk.quadevio.nca.messages.SentMessageReceived")
				.putExtra("message", "Rozumiem").putExtra("name", "Dispecing"));
		// A local broadcast is delivered through the main looper, so one idle is enough here.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(MyApp.mSoundPool).wasPathPlayed(sounds + "bell.mp3"));
		assertEquals(main.getText(R.string.delivered_to_dispatcher) + " (Dispecing) : Rozumiem",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString());

		MyAppSoundUtils.speak("Hlavna 5"); // no licence key here: speech without an utterance id stays silent
		assertNull(shadowOf(MyApp.mTTS).getLastSpokenText());
		MyAppSoundUtils.speak("Hovorte", "START_RECORDING");
		assertEquals("Hovorte", shadowOf(MyApp.mTTS).getLastSpokenText());
	}

	@Test
	public void earconFromAFileDoesNothingWhenTheEngineFailedToStart() {
		// After ERROR the app sets MyApp.mTTS to null, as the last assertion confirms.
		shadowOf(MyApp.mTTS).getOnInitListener().onInit(TextToSpeech.ERROR); // the app drops the engine
		MyAppSoundUtils.playSoundViaTTS("[beep.mp3]", MyApp.PATH_APP_DIR + MyApp.DIRECTORY_SOUNDS + "beep.mp3", 0, 0, null);
		// The earcon call has to return without throwing on the missing engine and leave it null.
		assertNull(MyApp.mTTS);
	}
}
