/*
 * Robolectric tests of the share screen. Most tests write a 200x100 picture, red on the left half
 * and blue on the right. They open it in EditActivity, apply the Invert tool at 0 and then a crop
 * to the left half, press share, and start ShareActivity from the intent that press records. They
 * then save or share at normal, high or custom size and decode the written file to check its size
 * and colour. The remaining tests drive the custom-size dialog, the progress bar, the part-by-part
 * decoder, the retry path and width-limited decoding directly. The await and click helpers advance
 * the main looper so posted work can finish before each assertion.
 */
package com.torvirex.Camly.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.google.gson.Gson;
import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.bitmap.BitmapDecoder;
import com.torvirex.camlypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Share from EditActivity after two applied steps on a 200x100 red|blue picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Robolectric's application, used in every test for files, strings, settings and system
     * services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The picture is written as PNG, a lossless format whose quality argument is ignored. The file
     * is returned so a caller can wrap it in a Uri in one expression.
     */
    static File writePicture(File file, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Columns 0 to 99 are red and 100 to 199 are blue. A crop to the left half keeps only red, and
     * inverting red (255,0,0) gives cyan (0,255,255), which is what assertBothSteps looks for.
     */
    static Bitmap redBlue() {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
        return b;
    }

    /**
     * The condition is checked before the first wait, so one that already holds returns at once.
     * Each round advances the main looper's clock by 20 ms so delayed callbacks run, and sleeps 20
     * ms of real time so other threads can progress. The test fails after 30 s of wall time.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * After the click, 600 ms of looper time pass, so work the click posts with a delay up to that
     * long has run before the caller asserts.
     */
    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Two steps: the Invert tool at 0 from the tool bar, then a crop to the left half. */
    private ShareActivity shareAfterTwoSteps() throws Exception {
        // Each caller writes picture.png again, so every test starts from the same 200x100 image.
        File picture = writePicture(new File(app.getFilesDir(), "picture.png"), redBlue());
        final EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.fromFile(picture))).setup().get();
        // The picture loads asynchronously, so tools can only be used once the editor holds a
        // bitmap.
        await(() -> edit.getBitmap() != null);

        click(edit, R.id.tool_invert);
        // The tool's panel is taken as the last child of the centre frame, the place the invert
        // click is expected to have added it.
        FrameLayout center = edit.getCenterView();
        final View tool = center.getChildAt(center.getChildCount() - 1);
        ((PercentScroller) tool.findViewById(R.id.percentScroller)).setPercent(0);
        tool.findViewById(R.id.tool_applay).performClick();
        // Apply has finished only when three things hold: history has one action, the panel is
        // detached, and the water view is gone. Waiting on just one of these could let the crop
        // race the apply.
        await(() -> edit.getHistory().getActions().size() == 1 && tool.getParent() == null
                && edit.findViewById(R.id.water).getVisibility() == View.GONE);

        BitmapTransformAction crop = new BitmapTransformAction();
        // The rectangles are in unit coordinates. Mapping the whole picture onto x 0 to 0.5 keeps
        // the left half, so 200x100 becomes 100x100.
        crop.setRectToRect(new RectF(0, 0, 1, 1), new RectF(0, 0, 0.5f, 1));
        // The crop is added to history and applied to a mutable ARGB_8888 copy of the preview.
        // Both the replayable history and the preview then hold two steps without driving the crop
        // UI.
        edit.getHistory().addAction(crop);
        edit.setBitmap(crop.apply(edit.getBitmap().copy(Bitmap.Config.ARGB_8888, true)));

        edit.findViewById(R.id.share).performClick();
        // Robolectric records started activities without launching them, so the recorded intent is
        // checked and then built into a ShareActivity by hand.
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Both steps: only the left half is left, and its red is inverted to cyan. */
    private static void assertBothSteps(Bitmap out) {
        // Three points are sampled along the middle row: near the left edge, the centre, and near
        // the right edge. The wide bounds (red under 30, green and blue over 225) allow for JPEG
        // loss and scaling, and the failure message shows the pixel in hex.
        for (int x : new int[]{2, out.getWidth() / 2, out.getWidth() - 3}) {
            int pixel = out.getPixel(x, out.getHeight() / 2);
            assertTrue(String.format("%08x", pixel), Color.red(pixel) < 30 && Color.green(pixel) > 225 && Color.blue(pixel) > 225);
        }
    }

    /**
     * The save must show the success toast and post exactly one notification. The gallery path for
     * key "key" is requested only to find its folder, which must then hold the single written
     * file.
     */
    private Bitmap saveToLibrary(ShareActivity share) throws Exception {
        click(share, R.id.save_as_library);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.edit_share_save_saved_success), ShadowToast.getTextOfLatestToast());
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).size() == 1);
        File[] files = Utils.saveImageToGalleryFile("key", app, Bitmap.CompressFormat.JPEG).getParentFile().listFiles();
        assertEquals(1, files.length);
        return BitmapFactory.decodeFile(files[0].getPath());
    }

    private File sharedFile(ShareActivity share, String action) throws Exception {
        // A one-element array carries the chooser out of the lambda, which can only capture
        // effectively final variables.
        final Intent[] chooser = new Intent[1];
        await(() -> {
            Intent next = shadowOf(share).getNextStartedActivity();
            // Started activities other than the chooser are consumed and dropped while polling.
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        // The chooser wraps the real share intent in EXTRA_INTENT, and the picture's Uri is that
        // intent's EXTRA_STREAM.
        Intent target = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        return new File(stream.getPath());
    }

    @Test
    public void normalSizeSavesTheLastPreviewToTheLibrary() throws Exception {
        ShareActivity share = shareAfterTwoSteps();
        // The normal size is the preview's size after the crop, 100x100.
        assertEquals("100x100", ((TextView) share.findViewById(R.id.size_text_normal)).getText().toString());
        Bitmap out = saveToLibrary(share);
        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        assertBothSteps(out);

        // the same save again reuses the file it wrote
        click(share, R.id.save_as_library);
        // Waiting for a second toast confirms the repeated save finished before the folder is
        // counted again.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(1, Utils.saveImageToGalleryFile("key", app, Bitmap.CompressFormat.JPEG).getParentFile().list().length);
    }

    @Test
    public void highSizeReplaysTheHistoryOnTheOriginal() throws Exception {
        ShareActivity share = shareAfterTwoSteps();
        // High size replays history on the 200x100 original. The half-width crop gives 100x100
        // again, so the output matches the normal case here.
        click(share, R.id.choicer_high);
        assertTrue(share.findViewById(R.id.checkbox_high).isSelected());
        Bitmap out = saveToLibrary(share);
        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        assertBothSteps(out);
        assertEquals("100x100", ((TextView) share.findViewById(R.id.size_text_high)).getText().toString());
    }

    @Test
    public void customSizeSavesAtTheChosenSize() throws Exception {
        ShareActivity share = shareAfterTwoSteps();
        click(share, R.id.choicer_custom);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.width)).setText("50");
        assertEquals("50", ((EditText) dialog.findViewById(R.id.height)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid size closes the dialog. The refused cases below leave it open instead.
        assertFalse(dialog.isShowing());
        Bitmap out = saveToLibrary(share);
        assertEquals(50, out.getWidth());
        assertEquals(50, out.getHeight());
        assertBothSteps(out);
    }

    @Test
    public void customSizeOfZeroOrNothingIsRefused() throws Exception {
        ShareActivity share = shareAfterTwoSteps();
        click(share, R.id.choicer_custom);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText width = dialog.findViewById(R.id.width);
        // Zero and empty text are each rejected with the same too-low error, formatted with 100.
        for (String text : new String[]{"0", ""}) {
            width.setText(text);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            assertEquals(String.format(app.getString(R.string.share_customsize_dialog_width_error_too_low), 100), width.getError().toString());
        }
        // After a refusal, custom size stays unselected and its label keeps the placeholder.
        assertFalse(share.findViewById(R.id.checkbox_custom).isSelected());
        assertEquals("---x---", ((TextView) share.findViewById(R.id.size_text_custom)).getText().toString());
    }

    /** With no size known (the picture unreadable), an empty or zero side is flagged, not a crash. */
    @Test
    public void customSizeWithoutAMaximumFlagsTheBadSide() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The three nulls leave the dialog without a picture to measure. Overriding onSizeChosen
        // to fail makes any accepted size fail the test.
        new CustomSizeDialog(null, null, null, activity, Bitmap.CompressFormat.JPEG, 100) {
            @Override
            public void onSizeChosen(int width, int height, Bitmap.CompressFormat format, int quality) {
                fail();
            }
        }.show();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText width = dialog.findViewById(R.id.width);
        EditText height = dialog.findViewById(R.id.height);
        width.setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no maximum, the plain width error is shown rather than the too-low message with a
        // number.
        assertEquals(app.getString(R.string.share_customsize_dialog_width_error), width.getError().toString());
        width.setText("50");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the width now valid, the untouched height is the side flagged.
        assertEquals(app.getString(R.string.share_customsize_dialog_height_error), height.getError().toString());
        assertTrue(dialog.isShowing());
    }

    /** Leaving during a save (its picture not there yet) stops the progress bar's ticks. */
    @Test
    public void leavingDuringASaveStopsTheProgressTicks() throws Exception {
        // missing.png is never written, so the save cannot finish and its progress ticks keep
        // being posted.
        String url = Uri.fromFile(new File(app.getFilesDir(), "missing.png")).toString();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent()
                .putExtra("KEY_URL", url).putExtra("KEY_HISTORY", new HistoryToJson().toJson(new History(url)))).setup().get();
        click(share, R.id.save_as_library);
        // Handler.hasCallbacks shows whether the tick runnable is still queued on the activity's
        // handler.
        await(() -> share.progressHandler.hasCallbacks(share.progressRunnable));
        share.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        assertFalse(share.progressHandler.hasCallbacks(share.progressRunnable));
    }

    /** A bar laid out lower than its 8 px tile still draws. */
    @Test
    public void progressBarLowerThanItsTileDraws() {
        // The test passes if drawing does not throw. The bar is 100x4, lower than its tile, with
        // progress at 50.
        ProgressBarAnimated bar = new ProgressBarAnimated(app);
        bar.setProgress(50);
        bar.layout(0, 0, 100, 4);
        bar.draw(new Canvas(Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void socialTargetSharesItsSquareFileWithThatApp() throws Exception {
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "com.instagram.share.ShareHandlerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), instagram);

        ShareActivity share = shareAfterTwoSteps();
        assertEquals(View.GONE, share.findViewById(R.id.save_as_twitter).getVisibility());
        click(share, R.id.save_as_instagram);
        File file = sharedFile(share, Intent.ACTION_SEND);
        Bitmap out = BitmapFactory.decodeFile(file.getPath());
        // The social target writes a 1080x1080 square from the 100x100 result.
        assertEquals(1080, out.getWidth());
        assertEquals(1080, out.getHeight());
        assertBothSteps(out);
        // One completed share raises the sharing count to 1.
        assertEquals(1, new SettingsApp(app).getSharingsCount());
    }

    @Test
    public void otherTargetHandsTheFileToTheSystemChooser() throws Exception {
        ShareActivity share = shareAfterTwoSteps();
        click(share, R.id.save_as_other);
        File file = sharedFile(share, Intent.ACTION_SEND);
        assertBothSteps(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void goingProHidesTheSaveBanner() throws Exception {
        String image = "http://localhost/banner.png";
        // An empty file at the cache path stands as the banner image already cached, so no
        // download is needed.
        File cached = new File(BaseApplication.getInstance().getProImagesCacher().getImageCacheUri(image).replace("file://", ""));
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        SettingsApp settings = new SettingsApp(app);
        // The model's closing brace is left off so the same prefix can build both the unbought and
        // the bought model.
        String model = "{\"product_id\":\"pro\",\"images\":[\"" + image + "\"]";
        settings.setUpgradeBannerModel(new Gson().fromJson(model + "}", UpgradeBannerModel.class));

        String url = Uri.fromFile(writePicture(new File(app.getFilesDir(), "picture.png"), redBlue())).toString();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent()
                .putExtra("KEY_URL", url).putExtra("KEY_HISTORY", new HistoryToJson().toJson(new History(url)))).setup().get();
        ViewGroup panel = share.findViewById(R.id.share_progress_view);
        // The banner is the last child of the progress panel.
        View banner = panel.getChildAt(panel.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A byed list holding the offer's product id marks it bought. The broadcast tells the open
        // screen to re-check this.
        settings.setUpgradeBannerModel(new Gson().fromJson(model + ",\"byed\":[\"pro\"]}", UpgradeBannerModel.class));
        app.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Large pictures are decoded part by part; the parts on the picture's own edges paint them too. */
    @Test
    public void partByPartDecodePaintsThePictureEdges() throws Exception {
        File file = writePicture(new File(app.getFilesDir(), "parts.png"), redBlue());
        // The 200x100 picture is decoded to 100x50. The corner pixels must be exactly red at (0,0)
        // and blue at (99,49), so parts on the picture's edges are not left blank.
        Bitmap out = new BitmapDecoder(app).decode(BitmapRegionDecoder.newInstance(file.getPath(), false), 100, 50, 1.18f);
        assertEquals(Color.RED, out.getPixel(0, 0));
        assertEquals(Color.BLUE, out.getPixel(99, 49));
    }

    /** A failed attempt is retried at the result size it was asked for, not at its decode size (100x50 here). */
    @Test
    public void retryKeepsTheResultSize() throws Exception {
        History history = new History("file:///in.png");
        BitmapTransformAction crop = new BitmapTransformAction();
        crop.setRectToRect(new RectF(0, 0, 1, 1), new RectF(0, 0, 0.5f, 1));
        history.addAction(crop);
        final int[] retried = new int[3];
        // The activity is built without setup; only startSave's recording is needed.
        RetryRecorder share = Robolectric.buildActivity(RetryRecorder.class).get();
        share.retried = retried;
        // with no progress counter the first attempt fails at once
        new SaveProcessRunnable(1, "file:///in.png", null, share, history, 50, 50, Bitmap.CompressFormat.JPEG, 100, "key").run();
        // The retry is attempt 2, one after the attempt that failed.
        assertEquals(2, retried[0]);
        assertEquals(50, retried[1]);
        assertEquals(50, retried[2]);
    }

    /** A width limit with no height limit keeps the picture's shape: 200x100 to 50 wide, less 10% at attempt 2. */
    @Test
    public void widthLimitAloneKeepsTheShape() throws Exception {
        String url = Uri.fromFile(writePicture(new File(app.getFilesDir(), "picture.png"), redBlue())).toString();
        // Height 0 means no height limit. 200x100 scaled to 50 wide is 50x25. Attempt 2 takes 10%
        // off: 50 becomes 45 and 25 becomes 22.5, stored as 22.
        Bitmap out = ImageDecoderUtils.getBitmapParticle(2, url, app, 50, 0);
        assertEquals(45, out.getWidth());
        assertEquals(22, out.getHeight());
    }

    /**
     * Stops the progress autoincrement and records the attempt, width and height passed to
     * startSave instead of saving. retried must be set before any save runs.
     */
    public static class RetryRecorder extends ShareActivity {
        int[] retried;

        @Override
        protected void updateProgressAutoincrement() {
        }

        @Override
        protected void startSave(int attempt, String uri, Context context, int w, int h, History history, Bitmap.CompressFormat format, int quality) {
            retried[0] = attempt;
            retried[1] = w;
            retried[2] = h;
        }
    }
}
