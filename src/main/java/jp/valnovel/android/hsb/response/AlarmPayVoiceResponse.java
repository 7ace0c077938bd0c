/*
 * Reply wrapper that adds voice_list, a list of AlarmVoice items, to the common Response status
 * fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.List;

import jp.valnovel.android.hsb.dto.AlarmVoice;

public class AlarmPayVoiceResponse extends Response {

    List<AlarmVoice> voice_list;

    public List<AlarmVoice> getVoice_list() {
        return voice_list;
    }
}
