/*
 * Reply wrapper that adds sound_list, a list of AlarmSound items, to the common Response status
 * fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.List;

import jp.valnovel.android.hsb.dto.AlarmSound;

public class AlarmPaySoundResponse extends Response {

    List<AlarmSound> sound_list;

    public List<AlarmSound> getSound_list() {
        return sound_list;
    }
}
