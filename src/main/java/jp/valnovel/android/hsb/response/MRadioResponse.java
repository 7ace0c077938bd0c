/*
 * Reply holding artist_radio_list, the RadioTrack entries, with a getter and setter, alongside the
 * common Response status and message fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.RadioTrack;

public class MRadioResponse extends Response {
    private ArrayList<RadioTrack> artist_radio_list;

    public ArrayList<RadioTrack> getArtist_radio_list() {
        return artist_radio_list;
    }

    public void setArtist_radio_list(ArrayList<RadioTrack> artist_radio_list) {
        this.artist_radio_list = artist_radio_list;
    }
}
