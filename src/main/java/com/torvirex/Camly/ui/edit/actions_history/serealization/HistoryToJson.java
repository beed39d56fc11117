/*
 * Converts a History to a JSON string and back, going through ActionsList and ActionJson. toJson
 * wraps each action in its own ActionJson and stores the two URLs. fromJson unwraps each entry,
 * setting a Context where the action accepts one, and appends the actions in their saved order to
 * a new History.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization;

import android.content.Context;

import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class HistoryToJson {

    public History fromJson(String json, Context context){

        final ActionsList actionsList = new Gson().fromJson(json, ActionsList.class);

        final List<ActionJson> actions = actionsList.getActionJsons();
        final List<Action> actionHistory = new ArrayList<Action>();
        for(ActionJson action : actions){
            // An entry with no recognised action makes getNotNullAction throw, so one bad entry
            // aborts the whole load instead of being skipped.
            Action notNullAction = action.getNotNullAction(context);
            actionHistory.add(notNullAction);
        }

        History history = new History(actionsList.getInitUrl(), actionsList.getOriginalUrlForCrop());
        history.getActions().addAll(actionHistory);
        return history;
    }

    public String toJson(History history){

        final List<ActionJson> actions = new ArrayList<ActionJson>();
        for(Action action : history.getActions()){
            // create throws for an action type that has no field in ActionJson, which aborts
            // serialization of the whole history.
            actions.add(ActionJson.create(action));
        }

        ActionsList actionsList = new ActionsList();
        actionsList.setActionJsons(actions);
        actionsList.setInitUrl(history.innerGetInitUrl());
        actionsList.setOriginalUrlForCrop(history.innerGetOriginalUrlForCrop());

        return new Gson().toJson(actionsList);
    }
}
