/*
 * These Robolectric tests sign a user up, open the photo frame screen from the main menu and check
 * what a user sees when choosing a frame, taking a camera shot, picking from the gallery and
 * saving. Every test starts through openPhotoFrames, which waits for the frame grid's adapter and
 * then lets a frame pass, so grid rows exist before any test clicks a child. saveDialog picks the
 * saved-picture dialog out of all shown dialogs. write fills the file behind a URI with a blank
 * PNG of a chosen size, standing in for what the camera and the crop write.
 */
package jp.valnovel.android.hsb;

import static jp.valnovel.android.hsb.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.valnovel.android.hsb.activity.MPhotoActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.view.PromptInfoWindow;

/** Photo frames: a frame from the server's list over a photo, saved as a picture; the server counts the frame. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFrameTest {

    /**
     * The grid must hold exactly two frames. Choosing the second one and saving must show the
     * saved dialog with Facebook sharing hidden and write a 640 by 640 picture. The server count
     * for frame:2 must rise by one.
     */
    @Test
    public void aFanFramesThePhotoAndSavesIt() throws Exception {
        MPhotoActivity photo = openPhotoFrames();
        GridView frames = (GridView) photo.findViewById(R.id.frame_img_list);
        assertEquals(2, frames.getAdapter().getCount());
        ImageView picture = (ImageView) photo.findViewById(R.id.ori_img);
        // The photo loads after the screen opens, so waiting for its drawable keeps the frame
        // choice from racing that load.
        waitUntil(() -> picture.getDrawable() != null);

        ImageView frame = (ImageView) photo.findViewById(R.id.frame_img);
        // getChildAt(1) returns a row only because openPhotoFrames let a frame pass; position and
        // id 1 select the second frame, which the server counts under frame:2.
        frames.performItemClick(frames.getChildAt(1), 1, 1);
        waitUntil(() -> frame.getDrawable() != null);
        // The count is read just before saving, so the check below compares against this value
        // plus one and does not depend on earlier counts.
        int countBefore = backend().count("frame:2");
        photo.findViewById(R.id.save_pic_btn).performClick();
        idle();

        Dialog saved = saveDialog();
        assertTrue(saved.isShowing());
        assertEquals(View.GONE, saved.findViewById(R.id.share_to_facebook).getVisibility());
        // Arrays.sort orders Files by path name, so the test takes the greatest name in the
        // Valnovel folder as the picture just saved.
        File[] files = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Valnovel").listFiles();
        Arrays.sort(files);
        Bitmap composed = BitmapFactory.decodeFile(files[files.length - 1].getPath());
        assertEquals(640, composed.getWidth());
        assertEquals(640, composed.getHeight());
        // The server's count rises after the save rather than during it, so it is polled.
        waitUntil(() -> backend().count("frame:2") == countBefore + 1);

        // Skip closes the dialog and saving works again.
        assertFalse(photo.findViewById(R.id.save_pic_btn).isClickable());
        saved.findViewById(R.id.share_to_skip).performClick();
        idle();
        assertFalse(saved.isShowing());
        assertTrue(photo.findViewById(R.id.save_pic_btn).isClickable());
    }

    /**
     * A 200 by 150 shot whose crop is cancelled leaves the default picture. A shot cropped to 120
     * by 120 replaces it. Saving that photo with the first frame counts frame:1 once, and
     * reopening the screen restores both the photo and the frame.
     */
    @Test
    public void aCameraPhotoIsTakenOnlyWhenCroppedSquareAndComesBackNextTime() throws Exception {
        MPhotoActivity photo = openPhotoFrames();
        ImageView picture = (ImageView) photo.findViewById(R.id.ori_img);
        waitUntil(() -> picture.getDrawable() != null);
        // The default drawable object is kept so that assertSame can later prove the picture was
        // not replaced at all.
        Object defaultPicture = picture.getDrawable();

        // The camera writes its shot to the file the app names; the crop writes back into it.
        photo.findViewById(R.id.to_camera_btn).performClick();
        Intent camera = shadowOf(photo).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(shot, 200, 150);
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(photo).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(shot, crop.getData());
        // The cancelled crop leaves the file at 200 by 150, wider than tall, which the screen must
        // refuse.
        shadowOf(photo).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertSame("a crop left wide is not taken", defaultPicture, picture.getDrawable());

        photo.findViewById(R.id.to_camera_btn).performClick();
        camera = shadowOf(photo).getNextStartedActivity();
        shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(shot, 200, 150);
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        crop = shadowOf(photo).getNextStartedActivity();
        // The crop writes back into the same file, now square, so the OK result below is accepted.
        write(shot, 120, 120);
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        GridView frames = (GridView) photo.findViewById(R.id.frame_img_list);
        frames.performItemClick(frames.getChildAt(0), 0, 0);
        waitUntil(() -> ((ImageView) photo.findViewById(R.id.frame_img)).getDrawable() != null);
        photo.findViewById(R.id.save_pic_btn).performClick();
        idle();
        saveDialog().findViewById(R.id.share_to_skip).performClick();
        // The count for frame:1 is expected to reach exactly one after this single save.
        waitUntil(() -> backend().count("frame:1") == 1);

        // Opened again, the screen shows the last photo and frame.
        MPhotoActivity again = openPhotoFrames();
        ImageView pictureAgain = (ImageView) again.findViewById(R.id.ori_img);
        assertNotNull(pictureAgain.getDrawable());
        // A width of 120 shows that the cropped photo, not the default, comes back.
        assertEquals(120, ((BitmapDrawable) pictureAgain.getDrawable()).getBitmap().getWidth());
        waitUntil(() -> ((ImageView) again.findViewById(R.id.frame_img)).getDrawable() != null);
    }

    /**
     * Saving must show no saved dialog and must leave the save button clickable when the pictures
     * folder cannot be made.
     */
    @Test
    public void aSaveThatCannotBeWrittenIsNotShownAsSaved() throws Exception {
        MPhotoActivity photo = openPhotoFrames();
        waitUntil(() -> ((ImageView) photo.findViewById(R.id.ori_img)).getDrawable() != null);
        // A file stands where the pictures folder would be, so no picture can be written there.
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // createNewFile puts an empty plain file at the path the Valnovel folder needs, so that
        // folder cannot be created there.
        new File(pictures, "Valnovel").createNewFile();

        photo.findViewById(R.id.save_pic_btn).performClick();
        idle();
        assertNull(saveDialog());
        assertTrue(photo.findViewById(R.id.save_pic_btn).isClickable());
    }

    /**
     * A gallery result whose URI has no file behind it must not lead to a crop.
     */
    @Test
    public void aGalleryItemWithNoFileBehindItLeavesThePhoto() throws Exception {
        MPhotoActivity photo = openPhotoFrames();
        photo.findViewById(R.id.to_gallery_btn).performClick();
        Intent gallery = shadowOf(photo).getNextStartedActivity();
        // A photo kept only online: the media store has no file for it.
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/4040")));
        idle();
        // The gallery intent was already taken from the queue at the tap, so null here means
        // nothing was started after the result.
        assertNull(shadowOf(photo).getNextStartedActivity()); // no crop
    }

    /** From the main menu, the photo frame screen once the server's frames are listed. */
    private static MPhotoActivity openPhotoFrames() {
        MainActivity main = signUp("Hanako");
        // The view tagged "mphoto" in the main window is the menu entry for photo frames.
        tagged(main.getWindow().getDecorView(), "mphoto").performClick();
        idle();
        MPhotoActivity photo = next(main, MPhotoActivity.class);
        GridView frames = (GridView) photo.findViewById(R.id.frame_img_list);
        waitUntil(() -> frames.getAdapter() != null); // set once the server's frames are in
        // Letting a frame pass lays out the grid, so getChildAt finds the rows that the tests
        // click.
        ScreenSupport.frame();
        return photo;
    }

    /** The dialog that tells the picture was saved (a loading dialog may show over it). */
    private static Dialog saveDialog() {
        // isShowing is not checked, so a dismissed PromptInfoWindow is still found. Callers check
        // isShowing themselves, and with no such dialog the result is null.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            found = d instanceof PromptInfoWindow ? d : found;
        }
        return found;
    }

    private static void write(Uri file, int width, int height) throws Exception {
        // A new TYPE_INT_RGB image has all pixels zero, so only the size matters. The file written
        // is the path part of the URI.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(file.getPath()));
    }
}
