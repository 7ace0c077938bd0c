package jp.valnovel.android.hsb.dto;

/**
 * A room found by a talk search; it carries the same fields as a listed room.
 */
public class SearchedRoomInfo extends RoomInfo {
}
