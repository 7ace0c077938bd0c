/*
 * Reply carrying one voice group, split into default and other AlarmVoice lists, which getAllVoice
 * joins into one list.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.dto.AlarmVoice;

public class AlarmVoiceResponse extends Response {

	AlarmVoiceList voice_list;

	public AlarmVoiceList getVoice_list() {
		return voice_list;
	}

	public class AlarmVoiceList {
		List<AlarmVoice> default_voice;
		List<AlarmVoice> voice;

		public List<AlarmVoice> getDefault_voice() {
			return default_voice;
		}

		public List<AlarmVoice> getVoice() {
			return voice;
		}
		
		public List<AlarmVoice> getAllVoice(){
			List<AlarmVoice> res = new ArrayList<>();
			// Default voices come first, then the rest; both lists must be non-null or addAll
			// throws NullPointerException.
			res.addAll(default_voice);
			res.addAll(voice);
			return res;
		}
	}
}
