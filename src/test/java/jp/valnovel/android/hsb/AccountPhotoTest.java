/*
 * Plays the camera, the gallery and the crop app around the real icon upload. Each picture goes
 * through choose, which opens the icon menu and returns the intent the app started, then
 * cropAndUpload, which answers the crop request and checks the icon on screen and on the server.
 * Pictures are base colours with noise, and every check compares average colours through near, so
 * the two pictures stay apart after JPEG and scaling. PlatformMedia restores the platform's
 * getBitmap, and Gallery answers the album's media query with a file the test wrote.
 */
package jp.valnovel.android.hsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import jp.valnovel.android.hsb.activity.MainActivity;

/**
 * A new icon from the account settings: a photo from the camera or the album, cropped, uploaded; the server keeps it
 * and the account top shows it. The platform's own MediaStore.Images.Media.getBitmap reads the picture: Robolectric's
 * shadow of it answers a made-up 100x100 bitmap whatever the picture, which saves as a file under 1 KB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountPhotoTest.PlatformMedia.class)
public class AccountPhotoTest {
    /**
     * Each channel of both colours is at most 224, so adding up to 31 of noise never carries into
     * the next channel.
     */
    private static final int ORANGE = 0xd07010;
    private static final int BLUE = 0x2050c0;

    @Test
    public void aPhotoFromTheCameraThenOneFromTheAlbumBecomesTheIcon() throws Exception {
        // Robolectric reports external storage as mounted from here on, for the picture files
        // below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = AppTestSupport.signUp("Hanako");
        View decor = AccountSupport.openAccount(main);

        // The camera writes its shot where the app asks; the crop app answers with the square picture.
        Intent camera = choose(main, decor, "Take a photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test plays the camera: it writes the photo to the output Uri the app put in the
        // intent, then answers with no data.
        write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), ORANGE);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        cropAndUpload(main, decor, ORANGE);

        // A picture from the album: the gallery answers with its media store entry.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "album.jpg");
        album.getParentFile().mkdirs();
        write(Uri.fromFile(album), BLUE);
        // Set before the provider is registered; Gallery reads it on every query.
        Gallery.picture = album;
        // Registered under the media authority, so the MediaStore Uri below reaches this provider.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Intent pick = choose(main, decor, "Choose from album");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        cropAndUpload(main, decor, BLUE);
    }

    /** From the account top: its settings, the icon, then one of the choices; answers the screen it asked for. */
    private static Intent choose(MainActivity main, View decor, String item) {
        decor.findViewById(R.id.title_right1).performClick();
        AppTestSupport.waitUntil(() -> decor.findViewById(R.id.account_top_setting_code) != null
                && AccountSupport.text(decor, R.id.account_top_setting_code).length() > 0);
        decor.findViewById(R.id.account_top_icon_img).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The camera is the menu's second entry and the album its first; the label check fails if
        // that order changes.
        int index = item.equals("Take a photo") ? 1 : 0;
        assertEquals(item, String.valueOf(dialog.getListView().getAdapter().getItem(index)));
        shadowOf(dialog).clickOnItem(index);
        return ScreenSupport.lastStarted(main);
    }

    /**
     * The crop app writes the picture it was given to the file the app names; the settings then show the uploaded
     * picture, the server keeps it, and back on the account top it shows.
     */
    private static void cropAndUpload(MainActivity main, View decor, int rgb) throws Exception {
        Intent crop = ScreenSupport.lastStarted(main);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop input is read through the app's content resolver, as a crop app would, and
        // written unchanged to the crop output.
        try (InputStream in = main.getContentResolver().openInputStream(crop.getData())) {
            save(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), in.readAllBytes());
        }
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        AppTestSupport.waitUntil(() -> near(shownIcon(decor), rgb));

        JsonObject top = AccountSupport.call("account/top", "user_id=" + MATConfig.USER_ID + "&user_token=" + MATConfig.USER_TOKEN);
        BufferedImage stored = ImageIO.read(new URL(top.get("icon").getAsString()));
        // The stored icon must be 160 pixels wide, and all 160x160 pixels are averaged for the
        // colour check.
        assertEquals(160, stored.getWidth());
        int[] sum = new int[3];
        for (int p : stored.getRGB(0, 0, 160, 160, null, 0, 160)) {
            add(sum, p);
        }
        assertTrue(Integer.toHexString(average(sum, 160 * 160)), near(average(sum, 160 * 160), rgb));

        main.findViewById(R.id.rl_backkey).performClick();
        // Back on the account top, which reloads, the icon there must show the same colour.
        AppTestSupport.waitUntil(() -> decor.findViewById(R.id.title_right1) != null && near(shownIcon(decor), rgb));
    }

    /** The average colour of the picture the icon view shows, or -1 while it shows none. */
    private static int shownIcon(View decor) {
        // The icon view is a group whose first child is the ImageView; -1 means no bitmap yet,
        // which near always rejects.
        Drawable shown = ((ImageView) ((ViewGroup) decor.findViewById(R.id.account_top_icon_img)).getChildAt(0)).getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            return -1;
        }
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        int[] sum = new int[3];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                add(sum, bitmap.getPixel(x, y));
            }
        }
        return average(sum, bitmap.getWidth() * bitmap.getHeight());
    }

    private static void add(int[] sum, int argb) {
        for (int c = 0; c < 3; c++) {
            // c = 0, 1, 2 take the bits at 16, 8 and 0, so sum holds red, green and blue in that
            // order; alpha is dropped.
            sum[c] += argb >> (16 - 8 * c) & 0xff;
        }
    }

    private static int average(int[] sum, int n) {
        // Packs the three averages back in the same order, or gives -1 when there are no pixels.
        return n == 0 ? -1 : (sum[0] / n) << 16 | (sum[1] / n) << 8 | sum[2] / n;
    }

    /** Whether the colour is the photo's base colour plus its mean noise, give or take what JPEG changes. */
    private static boolean near(int average, int rgb) {
        for (int c = 0; c < 3 && average >= 0; c++) {
            // The 16 is about the mean of write's noise. Example: a base channel of 0xd0 (208)
            // with an average of 223 gives 223 - 208 - 16 = -1, within 12.
            if (Math.abs((average >> 8 * c & 0xff) - (rgb >> 8 * c & 0xff) - 16) > 12) {
                return false;
            }
        }
        return average >= 0;
    }

    /** A 160x160 JPEG photo: the colour with noise, so no flat picture. */
    private static void write(Uri uri, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        // Seeded by the colour, so each picture gets the same noise on every run.
        Random noise = new Random(rgb);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                // Adding k * 0x010101 adds the same 0 to 31 to each channel.
                image.setRGB(x, y, rgb + noise.nextInt(32) * 0x010101);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        save(uri, jpeg.toByteArray());
    }

    /** Writes the file that the Uri names, as the camera and crop apps do; the app reads it through its content resolver. */
    private static void save(Uri uri, byte[] data) throws Exception {
        // Only the Uri's path is used, so this fits file-scheme Uris such as the album picture's.
        Files.write(new File(uri.getPath()).toPath(), data);
    }

    /** MediaStore.Images.Media.getBitmap as the platform has it: the picture read through the content resolver. */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // The reflector's Direct call reaches the platform's own getBitmap instead of
            // Robolectric's shadow, so the saved picture is really decoded.
            return reflector(Media.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }

    /** The gallery's media store: the picture's file in its _data column. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME});
            // One row for any query, whatever the Uri, projection or selection; its _data column
            // gives the file path.
            cursor.addRow(new Object[] {picture.getPath(), picture.getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports as a JPEG, and insert, delete and update change nothing.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
