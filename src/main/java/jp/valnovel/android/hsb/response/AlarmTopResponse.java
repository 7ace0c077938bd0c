/*
 * Reply bundling alarm sounds, sleep-timer sounds and voices in one object, reusing the list
 * shapes of AlarmSoundResponse and AlarmVoiceResponse.
 */
package jp.valnovel.android.hsb.response;

public class AlarmTopResponse extends Response{
	AlarmSoundResponse.AlarmSoundList alart_sound_resource;
	AlarmSoundResponse.AlarmSoundList sleeptimer_sound_resource;
	AlarmVoiceResponse.AlarmVoiceList voice_resource;
	public AlarmSoundResponse.AlarmSoundList getAlart_sound_resource() {
		// Unlike getAlarm_sound_list, there is no fallback here, so this returns null when the
		// field is absent.
		return alart_sound_resource;
	}
	public AlarmSoundResponse.AlarmSoundList getSleeptimer_sound_resource() {
		return sleeptimer_sound_resource;
	}
	public AlarmVoiceResponse.AlarmVoiceList getVoice_resource() {
		return voice_resource;
	}
	
}
