/*
 * Contract for a playable sound: its SoundPool id and its text-to-speech earcon name.
 */
package sk.quadevio.android.nca;

public interface ISound {

	int getSoundId();

	String getEarcon();
}
