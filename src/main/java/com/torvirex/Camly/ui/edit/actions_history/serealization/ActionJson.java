/*
 * Wraps one history action in an object that has one typed field per action class. Gson then
 * writes the action under a field name that records its concrete type and can read it back into
 * that type. create fills the first declared field whose type accepts the action. getNotNullAction
 * reverses this: it returns the first non-null Action field, first passing it a Context by
 * reflection if its class declares setContext.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization;

import android.content.Context;

import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.FishEyeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InstaSizeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActionJson {

    /**
     * Both methods walk getDeclaredFields and stop at the first match, and the JVM does not
     * guarantee that order. The field type names map directly to the JSON keys.
     */
    private AdjustAction adjustAction;
    private AdjustBlurAction adjustBlurAction;
    private AdjustBlurRsAction adjustBlurRsAction;
    private AdjustColorBalanceAction adjustColorBalanceAction;
    private BitmapTransformAction bitmapTransformAction;
    private CollageAction collageAction;
    private FilterAction filterAction;
    private FingerShiftAction fingerShiftAction;
    private FishEyeAction fishEyeAction;
    private InstaSizeAction instaSizeAction;
    private MaskAction maskAction;
    private SkewAction skewAction;
    private StickersAction stickersAction;




    /**
     * Accepts any Object and throws IllegalArgumentException when no field type matches, for
     * example an action class not listed above. An access error on one field is logged, and the
     * loop moves on to the next field.
     */
    public static ActionJson create(Object  action){
        ActionJson actionJson = new ActionJson();
        Field[] fields = actionJson.getClass().getDeclaredFields();
        if(fields == null){
            throw new IllegalArgumentException("no fields exist");
        }
        for(Field field : fields){

            try {
                field.setAccessible(true);
                // isInstance also matches subclasses, so an action can land in the field of a
                // parent type if that type appears first.
                if(field.getType().isInstance(action)){
                    field.set(actionJson, action);
                    return actionJson;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        throw new IllegalArgumentException("no compared fields");
    }

    /**
     * Values that are null or not Actions are skipped. Only the first Action found is returned,
     * even if several fields are set.
     */
    public Action getNotNullAction(Context context){

        Field[] fields = this.getClass().getDeclaredFields();
        if(fields == null){
            throw new IllegalArgumentException("no fields exist");
        }
        for(Field field : fields){
            field.setAccessible(true);
            Object value = null;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if(value != null && value instanceof Action){
                //для некоторых action установим контекст
                try {
                    // getDeclaredMethod searches only the value's own class and requires exactly
                    // one Context parameter. A setContext inherited from a superclass is not
                    // found, and the resulting NoSuchMethodException is ignored, so the action is
                    // returned without a context.
                    final Method method = value.getClass().getDeclaredMethod("setContext", Context.class);
                    if(method == null){
                        return (Action)value;
                    }
                    // Invocation failures are only logged, and the action is still returned below.
                    method.invoke(value, context);
                } catch (NoSuchMethodException e) {

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                return (Action)value;
            }
        }
        // Reached when every field is null, for example from an empty JSON object or a key naming
        // an action type that is not declared here.
        throw new IllegalArgumentException("all fields is null");
    }
}
