/*
 * Lays out a list of photos as photo-book pages by cutting the list into groups that each fill one
 * page template. Each enum constant holds a page aspect ratio and one PhotoBookItemPiece per photo
 * slot, with the slot's outline given as points whose coordinates lie between 0 and 1. The next
 * template is taken from an MD5 digest of MATConfig.ARTIST_ID, indexed by page number, so the page
 * sequence is fixed for a given artist and continues where an existing list stopped. The public
 * addData consumes dataList from the front and appends one PhotoBookItem per page, switching to a
 * smaller template when too few photos remain.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import android.graphics.PointF;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.dto.PhotoBookItemPiece;

public enum PhotoBookTemplates {
	/**
	 * The first argument is the aspectRatio handed on to PhotoBookItem, and the number of pieces
	 * becomes photoNum. TEMPLATE1 to TEMPLATE4 and TEMPLATE13 hold two photos, TEMPLATE5 to
	 * TEMPLATE8 three, TEMPLATE9 to TEMPLATE12 four, TEMPLATE14 six and TEMPLATE15 one.
	 */
	TEMPLATE1(0.7931034482758621,new PhotoBookItemPiece(new PointF(0f, 0f),new PointF(1f, 0f),new PointF(1f, 0.5f),new PointF(0f, 0.403f)),
			  new PhotoBookItemPiece(new PointF(0f, 0.430f),new PointF(1f, 0.524f),new PointF(1f, 1f),new PointF(0f, 1f))),
	TEMPLATE2(0.7931034482758621,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.6034483f,0f),new PointF(0.5258621f,1f),new PointF(0f,1f)),
			  new PhotoBookItemPiece(new PointF(0.62068963f, 0f),new PointF(1f,0f),new PointF(1f,1f),new PointF(0.54310346f, 1f))),
	
	TEMPLATE3(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(1f,0f),new PointF(1f,0.395f),new PointF(0f,0.5625f)),
			  new PhotoBookItemPiece(new PointF(0f,0.5750f),new PointF(1f,0.4075f),new PointF(1f,1f),new PointF(0f,1f))),
	
	TEMPLATE4(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(1f,0f),new PointF(1f,0.835f),new PointF(0f,0.14375f)),
			  new PhotoBookItemPiece(new PointF(0f,0.15625f),new PointF(1f,0.8475f),new PointF(1f,1f),new PointF(0f,1f))),

	TEMPLATE5(0.7931034482758621,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.6637931f,0f),new PointF(0.5862069f,0.50652176f),new PointF(0f,0.30869564f)),
			  new PhotoBookItemPiece(new PointF(0.6810345f,0),new PointF(1f,0),new PointF(1f,1f),new PointF(0.5275862f,1f)),
			  new PhotoBookItemPiece(new PointF(0f,0.32826087f),new PointF(0.5827586f,0.526087f),new PointF(0.50689656f,1f),new PointF(0f,1f))
	), 

	TEMPLATE6(0.7931034482758621,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.35f,0f),new PointF(0.4465517f,0.65869564f),new PointF(0f,0.71086955f)),
			  new PhotoBookItemPiece(new PointF(0.36551723f,0f),new PointF(1f,0f),new PointF(1f,0.59130436f),new PointF(0.46206897f,0.65434784f)),
			  new PhotoBookItemPiece(new PointF(0f,0.7326087f),new PointF(1f,0.6130435f),new PointF(1f,1f),new PointF(0f,1f))
	), 

	/**
	 * The middle piece has three points instead of four.
	 */
	TEMPLATE7(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(1f,0f),new PointF(1f,0.57125f),new PointF(0f,0.3075f)),
			  new PhotoBookItemPiece(new PointF(0f,0.3175f),new PointF(0.69655174f,0.5f),new PointF(0f,0.9875f)),
			  new PhotoBookItemPiece(new PointF(0.71034485f,0.5050f),new PointF(1f,0.58125f),new PointF(1f,1f),new PointF(0f,1f))
	), 

	TEMPLATE8(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.31896552f,0f),new PointF(0.5482759f,0.56125f),new PointF(0f,0.70625f)),
			  new PhotoBookItemPiece(new PointF(0.33448276f,0f),new PointF(1f,0f),new PointF(1f,0.4425f),new PointF(0.5637931f,0.5575f)),
			  new PhotoBookItemPiece(new PointF(0f,0.72f),new PointF(1f,0.455f),new PointF(1f,1f),new PointF(0f,1f))
	), 

	TEMPLATE9(0.7931034482758621,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.71896553f,0f),new PointF(0.62068963f,0.42826086f),new PointF(0f,0.32173914f)),
			  new PhotoBookItemPiece(new PointF(0.7362069f,0f),new PointF(1f,0f),new PointF(1f,0.4978261f),new PointF(0.63793105f,0.43695652f)),
			  new PhotoBookItemPiece(new PointF(0f,0.3478261f),new PointF(0.38793105f,0.4152174f),new PointF(0.27931035f,1f),new PointF(0f,1f)),
			  new PhotoBookItemPiece(new PointF(0.40344828f,0.41956523f),new PointF(1f,0.5217391f),new PointF(1f,1f),new PointF(0.29655173f,1f))
	),

	TEMPLATE10(0.7931034482758621,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.6137931f,0f),new PointF(0.5327586f,0.6021739f),new PointF(0f,0.3652174f)),
			  new PhotoBookItemPiece(new PointF(0.6310345f,0f),new PointF(1f,0f),new PointF(1f,0.25434783f),new PointF(0.5689655f,0.47173914f)),
			  new PhotoBookItemPiece(new PointF(0f,0.39130434f),new PointF(0.5258621f,0.6304348f),new PointF(0.47586206f,1f),new PointF(0f,1f)),
			  new PhotoBookItemPiece(new PointF(0.56206894f,0.4978261f),new PointF(1f,0.2804348f),new PointF(1f,1f),new PointF(0.4948276f,1f))
	), 

	TEMPLATE11(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(1f,0f),new PointF(1f,0.34125f),new PointF(0f,0.2125f)),
			  new PhotoBookItemPiece(new PointF(0f,0.2250f),new PointF(0.77068967f,0.3250f),new PointF(0f,0.77375f)),
			  new PhotoBookItemPiece(new PointF(0.79310346f,0.32625f),new PointF(1f,0.35375f),new PointF(1f,0.99125f),new PointF(0.47413793f,0.51375f)),
			  new PhotoBookItemPiece(new PointF(0f,0.79125f),new PointF(0.4586207f,0.52500f),new PointF(0.9913793f,1f),new PointF(0f,1f))
	),

	TEMPLATE12(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.19137931f,0f),new PointF(0.49137932f,0.51f),new PointF(0f,0.7275f)),
			  new PhotoBookItemPiece(new PointF(0.21034482f,0f),new PointF(1f,0f),new PointF(1f,0.2875f),new PointF(0.5086207f,0.5050f)),
			  new PhotoBookItemPiece(new PointF(0f,0.73875f),new PointF(0.49827588f,0.52f),new PointF(0.78103447f,1f),new PointF(0f,1f)),
			  new PhotoBookItemPiece(new PointF(0.5137931f,0.51500f),new PointF(1f,0.29875f),new PointF(1f,1f),new PointF(0.7982759f,1f))
	),

	/**
	 * The second piece is built from the point (0.5, 0.5) and a number rather than an outline, and
	 * it lies over the full-page first piece.
	 */
	TEMPLATE13(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(1f,0f),new PointF(1f,1f),new PointF(0f,1f)),
			  new PhotoBookItemPiece(new PointF(0.5f,0.5f),0.3448275862068966)
	),

	
	/**
	 * The only six-piece template, and the largest photoNum that getTemplate can pick.
	 */
	TEMPLATE14(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(0.5741379f,0f),new PointF(0.47586206f,0.3225f),new PointF(0f,0.41f)),
			  new PhotoBookItemPiece(new PointF(0.5913793f,0f),new PointF(1f,0f),new PointF(1f,0.225f),new PointF(0.49310344f,0.31875f)),
			  new PhotoBookItemPiece(new PointF(0f,0.42250f),new PointF(0.47068965f,0.3350f),new PointF(0.36551723f,0.67875f),new PointF(0f,0.61125f)),
			  new PhotoBookItemPiece(new PointF(0.48793104f,0.33250f),new PointF(1f,0.2375f),new PointF(1f,0.795f),new PointF(0.38275862f,0.68f)),
			  new PhotoBookItemPiece(new PointF(0f,0.62375f),new PointF(0.36206895f,0.69125f),new PointF(0.2672414f,1f),new PointF(0f,1f)),
			  new PhotoBookItemPiece(new PointF(0.37931034f,0.6925f),new PointF(1f,0.8075f),new PointF(1f,1f),new PointF(0.28448275f,1f))
	),
	
	/**
	 * A single full-page piece at ordinal 14, outside getTemplate's 0 to 13 range, so only
	 * rechooseTemplate selects it.
	 */
	TEMPLATE15(1.3793103448275863,new PhotoBookItemPiece(new PointF(0f,0f),new PointF(1f,0f),new PointF(1f,1f),new PointF(0f,1f))
	);

	/**
	 * Computed once at class initialization after the constants exist; the same artist id always
	 * gives the same sixteen digest bytes and therefore the same page sequence.
	 */
	static byte[] md5Vaule = MD5(MATConfig.ARTIST_ID + "");

	PhotoBookItemPiece[] pieces = null;
	/**
	 * Always equals pieces.length, set by the constructor.
	 */
	int photoNum = 0;
	double aspectRatio = 1.0;

	PhotoBookTemplates(double aspectRatio,PhotoBookItemPiece... pieces) {
		this.pieces = pieces;
		this.photoNum = pieces.length;
		this.aspectRatio = aspectRatio;
		
	}
	
	/**
	 * 渡された写真リストをあるルールに基づいて写真集のテンプレートフォーマットの中にはめて、写真集を構成する
	 * 
	 * @param photoBookItems
	 * @param dataList
	 * @return
	 */
	public static List<PhotoBookItem> addData(List<PhotoBookItem> photoBookItems,
			ArrayList<PhotoBookItemPiece> dataList) {
		// Starting from the number of existing pages makes an appended batch continue the same
		// template sequence instead of restarting at index 0.
		int templateIndex = photoBookItems.size();
		while (dataList.size() > 0) {
			PhotoBookTemplates template = PhotoBookTemplates.values()[getTemplate(templateIndex)];
			// This branch runs only when fewer photos remain than the template needs. Since
			// photoNum is at most 6 and the loop needs at least one photo, the remaining count is
			// then 1 to 5, so rechooseTemplate never returns null here.
			if (template.photoNum > dataList.size()) {
				if (rechooseTemplate(dataList.size()) != null) {
					template = rechooseTemplate(dataList.size());
					// Five remaining photos become two pages. A TEMPLATE4 page takes two, then
					// rechooseTemplate(3) yields TEMPLATE5, which the addData call below fills
					// with the last three. templateIndex still advances only once for both pages.
					if (template == PhotoBookTemplates.TEMPLATE4) {
						addData(photoBookItems, dataList, template);
						template = rechooseTemplate(dataList.size());
					}
				}
			}
			// 各パーツに貼り付ける写真をデータリストから取出して、各自の位置情報を持って,また写真集パーツへ戻す。
			addData(photoBookItems, dataList, template);
			templateIndex++;
		}
		return photoBookItems;
	}
	
	/**
	 * 写真集パーツに各野狼写真情報を貼り付けて、そしてそのパーツは要求数の新しい写真集パーツの中に置く。
	 * 
	 * @param photoBookItems
	 * @param dataList
	 * @param template
	 */
	private static void addData(List<PhotoBookItem> photoBookItems,
			ArrayList<PhotoBookItemPiece> dataList,
			PhotoBookTemplates template) {

		// Slots beyond the photos left stay null. Through the public addData every page is filled
		// exactly, because of the rechoose step.
		PhotoBookItemPiece[] photoPieces = new PhotoBookItemPiece[template.photoNum];
		for (int i = 0; i < template.photoNum && dataList.size() > 0; i++) {
			// The photo at the head of the list is combined with the matching template piece
			// through and(), then moved into the page, so dataList shrinks by one per slot.
			dataList.get(0).and(template.pieces[i]);
			photoPieces[i] = dataList.get(0);
			dataList.remove(0);
		}
		// The page takes the template's aspect ratio, not one taken from the photos.
		PhotoBookItem photoBookItem = new PhotoBookItem(template.aspectRatio, photoPieces);
		photoBookItems.add(photoBookItem);
	}
	
	/**
	 * パスブックに入る写真の枚数によって、テンプレートを変更
	 * @param picsNumLeft
	 * @return PhotoBookTemplates
	 */
	private static PhotoBookTemplates rechooseTemplate(int picsNumLeft) {
		PhotoBookTemplates template = null;
		// Maps a remaining count to a template whose photoNum equals it, except 5, which gets the
		// two-photo TEMPLATE4 and relies on the caller to follow with a three-photo page; any
		// other count returns null.
		switch (picsNumLeft) {
		case 1:
			template = TEMPLATE15;
			break;
		case 2:
			template = TEMPLATE13;
			break;
		case 3:
			template = TEMPLATE5;
			break;
		case 4:
			template = TEMPLATE9;
			break;
		case 5:
			template = TEMPLATE4;
			break;
		default:
			break;
		}
		return template;
	}
	/**
	 * バテーンの写真集フォーマットに写真集パーツ数をリターン整数にて写真集の写真枚数をリターンする
	 * @param beginIndex
	 * @return int 枚数
	 */
	public static int getPhotoNumForTemplates(int beginIndex) {
		int photoNum = 0;
		int indexNum = 5;
		for (int i =0 ;i < indexNum; i++) {
			// Sums photoNum for the templates at indexes beginIndex to beginIndex+4, which is how
			// many photos the next five pages hold when none is rechosen. beginIndex must be
			// non-negative, because a negative remainder in getTemplate would index outside the
			// digest.
			photoNum += PhotoBookTemplates.values()[getTemplate(beginIndex + i)].photoNum;
		}
		return photoNum;
	}

	/**
	 * 写真集のテンプレートを取得
	 * 
	 * @param i
	 * @return int
	 */
	private static int getTemplate(int i) {
		// The byte is widened to int before Math.abs, so -128 becomes 128 and the result is never
		// negative. Modulo 14 then gives 0 to 13, which is TEMPLATE1 to TEMPLATE14. i % 16 wraps
		// over the sixteen digest bytes, so the sequence repeats every 16 pages; for example, a
		// byte of -30 gives 30 % 14 = 2, which is TEMPLATE3.
		return (Math.abs(md5Vaule[i % 16])) % 14;
	}
	
	/**
	 * md5Vauleを生成
	 * @param strPlainText
	 * @return byte[]
	 */
	public static byte[] MD5(String strPlainText) {
		// This preset array is returned only if the MD5 algorithm is unavailable; otherwise the
		// digest replaces it.
		byte[] md5Bytes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x000A, 0x000B, 0x000C, 0x000D, 0x000E, 0x000F };
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			// getBytes() encodes with the platform default charset.
			messageDigest.update(strPlainText.getBytes());
			md5Bytes = messageDigest.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5Bytes;
	}
}
