package jp.valnovel.android.hsb;

/**
 *
 * Messageable
 *
 * バックグランドでのスレッド処理から, 処理が完了した段階で UI 側に通知させるためのインターフェース 
 *
 */
public interface Messageable {
	
	/**
	 *  独自メッセージ処理
	 * @param messageCode メッセージコード
	 */
	void sendMessage(int messageCode);
}
