/*
 * Keeps three things consistent: the entries, a parallel order list of their indexes, and the
 * selected index. Every change to the entries goes through changed, which rebuilds order; select
 * and the mode setter rebuild it only when shuffle is involved. Navigation never walks the entries
 * directly. It looks up the selected index in order and steps from there, so order must always
 * hold each index exactly once.
 */
package jp.valnovel.android.hsb.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Ordered list of entries with one selected entry and a playback mode. Indexes passed in and
 * returned are positions in the list. Next and previous follow the play order: the list order,
 * or in the shuffle modes a random order that starts at the entry selected when it was made.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * NORMAL plays through once; REPEAT repeats the selected entry; REPEAT_ALL loops the list.
	 * The SHUFFLE variants do the same in shuffled order.
	 */
	public enum PlaylistPlaybackMode {
		/**
		 * Only the three SHUFFLE names count as shuffle when the order is built; the others all
		 * use the plain list order.
		 */
		NORMAL, SHUFFLE, REPEAT, SHUFFLE_REPEAT_ONE, REPEAT_ALL, SHUFFLE_AND_REPEAT
	}

	private ArrayList<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();

	/** Play order: list indexes. */
	private ArrayList<Integer> order = new ArrayList<Integer>();

	/** List index of the selected entry, -1 when the list is empty. */
	private int selected = -1;

	private PlaylistPlaybackMode mode = PlaylistPlaybackMode.NORMAL;

	/**
	 * Appends every track of the album. The first entry is selected if none was.
	 */
	public void addTracks(PlayAlbum album) {
		for (PlayTrack track : album.getTracks()) {
			PlaylistEntry entry = new PlaylistEntry();
			entry.setAlbum(album);
			entry.setTrack(track);
			entries.add(entry);
		}
		changed();
	}

	public void addPlaylistEntry(PlaylistEntry entry) {
		entries.add(entry);
		changed();
	}

	/**
	 * Inserts at index; the selected entry stays selected.
	 */
	public void insertPlaylistEntry(int index, PlaylistEntry entry) {
		entries.add(index, entry);
		if (selected >= index) {
			// Example: with selected 2, inserting at 1 pushes the old entry to 3, so selected
			// becomes 3, while inserting at 3 leaves it at 2.
			selected++;
		}
		changed();
	}

	/**
	 * Removes the entry at index. The selected entry stays selected; if it is the one removed,
	 * the entry that takes its place (or the new last one) is selected.
	 */
	public void remove(int index) {
		entries.remove(index);
		// Example with 4 entries and selected 2: removing 1 gives 1, removing 2 keeps 2 (now the
		// old fourth), and removing 3 keeps 2. With selected 3, removing 3 leaves a size of 3, so
		// selected drops to 2. Removing the only entry takes selected to -1.
		if (selected > index || selected >= entries.size()) {
			selected--;
		}
		changed();
	}

	public PlaylistEntry getTrack(int index) {
		return entries.get(index);
	}

	public PlaylistEntry[] getAllTracks() {
		// Returns a new array on each call; the entries themselves are shared with the list.
		return entries.toArray(new PlaylistEntry[entries.size()]);
	}

	public int size() {
		return entries.size();
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Selects the entry at index; an index outside the list is ignored.
	 */
	public void select(int index) {
		if (index >= 0 && index < entries.size()) {
			selected = index;
			if (isShuffle()) {
				// In shuffle the selected entry heads a new random order, so next and previous
				// restart from it; outside shuffle the order does not depend on the selection.
				makeOrder();
			}
		}
	}

	/**
	 * Selects the entry after the selected one in play order, wrapping to the first.
	 */
	public void selectNext() {
		if (!entries.isEmpty()) {
			// Example: with order [2, 0, 1] and selected 1, the position is 2, and (2 + 1) % 3 = 0
			// gives entry 2. The wrap happens in every mode; isLastTrackOnList is what tells the
			// end apart.
			int pos = (order.indexOf(selected) + 1) % order.size();
			selected = order.get(pos);
		}
	}

	/**
	 * Selects the entry before the selected one in play order, wrapping to the last.
	 */
	public void selectPrev() {
		if (!entries.isEmpty()) {
			// Adding order.size before the modulo keeps the position non-negative: at position 0
			// of 3, (0 - 1 + 3) % 3 = 2.
			int pos = (order.indexOf(selected) - 1 + order.size()) % order.size();
			selected = order.get(pos);
		}
	}

	public int getSelectedIndex() {
		return selected;
	}

	/**
	 * The selected entry, or null when the list is empty.
	 */
	public PlaylistEntry getSelectedTrack() {
		// Relies on selected staying in range; every method that changes the entries adjusts it
		// before this can be read.
		return selected < 0 ? null : entries.get(selected);
	}

	public boolean isFirstTrackOnList() {
		// In shuffle the first in order is the entry that was selected when the order was made,
		// not list index 0.
		return !entries.isEmpty() && order.indexOf(selected) == 0;
	}

	public boolean isLastTrackOnList() {
		return !entries.isEmpty() && order.indexOf(selected) == order.size() - 1;
	}

	public PlaylistPlaybackMode getPlaylistPlaybackMode() {
		return mode;
	}

	/**
	 * Changing to or from a shuffle mode makes a new play order.
	 */
	public void setPlaylistPlaybackMode(PlaylistPlaybackMode mode) {
		// Compared before the new mode is stored, so moving between two shuffle modes, or between
		// two plain ones, keeps the current order.
		boolean reorder = isShuffle() != isShuffle(mode);
		this.mode = mode;
		if (reorder) {
			makeOrder();
		}
	}

	private boolean isShuffle() {
		return isShuffle(mode);
	}

	private static boolean isShuffle(PlaylistPlaybackMode m) {
		return m == PlaylistPlaybackMode.SHUFFLE || m == PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE
				|| m == PlaylistPlaybackMode.SHUFFLE_AND_REPEAT;
	}

	/**
	 * After entries were added or removed: keeps a selection while the list has entries and
	 * makes the play order again.
	 */
	private void changed() {
		// Only the first add into an empty list moves the selection; later adds keep it.
		if (selected < 0 && !entries.isEmpty()) {
			selected = 0;
		}
		makeOrder();
	}

	/**
	 * List order, or for shuffle a random order with the selected entry first.
	 */
	private void makeOrder() {
		order.clear();
		for (int i = 0; i < entries.size(); i++) {
			order.add(i);
		}
		// An empty list gives an empty order, and the shuffle step is skipped because selected is
		// -1.
		if (isShuffle() && selected >= 0) {
			// Integer.valueOf makes this remove the value rather than the element at that
			// position.
			order.remove(Integer.valueOf(selected));
			Collections.shuffle(order);
			// Example: with 4 entries and selected 2, order becomes 2 followed by 0, 1 and 3 in
			// random order.
			order.add(0, selected);
		}
	}
}
