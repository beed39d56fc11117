/*
 * One collage cell: its layout rectangle, the URI of its image, and drawRect01, the image's
 * placement inside the cell in 0..1 units, which CollageActionData scales by the cell's size.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.collage;

import android.graphics.RectF;

import com.torvirex.Camly.ui.edit.view.collage.ViewRect;
import com.torvirex.Camly.utils.Utils;

public class CollageViewData {
    private ViewRect viewRect;
    private String uri;
    private RectF drawRect01;

    /**
     * Deletes this cell's file from undo storage. For main cells, that file is the copy written by
     * CollageActionData.setMainUri.
     */
    public void removeFiles() {
        Utils.removeFileFromUndo(uri);
    }

    /* GETTERS AND SETTERS */
    public ViewRect getViewRect() {
        return viewRect;
    }

    public void setViewRect(ViewRect viewRect) {
        this.viewRect = viewRect;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public RectF getDrawRect01() {
        return drawRect01;
    }

    public void setDrawRect01(RectF drawRect01) {
        this.drawRect01 = drawRect01;
    }
}
