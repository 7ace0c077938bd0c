/*
 * Sleep timer setting holding status, time, voice and sound ids, and their resolved objects.
 */
package jp.valnovel.android.hsb.dto;

public class SleepTimerObj {
	public int status;
	public int hour;
	public int minute;
	public String voice;
	public String sound;
	public AlarmVoice voiceObj;
	public AlarmSound soundObj;
}
