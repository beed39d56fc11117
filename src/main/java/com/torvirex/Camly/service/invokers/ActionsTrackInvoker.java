/*
 * Sends named numeric counters to the server's "actions.track" call and reads back a status flag.
 * Every send overload wraps its input in an Actions object. Gson turns that object into JSON,
 * which executePost from BaseInvoker posts as the single "actions" parameter. parseResponse then
 * parses the reply bytes into an HttpResponse holding a Response.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActionsTrackInvoker extends BaseInvoker<ActionsTrackInvoker.Response> {

    public ActionsTrackInvoker(Context context, ApiListener<Response> mApiListener) {
        super(context, mApiListener);
    }

    @Override
    protected HttpResponse<Response> parseResponse(byte[] response) {
        // new String(response) decodes with the platform default charset, and the anonymous
        // TypeToken keeps the generic type so Gson can build HttpResponse<Response>.
        return new Gson().fromJson(new String(response), new TypeToken<HttpResponse<Response>>(){}.getType());
    }

    public void send(Actions actions) {
        // The whole list goes as one form field whose value is JSON built from the private fields,
        // e.g. {"actions":[{"name":"open","value":3}]}.
        RequestParams params = new RequestParams("actions", new Gson().toJson(actions));

        executePost("actions.track", params);
    }

    public void send(Action... actions) {
        send(new Actions(actions));
    }

    public void send(Map<String, Long> actions) {
        send(new Actions(actions));
    }


    public static class Response {
        public Boolean status;
    }


    public static class Actions {

        private List<Action> actions = new ArrayList<>();

        public Actions() {

        }

        /**
         * The given list is stored as is, so later changes by the caller show up in what is sent.
         */
        public Actions(List<Action> actions) {
            this.actions = actions;
        }

        public Actions(Action[] actions) {

            this.actions.addAll(Arrays.asList(actions));
        }

        /**
         * Each map entry becomes one Action in the map's iteration order; a null Long value throws
         * when unboxed into the long parameter.
         */
        public Actions(Map<String, Long> actions) {

            for (String key : actions.keySet()) {

                Long value = actions.get(key);

                this.actions.add(new Action(key, value));
            }
        }

        public List<Action> getActions() {
            return actions;
        }

        public void setActions(List<Action> actions) {
            this.actions = actions;
        }
    }

    public static class Action {
        private String name;
        private long value;


        public Action(String name, long value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public long getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The parameter is an int, so values beyond int range can only be set through the
         * constructor.
         */
        public void setValue(int value) {
            this.value = value;
        }


    }
}
