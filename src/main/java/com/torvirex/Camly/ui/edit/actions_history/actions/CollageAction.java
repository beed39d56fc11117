/*
 * Replaces the current bitmap with a collage that CollageActionData builds from it. applyTransform
 * therefore resets the geometry to the start frame instead of mapping the previous points.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torvirex.Camly.ui.edit.actions_history.actions.collage.CollageActionData;
import com.torvirex.Camly.utils.UtilsRect;

import java.io.IOException;

public class CollageAction extends BaseAction {
    /**
     * Transient, so it is not stored with the action; setContext and setCollageActionData must
     * both run before apply.
     */
    private transient Context context;
    private CollageActionData collageActionData;

    @Override
    public PointF[] applyTransform(PointF[] lastPoints) {
        return UtilsRect.createStartRect10();
    }

    public void setCollageActionData(CollageActionData collageActionData) {
        this.collageActionData = collageActionData;
    }

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public void removeFiles() {
        super.removeFiles();
        // The collage data's own files are deleted as well, when any data is set.
        if (collageActionData != null)
            collageActionData.removeFiles();
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError, IOException {
        return collageActionData.createCollage(bitmap, context);
    }

    @Override
    public int getProgressWeight(){
        return 3;
    }

}
