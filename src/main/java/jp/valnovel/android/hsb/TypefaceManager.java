package jp.valnovel.android.hsb;

import android.content.Context;
import android.graphics.Typeface;

import jp.valnovel.android.hsb.util.MATLog;

/**
 *
 * <code>TypefaceManager</code>
 *
 * フォントのシングルトンオブジェクト管理クラス
 * <br><br>
 * <b><i>使い方</i></b><br>
 * 取得方法(第一引数：context) TypefaceManager.getInstance(this).getTypeface()
 *
 */
public class TypefaceManager {

	private static TypefaceManager mInstance = null;

	private Typeface mTypeface = null;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	private TypefaceManager(Context context) {
		MATLog.d("", "TypefaceManager-init");
		
		// A null context on the first call leaves mTypeface null for the life of the shared
		// instance. The context itself is never kept.
		if (context != null) {
			mTypeface = Typeface.SANS_SERIF;
		}
	}
	
	/**
	 * TypefaceManager のインスタンスを取得します。
	 * @param context コンテキスト
	 * @return TypefaceManager
	 */
	public static final TypefaceManager getInstance(Context context) {
		// Unsynchronized lazy creation; later calls ignore their context argument.
		if (mInstance == null) {
			mInstance = new TypefaceManager(context);
		}
		
		return mInstance;
	}
	
	/**
	 * 設定されたフォント情報を取得します。
	 * @return Typeface
	 */
	public final Typeface getTypeface() {
		return mTypeface;
	}
}
