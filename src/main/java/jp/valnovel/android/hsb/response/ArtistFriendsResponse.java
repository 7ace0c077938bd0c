/*
 * Reply holding friend_list, a list of ArtistLocation entries that the setter can replace,
 * alongside the common Response fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.ArtistLocation;

public class ArtistFriendsResponse extends Response {

    ArrayList<ArtistLocation> friend_list;

    public ArrayList<ArtistLocation> getFriend_list() {
        return friend_list;
    }

    public void setFriend_list(ArrayList<ArtistLocation> friend_list) {
        this.friend_list = friend_list;
    }
}
