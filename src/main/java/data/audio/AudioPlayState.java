/*
 * Playback states for an audio item: default, preparing, playing, paused.
 */
package data.audio;

public enum AudioPlayState {
	DEFAULT,
	PREPARE,
	PLAYING,
	PAUSED,
}
