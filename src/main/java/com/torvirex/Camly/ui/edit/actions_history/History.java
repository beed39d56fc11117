/*
 * Keeps the ordered list of edit actions applied to an image, plus a redo stack, and derives the
 * current original URI, preview URI and crop points from them. addAction gives each new action the
 * crop transform and original URI inherited from the last action, appends it and discards the redo
 * stack. undo and redo move the last action between the two lists. apply replays the actions in
 * order over a bitmap, and removeFiles deletes the files they refer to.
 */
package com.torvirex.Camly.ui.edit.actions_history;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class History {

    private String initUrl;
    private String originalUrlForCrop;
    private List<Action> actions = new ArrayList<>();
    /**
     * Redo stack with its top at the end of the list; it is transient, so it is not part of the
     * serialized history.
     */
    private transient List<Action> actionsRedo = new ArrayList<>();

    public History(){}

    public History(String initUrl){
        this.initUrl = initUrl;
    }

    public History(String initUrl, String originalUrlForCrop){
        this.initUrl = initUrl;
        this.originalUrlForCrop = originalUrlForCrop;
    }


    public boolean containsAction(Class classType){
        boolean contains = false;
        if(getActions() != null){
            for(Action action : getActions()){
                if(action != null && classType.isAssignableFrom(action.getClass())){
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    public String innerGetInitUrl() {
        return initUrl;
    }

    public String innerGetOriginalUrlForCrop() {
        return originalUrlForCrop;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void addAction(Action action){
        // Both updates read the current last action, so they must run before the new action is
        // appended.
        updateTransform(action);
        updateOriginalUri(action);


        actions.add(action);
        // A new action starts a new branch, so actions that were undone can no longer be redone.
        actionsRedo.clear();
    }

    public String getLastOriginalUrl(){
        String oldOriginalUri = initUrl;
        if(actions.size() > 0){
            Action actionLast = actions.get(actions.size() - 1);
            oldOriginalUri = actionLast.getOriginalUri();
        }
        return oldOriginalUri;
    }

    public String getLastOriginalUrlForCrop() {
        String original = getLastOriginalUrl();
        // When no action has changed the original (it still equals initUrl, ignoring case), the
        // separate crop original is used instead. This needs a non-null result from
        // getLastOriginalUrl.
        if(original.equalsIgnoreCase(initUrl) && originalUrlForCrop != null){
            original = originalUrlForCrop;
        }
        return original;
    }

    public void innerSetInitUrl(String url){
        initUrl = url;
    }

    public void setOriginalUrlForCrop(String originalUrlForCrop) {
        this.originalUrlForCrop = originalUrlForCrop;
    }

    public String getLastPreviewUrl(){
        String url = getLastOriginalUrlForCrop();
        if(actions.size() > 0){
            Action actionLast = actions.get(actions.size() - 1);
            url = actionLast.getPreviewUri();
        }
        return url;
    }

    public boolean hasRedo(){
        boolean hasRedo = false;
        if(actionsRedo.size() > 0) {
            Action last = actionsRedo.get(actionsRedo.size() - 1);
            if (last != null && last.getPreviewUri() != null && new File(last.getPreviewUri().replace("file://", "")).exists()) {
                hasRedo = true;
            }
        }
        return hasRedo;
    }

    public boolean hasUndo(){
        boolean hasUndo = false;

        if (actions.size() > 0){

            // Undoing the only action returns to the initial image, which needs no preview file.
            // Otherwise the preview of the action before the last is what will be shown, so that
            // file must exist.
            if (actions.size() == 1){
                hasUndo = true;
            }else {
                Action last = actions.get(actions.size()-2);
                if (last != null && last.getPreviewUri() != null && new File(last.getPreviewUri().replace("file://", "")).exists()) {
                    hasUndo = true;
                }
            }

        }

        return hasUndo;
    }


    public boolean undoToAction(Action action){
        boolean result = false;
        if(actions != null && actionsRedo != null) {
            if(actions.size() > 0) {

                int index = actions.indexOf(action);

                if (index >= 0 && index < actions.size()){
                    // Removes the given action and every later one, working back to front so the
                    // indexes stay valid. For actions [A, B, C, D] and B, the list becomes [A].
                    // Removed actions are dropped, not moved to redo.
                    for (int i = actions.size() - 1; i >= index; i--){
                        actions.remove(i);
                    }
                    actionsRedo.clear();
                    result = true;
                }

            }
        }
        return result;
    }

    private void updateOriginalUri(Action action) {
        String oldOriginalUri = getLastOriginalUrl();

        if(TextUtils.isEmpty(action.getOriginalUri())) {
            action.setOriginalUri(oldOriginalUri);
        }
    }

    private void updateTransform(Action action) {
        PointF[] oldTransform = getLastCropData();
        // The new action derives its crop points from the previous ones. The result is cloned so
        // the stored transform shares no PointF objects with the array applyTransform returned.
        PointF[] transform = action.applyTransform(oldTransform);
        transform = UtilsRect.clonePoints(transform);

        action.setTransform(transform);
    }

    public Bitmap apply(Bitmap bitmap) throws IOException {


        for(Action action : actions){
            // Each action receives the previous action's output, so the order of the list matters.
            bitmap = action.apply(bitmap);

        }
        return bitmap;
    }

    public PointF[] getLastCropData() {
        // With no actions, the starting rectangle from UtilsRect is returned. Otherwise a clone of
        // the last transform is returned, so callers can change the points without altering the
        // history.
        PointF[] cropData = UtilsRect.createStartRect10();
        if(actions.size() > 0){
            Action actionLast = actions.get(actions.size() - 1);
            cropData = UtilsRect.clonePoints(actionLast.getTransform());
        }
        return cropData;
    }

    public boolean redo() {
        boolean result = false;
        if(actions != null && actionsRedo != null) {
            if(actionsRedo.size() > 0) {

                int indexLast = actionsRedo.size() - 1;
                Action action = actionsRedo.get(indexLast);
                actionsRedo.remove(indexLast);
                actions.add(action);

                result = true;
            }
        }
        return result;
    }

    public boolean undo() {
        boolean result = false;
        if(actions != null && actionsRedo != null) {
            if(actions.size() > 0) {
                int indexLast = actions.size() - 1;
                Action action = actions.get(indexLast);
                actions.remove(action);
                actionsRedo.add(action);

                result = true;
            }
        }
        return result;
    }

    public void removeFiles(){
        Utils.removeFileFromUndo(originalUrlForCrop);

        for(Action action : actions){
            Utils.removeFileFromUndo(action.getPreviewUri());
            action.removeFiles();
        }

        for(Action action : actionsRedo){
            action.removeFiles();
        }
    }

}
