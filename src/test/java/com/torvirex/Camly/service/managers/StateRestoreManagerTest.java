package com.torvirex.Camly.service.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Builds a history holding one crop, with its picture and preview saved in the undo directory, and
 * passes it to StateRestoreManager through onUndoListChanged. The test checks that restore is
 * offered for an ACTION_MAIN intent but not for ACTION_SEND, and only while the crop's preview
 * file exists. It also checks that clearing empties the last URL and the undo directory.
 */
@RunWith(RobolectricTestRunner.class)
public class StateRestoreManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void restoreIsOfferedOnlyWithoutAPictureAndWithEveryFileThere() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        History history = new History(Utils.saveBitmapForUndo(bitmap, app));
        BitmapTransformAction crop = new BitmapTransformAction();
        // Moves the crop's right edge to 0.5, which getLastCropData()[1].x later reports.
        crop.setRectToRect(new RectF(0, 0, 1, 1), new RectF(0, 0, 0.5f, 1));
        history.addAction(crop);
        // The preview is set after the action is added; the manager reads it when
        // onUndoListChanged is called.
        crop.setPreviewUri(Utils.saveBitmapForUndo(bitmap, app));

        StateRestoreManager manager = new StateRestoreManager(app);
        manager.onUndoListChanged(history);
        assertTrue(manager.isRestoreDataNeed(new Intent(Intent.ACTION_MAIN)));
        assertFalse(manager.isRestoreDataNeed(new Intent(Intent.ACTION_SEND)));
        assertEquals(crop.getPreviewUri(), manager.getLastUrl());
        assertEquals(0.5f, manager.getRestoreData().getLastCropData()[1].x, 0f);

        new File(crop.getPreviewUri().replace("file://", "")).delete();
        assertFalse(manager.isRestoreDataNeed(new Intent(Intent.ACTION_MAIN)));

        manager.clearRestoreData();
        assertEquals("", manager.getLastUrl());
        manager.clearUndoDirectory();
        // Clearing removes every file saveBitmapForUndo wrote.
        assertEquals(0, Utils.getUndoDirectory(app).list().length);
    }
}
