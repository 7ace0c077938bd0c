/*
 * Names the two seek directions, rewind and forward.
 */
package jp.valnovel.android.hsb.util;

public enum SeekToMode {
    ERewind,
    EForward,
}
