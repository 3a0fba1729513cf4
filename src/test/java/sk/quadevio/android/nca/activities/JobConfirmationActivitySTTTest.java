/*
 * Drives the speech-enabled offer screen end to end. setUp starts MainActivity through AppHost and
 * turns on the ui.stt preference. Each test then sends offers with the shared show helper, answers
 * through Robolectric's speech recognizer shadow and checks the records the test server receives.
 * The listening field holds the last recognizer intent already seen, so each call to listens waits
 * until the screen starts listening again. Address audio downloads are either left to run or held
 * on a paused executor, to check that rejecting the offer drops them.
 */
package sk.quadevio.android.nca.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.quadevio.android.nca.TestSupport.PICKUP;
import static sk.quadevio.android.nca.Screen.sent;
import static sk.quadevio.android.nca.TestSupport.idle;
import static sk.quadevio.android.nca.TestSupport.nothing;
import static sk.quadevio.android.nca.TestSupport.offer;
import static sk.quadevio.android.nca.activities.JobConfirmationActivityTest.countsDownOnceASecondAfterATimeout;
import static sk.quadevio.android.nca.activities.JobConfirmationActivityTest.show;
import static sk.quadevio.android.nca.TestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import sk.quadevio.android.nca.AppHost;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.ShadowManagedDialogs;

/** The speech variant of the job offer: speech recognition switched on in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class JobConfirmationActivitySTTTest {
	private MainActivity main;
	/**
	 * Last recognizer intent already handled; listens compares it by identity, so only a new
	 * listening intent counts as the screen listening again.
	 */
	private Intent listening;

	@Before
	public void setUp() throws Exception {
		main = AppHost.startMain();
		// Written synchronously before show builds any offer screen in the test.
		MyAppUtils.getPreferences().edit().putBoolean("ui.stt", true).commit();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Waits until the screen listens after its spoken prompt. */
	private ShadowSpeechRecognizer listens() {
		// The newest recognizer is looked up on each call rather than kept in a field.
		ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertTrue(AppHost.pumpUntil(() -> recognizer.getLastRecognizerIntent() != null
				&& recognizer.getLastRecognizerIntent() != listening, 10000));
		listening = recognizer.getLastRecognizerIntent();
		return recognizer;
	}

	private void answer(String heard) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
		// Waits for a fresh listening intent before delivering the result, so the answer reaches
		// the recognizer that is currently listening.
		listens().triggerOnResults(results);
	}

	@Test
	public void spokenAnswersRejectOneOfferAndAcceptTheNext() {
		JobConfirmationActivitySTT screen = show(main, JobConfirmationActivitySTT.class, offer(1101, 0, PICKUP),
				offer(1102, 0, "SK#Bratislava#Mytna#5"));
		// A spoken refusal of the first offer must send the reject form of msgn for job 601 (1101
		// - 500), buffered so that it ends in four semicolons and a number. The second offer must
		// then take its place.
		answer("nie, dakujem");
		assertTrue(sent("msgn;3;1101;601;1;0;1;0;", 10000).matches(".*;;;;\\d+"));
		assertEquals("Bratislava Mytna 5", text(screen, R.id.txtPlaceFrom));
		// The spoken yes for the second offer, job 602.
		answer("\u00e1no");
		// Two acceptance records are expected, as in the button test of
		// JobConfirmationActivityTest.
		assertTrue(sent("msgn;3;1102;602;1;1;0;0;", 10000) != null && sent("msgn;3;1102;602;1;1;0;0;", 10000) != null);
		// The server's msga confirmation for message 1102 is what lets the screen finish with
		// RESULT_OK.
		AppHost.server.send("msga;1102;a2");
		assertTrue(AppHost.pumpUntil(screen::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// without the licence's speech bit only the prompt is spoken, not the address
		List<String> spoken = shadowOf(MyApp.mTTS).getSpokenTextList();
		assertTrue(spoken.contains(screen.getString(R.string.speak_now)));
		assertFalse(spoken.contains("Bratislava Hlavna 12"));
	}

	@Test
	public void unclearAnswerKeepsAnOfferWithoutCountdown() {
		JobConfirmationActivitySTT screen = show(main, JobConfirmationActivitySTT.class, offer(1121, 0, PICKUP),
				offer(1122, 0, "SK#Bratislava#Mytna#5"));
		// An answer that is neither yes nor no sends nothing for 1121, shows the no-match text and
		// keeps the first offer. Both offers have timeout 0, so no countdown replaces it.
		answer("mozno neskor");
		assertTrue(nothing("msgn;3;1121;"));
		assertEquals(screen.getString(R.string.stt_error_no_match), text(screen, R.id.txtSTT));
		assertEquals("Bratislava Hlavna 12", text(screen, R.id.txtPlaceFrom));
	}

	@Test
	public void nextOfferAfterATimeoutCountsDownOnceASecond() {
		countsDownOnceASecondAfterATimeout(main, JobConfirmationActivitySTT.class, 1131);
	}

	@Test
	public void rejectWhileTheAddressDownloadsDropsThatDownload() {
		// Async tasks queue on a paused executor, so the address download cannot finish before the
		// offer is rejected.
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		// The pickup's last part is an HTTP URL on the test server, so the screen fetches the
		// address as audio into PATH_DOWNLOADS, named after the message id.
		String url = "http://127.0.0.1:" + AppHost.server.getHttpPort() + "/address.mp3";
		JobConfirmationActivitySTT screen = show(main, JobConfirmationActivitySTT.class, offer(1141, 0, "SK#Bratislava#" + url));
		screen.findViewById(R.id.btnReject).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.pumpUntil(screen::isFinishing, 5000));
		// The held download completes only now, after the screen is finishing. idle(3) gives any
		// playback time to start, yet neither the file may play nor a progress dialog remain
		// showing.
		downloads.runAll();
		idle(3);
		assertFalse(shadowOf(MyApp.mSoundPool).wasPathPlayed(new File(MyApp.PATH_DOWNLOADS + "1141.mp3").getPath()));
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void downloadedAddressBecomesTheEarconAndARecognitionErrorAsksAgain() {
		String url = "http://127.0.0.1:" + AppHost.server.getHttpPort() + "/address.mp3";
		JobConfirmationActivitySTT screen = show(main, JobConfirmationActivitySTT.class,
				offer(1111, 0, "SK#Bratislava#" + url));
		File file = new File(MyApp.PATH_DOWNLOADS + "1111.mp3");
		// Read by reflection because the earcon map is a private field.
		Map<String, Uri> earcons = ReflectionHelpers.getField(MyApp.mTTS, "mEarcons");
		// Waits until the downloaded file is registered as the [PlaceFrom] earcon, after which the
		// address field shows the audiotrack label instead of text.
		assertTrue(AppHost.pumpUntil(() -> Uri.parse(file.getPath()).equals(earcons.get("[PlaceFrom]")), 10000));
		assertEquals(screen.getString(R.string.audiotrack), text(screen, R.id.txtPlaceFrom));
		idle(3);
		assertTrue(shadowOf(MyApp.mSoundPool).wasPathPlayed(file.getPath()));

		// A recognition error shows the no-match text, and the final listens call requires a new
		// listening intent.
		listens().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(screen.getString(R.string.stt_error_no_match), text(screen, R.id.txtSTT));
		listens();
	}
}
