package com.torvirex.Camly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.service.invokers.ActionsTrackInvoker;
import com.torvirex.Camly.service.invokers.PurchaseTrackInvoker;
import com.torvirex.Camly.utils.PurchaseTrackListenr;
import com.torvirex.Camly.utils.SettingsApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import apiserver.ApiServer;

/**
 * Tests of the two server invokers against the local ApiServer from TestServer. Each invoker sends
 * its request and passes the parsed response, or an error, to a listener. The tests wait on that
 * listener or on a settings change, then read the calls the server recorded. setUp starts the
 * server and tearDown stops it; the last test also stops it midway to make a call fail.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private Context context;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void actionsReachServerAndAnswerIsParsed() throws Exception {
        AtomicReference<ActionsTrackInvoker.Response> answer = new AtomicReference<>();
        // The listener receives data or an error, and only the data is kept.
        new ActionsTrackInvoker(context, (data, error) -> answer.set(data))
                .send(new ActionsTrackInvoker.Action("save", 2));
        TestServer.waitFor(() -> answer.get() != null);

        assertTrue(answer.get().status);
        ApiServer.Call call = server.getCalls().get(0);
        assertEquals("actions.track", call.method);
        // The action list reaches the server as a single JSON string parameter.
        assertEquals("{\"actions\":[{\"name\":\"save\",\"value\":2}]}", call.params.get("actions"));
        assertNotNull(call.params.get("uid"));
    }

    @Test
    public void refusedOrderMarksOldPurchasesUnsent() throws Exception {
        SettingsApp settings = new SettingsApp(context);
        // The flag is set to true first, so that any drop to false is visible.
        settings.setOldPurchasesSendToServer(true);
        PurchaseTrackListenr listener = new PurchaseTrackListenr(context);
        AtomicReference<PurchaseTrackInvoker.Response> answer = new AtomicReference<>();
        new PurchaseTrackInvoker(context, (data, error) -> {
            // The listener handles the answer before the reference is set, so when the wait ends
            // the listener has already run.
            listener.onDataLoad(data, error);
            answer.set(data);
        }).send("GPA.1", "sku.pro");
        TestServer.waitFor(() -> answer.get() != null);
        // An accepted order leaves the flag true.
        assertTrue(settings.isOldPurchasesSendToServer());

        // no SKU: the server answers with an error
        new PurchaseTrackInvoker(context, new PurchaseTrackListenr(context)).send("GPA.2", "");
        // An empty SKU draws an error answer, which turns the flag false.
        TestServer.waitFor(() -> !settings.isOldPurchasesSendToServer());

        // server gone: the call fails
        settings.setOldPurchasesSendToServer(true);
        server.stop();
        new PurchaseTrackInvoker(context, new PurchaseTrackListenr(context)).send("GPA.3", "sku.pro");
        // A failed call with no server also turns the flag false.
        TestServer.waitFor(() -> !settings.isOldPurchasesSendToServer());
        assertFalse(settings.isOldPurchasesSendToServer());
    }
}
