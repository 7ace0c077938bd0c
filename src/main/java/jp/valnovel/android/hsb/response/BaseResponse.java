/*
 * Empty root of all reply classes; those extending it directly carry no status field.
 */
package jp.valnovel.android.hsb.response;

public class BaseResponse {

}
