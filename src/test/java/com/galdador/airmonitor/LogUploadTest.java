/*
 * Signs a user in and writes ccd.log into the partner's log folder on external storage. It then
 * sends feedback from SendFeedBackActivity and an error report from ReportDialog. Each screen
 * starts SubmitLogService, which upload creates once and drives by hand, and the test checks the
 * uploads the cloud recorded: query fields and the zipped log contents. The test runs under the
 * fr-FR qualifier, and its last check shows that the locale is still French after both uploads.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.service.SubmitLogService;
import com.galdador.aop.ui.ReportDialog;
import com.galdador.aopR2.iotmodule.settings.SendFeedBackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import hosts.CloudInfra;

/** Feedback and an error report: SubmitLogService zips the daemon's logs and uploads them to the cloud's OPS host. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    /**
     * Created on the first upload and reused for the second, so both starts reach one service
     * instance.
     */
    private SubmitLogService mService;

    @Test
    @Config(qualifiers = "fr-rFR")
    public void feedbackAndAnErrorReportUploadTheZippedLogs() throws Exception {
        long userId = TestSupport.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // Logs are read from AOP/<partner id>/logs/<package name> on external storage.
        File logs = new File(Environment.getExternalStorageDirectory(), "AOP/" + PartnerAuthenticator.getPartnerId(app) + "/logs/" + app.getPackageName());
        logs.mkdirs();
        Files.write(new File(logs, "ccd.log").toPath(), "sync started".getBytes(StandardCharsets.UTF_8));

        Activity feedback = Robolectric.buildActivity(SendFeedBackActivity.class).setup().get();
        EditText email = feedback.findViewById(R.id.feedback_email);
        await(() -> email.length() > 0);
        ((EditText) feedback.findViewById(R.id.feedback_description)).setText("Readings stop at night");
        feedback.findViewById(R.id.send_feedback_button).performClick();
        // Sending closes the feedback screen at once; the upload happens in the service.
        assertTrue(feedback.isFinishing());
        CloudInfra.Upload upload = upload(1);
        assertEquals("ann@example.com", upload.query.get("email"));
        assertEquals(String.valueOf(userId), upload.query.get("userId"));
        // endsWith, because other text comes before the user's description.
        assertTrue(upload.query.get("description"), upload.query.get("description").endsWith("Description:Readings stop at night"));
        assertEquals("sync started", new String(upload.files.get("ccd.log"), StandardCharsets.UTF_8));

        // the report that AccountManageActivity offers when a sign-in fails unexpectedly, sent by
        // the same service after its first upload thread ended, from an app whose label is plain text
        app.getApplicationInfo().labelRes = 0;
        // The error code -40001 reaches the upload's description in brackets, as "[-40001]".
        new ReportDialog(feedback, PartnerAuthenticator.getTitleId(app)).setEmail("ann@example.com").setErrorDescription(-40001).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_dialog_button_report).performClick();
        upload = upload(2);
        assertTrue(upload.query.get("description"), upload.query.get("description").endsWith("Description:[-40001]"));
        assertTrue(upload.files.containsKey("ccd.log"));
        // Checks that the locale is still fr-FR after both uploads.
        assertEquals(Locale.FRANCE, app.getResources().getConfiguration().getLocales().get(0));
    }

    /** Hands the service the start that the screen made, until the cloud holds that many uploads; returns the last. */
    private CloudInfra.Upload upload(int count) throws InterruptedException {
        Intent start;
        // Skips other started services until it finds a SubmitLogService start; if the queue
        // empties first, start is null and the loop throws.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SubmitLogService.class.getName().equals(start.getComponent().getClassName()));
        if (mService == null) {
            // buildService with create does not deliver the intent, so onStartCommand is called
            // below, with startId set to the upload count, 1 and then 2.
            mService = Robolectric.buildService(SubmitLogService.class, start).create().get();
        }
        mService.onStartCommand(start, 0, count);
        // Waits both for the cloud to hold count uploads and for the service to stop itself, so
        // the next call meets a stopped service.
        await(() -> servers.servers.infra.uploads.size() == count && shadowOf(mService).isStoppedBySelf());
        // Uploads are kept in order, so index count - 1 is the one just made.
        return servers.servers.infra.uploads.get(count - 1);
    }
}
