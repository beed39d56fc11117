package com.torvirex.Camly.service;

import static org.junit.Assert.assertTrue;

import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.service.errors.HandledException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replaces ACRA's report sender with one that collects reports into a list. The test logs a
 * handled error through HandledException, then waits for a report to arrive. It checks that the
 * report's stack trace names both the wrapper message and the FileNotFoundException cause.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

    @Test
    public void handledErrorIsReportedSilentlyThroughAcra() throws Exception {
        // A CopyOnWriteArrayList because the sender may add reports on another thread while the
        // test polls the list.
        final List<CrashReportData> reports = new CopyOnWriteArrayList<>();
        ACRA.getErrorReporter().setReportSender((context, report) -> reports.add(report));

        HandledException.logHandledThrow("Collage image not found", new FileNotFoundException("a.png"));

        // Reports are sent asynchronously, so the test polls until the first one arrives.
        TestServer.waitFor(() -> !reports.isEmpty());
        String trace = reports.get(0).getProperty(ReportField.STACK_TRACE);
        assertTrue(trace, trace.contains("HandledException: Collage image not found"));
        assertTrue(trace, trace.contains("FileNotFoundException: a.png"));
    }
}
