/*
 * Lets a user pick a picture from the gallery or camera, crop it, save it locally and optionally
 * upload it. createDialog starts the gallery or the camera. The host activity must pass its
 * results to onActivityResult, which finds the image path and opens the system crop screen. The
 * crop result comes back to onActivityResult again and is read from a temp file. Fields such as
 * photoName, localPhotoPath and tempPhotoUri carry state between these calls. Upload happens only
 * for the three server paths named here; any other relativePath just reports the local file to the
 * UploadListener.
 */
package jp.valnovel.android.hsb.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;

import org.apache.commons.codec.binary.Base64;

public class SelectPictureTool {
	/**
	 * 相册
	 */
	public final static int TYPE_ALBUM = 0;
	/**
	 * 数码相机
	 */
	public final static int TYPE_CAMERA = 1;
	/**
	 * 剪切图片
	 */
	public final static int TYPE_CROP = 2;
	
	/**
	 * 修改头图服务器路径
	 */
	public final static String REPLACE_PHOTO = "account/update_photo";
	/**
	 * 上传头图服务器路径
	 */
	public final static String UPLOAD_PHOTO = "account/upload_photo";
	/**
	 * 保存用户的头图像base64到服务器端
	 */
	public final static String PATH_SAVE_IMAGE = "user/save_user_image";
	
	private BaseActivity mActivity;
	private String photoName = null;
	/**
	 * Where the cropped image is saved: the MATBitmapFactory image dir plus the source file's
	 * name. It is set when a picked image is resolved and read back after cropping.
	 */
	private String localPhotoPath = null;
	private String relativePath = null;
	private UploadListener uploadListen = null;
	private HashMap<String, String> param = null;
	private File file = null;
	/**
	 * Set to the temp crop file when cropping starts, or to the source image when no crop screen
	 * exists. It is cleared once read, so a repeated crop result does nothing.
	 */
	Uri tempPhotoUri = null;

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public SelectPictureTool(BaseActivity activity, String server_path) {
		this.mActivity = activity;
		this.relativePath = server_path;
	}

	public void setParam(HashMap<String, String> param) {
		this.param = param;
	}
	
	public void setUploadListen(UploadListener l) {
		this.uploadListen = l;
	}

	public String getPhotoName() {
		return photoName;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	/**
	 * 从相册选取图像
	 */
	public void selectFromAlbum(int code) {
		try {
			Intent intentImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			mActivity.startActivityForResult(intentImage, code);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从相机选取图像
	 */
	public void selectFromCamera(int code,String photoName) {
		// The camera writes the image to photoName in the external storage root. onActivityResult
		// rebuilds the same path from the photoName field, so both must match.
		Intent intentByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		intentByCamera.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), photoName)));
		mActivity.startActivityForResult(intentByCamera, code);
	}
	
	/**
	 * 裁剪图片
	 * @param imgPath - 待裁减的图片照片
	 * @throws ActivityNotFoundException
	 */
	public void cropPhoto(String imgPath,int requestCode,int px) throws ActivityNotFoundException {
		Uri uri = Uri.fromFile(new File(imgPath));
		Intent intent = new Intent("com.android.camera.action.CROP");// 调用Android系统自带的一个图片剪裁页面,
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("aspectX", 1);// 设置剪裁框宽高比
		intent.putExtra("aspectY", 1);
		// The output is a square of px by px pixels.
		intent.putExtra("outputX", px);// 指定剪裁框区域大小
		intent.putExtra("outputY", px);
		intent.putExtra("scale", true);// 去除黑边
		intent.putExtra("crop", true);// 设置可剪裁
		intent.putExtra("return-data", false);// true的话直接返回bitmap，可能会很大
		intent.putExtra("noFaceDetection", true);
		// The crop is written to the temp file instead of being returned, and this call also sets
		// tempPhotoUri. If external storage is not mounted the URI is null and the later crop
		// result is ignored.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 裁剪完成后保存为JPG格式
		mActivity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 创建对话框
	 */
	public void createDialog(String title) {
		// Item positions follow R.array.img_select_item: 0 gallery, 1 camera, 2 close. The request
		// codes reuse TYPE_ALBUM and TYPE_CAMERA, so the host's own requests must not use 0 or 1.
		new AlertDialog.Builder(mActivity)
		.setItems(mActivity.getResources().getStringArray(R.array.img_select_item), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int picItem) {
				switch (picItem) {
				case 0:
					selectFromAlbum(TYPE_ALBUM);
					break;
				case 1:
					// A new name from the current date's hash code, e.g. 123456789.jpg. It is kept
					// in the field because the result arrives in a later call.
					photoName = String.valueOf(new Date().hashCode()).concat(".jpg");
					selectFromCamera(TYPE_CAMERA, photoName);
					break;
				case 2:
					dialog.dismiss();
					break;
				}
			}
		}).create().show();
	}
	
	/**
	 * Turns a gallery result into something loadable. For ordinary providers it returns the file
	 * path from the DATA column. For the Google gallery provider, or when the query returns no
	 * cursor, it returns the URI text. The query runs before the old gallery3d authority is
	 * rewritten to the Google one, so the rewrite only changes which branch is taken and what text
	 * comes back. Returns null when there is a cursor but neither branch applies.
	 */
	private String getAlbumPath(Intent intent){
		Uri selectedImage = intent.getData(); // 获取系统返回的照片的Uri
		String[] filePathColumn = { MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = mActivity.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
		if(selectedImage.toString().startsWith("content://com.android.gallery3d.provider")){
			selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		}
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if(!selectedImage.toString().startsWith("content://com.google.android.gallery3d")){
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				return picturePath;
			} else if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {
				return selectedImage.toString();
			}
		} else if(selectedImage != null && selectedImage.toString().length()>0){
			return selectedImage.toString();
		}
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == mActivity.RESULT_OK
				&& (requestCode == TYPE_ALBUM || requestCode == TYPE_CAMERA)) {

			String imgPath;
			if (requestCode == TYPE_ALBUM) {
				imgPath = getAlbumPath(data);
			} else { 
				// The camera result carries no path, so the path is rebuilt from the saved
				// photoName.
				imgPath = Environment.getExternalStorageDirectory()+ File.separator + photoName;
			}
			
			if (imgPath != null) {
				localPhotoPath = MATBitmapFactory.getImageDir(mActivity)
						+ MATBitmapFactory.getFileName(imgPath);
				
				// The crop size is 60 dp turned into pixels, raised to 320 dp for the two photo
				// upload paths.
				int px = UnitConvertUtils.dip2px(mActivity, 60.0F);
				if (relativePath != null
						&& (relativePath.equals(UPLOAD_PHOTO)
						|| relativePath.equals(REPLACE_PHOTO))) {
					px = UnitConvertUtils.dip2px(mActivity, 320.0F);
				}
				try {
					cropPhoto(imgPath, TYPE_CROP,px);
				} catch (ActivityNotFoundException e) {
					Log.e("Valnovel", e.getMessage());
					tempPhotoUri = Uri.fromFile(new File(imgPath));

					onActivityResult(TYPE_CROP, resultCode, data != null ? data : new Intent());// 裁剪失败直接上传
				}
			}
		} else if (requestCode == TYPE_CROP && data != null) {
			data.getDataString();
			if (tempPhotoUri != null) {
				Bitmap photo = null;
				try {
					photo = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), tempPhotoUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				tempPhotoUri = null;
				if(photo != null) {
					// Saved at quality 100 to localPhotoPath, and the bitmap is recycled at once;
					// the upload reloads it from that file.
					MATBitmapFactory.saveBitmapToSDcard(localPhotoPath, photo, 100);
					RecycleUtils.recycleBmp(photo);
					file = new File(localPhotoPath);
					if (relativePath != null
							&& (relativePath.equals(PATH_SAVE_IMAGE)
							|| relativePath.equals(UPLOAD_PHOTO) 
							|| relativePath.equals(REPLACE_PHOTO))) {
						uploadHeadImage(new uploadImageListener());
					}else {
						uploadListen.onUploadSuccess(null,localPhotoPath);
					}
				}
			}
		}
	}

	private void uploadHeadImage(ResponseListener l){
		// Nothing is uploaded if setParam was never called.
		if(param != null){
			Bitmap headImg = MATBitmapFactory.getBitmapFromFile(file.getAbsolutePath(),Bitmap.Config.ARGB_8888);
			if (headImg == null) {
				return;// saving failed: nothing to upload
			}
			long filelenth = file.length()/1024;
			// quality = 51200 / sizeKB, capped at 100, and 0 becomes 20. For example, 256 KB gives
			// 200, capped to 100; 1024 KB gives 50; 60000 KB gives 0, which becomes 20. Under 1 KB
			// gives 100.
			int proportion = filelenth > 0 ? (int)(50 * 1024/filelenth) : 100;
			if(proportion>100){
				proportion = 100;
			}else if(proportion <= 0){
				proportion = 20;
			}
			MATLog.d(Valnovel_Test_P2.TAG,"file lenth="+filelenth +"kb ;压缩比例＝"+proportion);
			String param_base64 = Bitmap2Base64(headImg,proportion);
			headImg.recycle();
			// The Base64 JPEG is added under the key stream to the map passed to setParam, which
			// changes the caller's map, and is then posted to relativePath.
			param.put("stream", param_base64);
			mActivity.postData(l, relativePath, param, true);
		}
	}

	/**
	 * Compresses the bitmap as JPEG at the given quality, 0 to 100, then Base64-encodes the bytes
	 * with commons-codec as one unbroken line. Returns an empty string only if UTF-8 decoding
	 * throws.
	 */
	public static String Bitmap2Base64(Bitmap bitmap, int quality) {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
		byte[] bytes = outputStream.toByteArray();
        try {
        	outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        bytes = Base64.encodeBase64(bytes);
        String base64Photo = "";
        try {
        	base64Photo = new String(bytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return base64Photo;
    }
	
	/**
	 * Reports success only for STATUS_OK. Other statuses and replies that parse to null end
	 * without calling the UploadListener.
	 */
	private class uploadImageListener implements ResponseListener {
		@Override
		public void onResponse(String response) {
			MATLog.d(Valnovel_Test_P2.TAG, response);
			Response res = GsonUtils.string2Obj(response, Response.class);
			if(res != null) {
				if (res.getStatus().equals(Response.STATUS_OK)) {
					uploadListen.onUploadSuccess(response,localPhotoPath);
				}
			}
		}
	}
	
	/**
	 * 获取临时文件
	 */
	private Uri getTempUri() {
		File tempFile = getTempFile();
		tempPhotoUri = tempFile != null ? Uri.fromFile(tempFile) : null;
		return tempPhotoUri;
	}

	/**
	 * 获取临时文件存储卡路径/temp.jpg
	 * @return 临时文件
	 */
	private File getTempFile() {
		if (isSDCARDMounted()) {
			// Always the same temp.jpg in the external storage root, so each crop overwrites the
			// last one; an existing file is simply reused.
			File f = new File(Environment.getExternalStorageDirectory(),"temp.jpg");
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return f;
		} else {
			return null;
		}
	}

	/**
	 * 判断是否装载了SD卡
	 */
	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 上传回调接口
	 */
	public interface UploadListener { 
		void onUploadSuccess(String response,String localPhotoPath); 
	}
}
