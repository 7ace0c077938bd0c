/*
 * Reply carrying a sound group, split into default and other AlarmSound lists, under either an
 * alarm key or a sleep-timer key.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.dto.AlarmSound;

public class AlarmSoundResponse extends Response {

	AlarmSoundList alarm_sound_list;
	AlarmSoundList sleeptimer_sound_list;
	
	public AlarmSoundList getAlarm_sound_list(){
		// Falls back to sleeptimer_sound_list when alarm_sound_list is null, and returns null if
		// both are null.
		return alarm_sound_list==null?sleeptimer_sound_list:alarm_sound_list;
	}

	public class AlarmSoundList{
		List<AlarmSound> default_sound;
		List<AlarmSound> sound;
		public List<AlarmSound> getDefault_sound(){
			return default_sound;
		}
		public List<AlarmSound> getSound(){
			return sound;
		}
		
		public List<AlarmSound> getAllSound(){
			List<AlarmSound> res = new ArrayList<>();
			// Defaults come first, so two defaults and three others give five items in that order;
			// both lists must be non-null or addAll throws.
			res.addAll(default_sound);
			res.addAll(sound);
			return res;
		}
	}
	
}
