/*
 * Alarm setting with public fields for snooze, time, status and name, plus its voice and sound
 * selections.
 */
package jp.valnovel.android.hsb.dto;

import java.util.List;

public class AlarmObj {
	public int is_snooze;
	public int hour;
	public int minute;
	public String voice;
	public String sound;
	public int status;
	public String name;

	public AlarmSound soundObj;

	public List<AlarmVoice> voices;

}
