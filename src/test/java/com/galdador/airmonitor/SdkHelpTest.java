/*
 * Signs in, then opens the SDK's help fragment twice in a plain FragmentActivity, each time
 * through answer. Online, it shows two rows from the FAQ server, and the second row's answer loads
 * a page from that server. With mobile and Wi-Fi both reported disconnected, it shows three rows,
 * and the first row's answer loads a bundled asset page. The test then opens that asset to show
 * the page is really packaged.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.AnswerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The SDK's help: HelpFragment lists the FAQ of the vendor's FAQ server, or the bundled one offline, and AnswerActivity shows an answer. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    @Test
    public void helpListsTheFaqOnlineOrOfflineAndShowsTheAnswer() throws Exception {
        TestSupport.signIn();
        // Online case: expects two rows and taps the second (index 1), whose answer page is on the
        // FAQ server.
        assertEquals("https://help-desk.example/faq/en/10/1.html", answer(2, 1, "Why does the app ask me to update?"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types must read DISCONNECTED; if either were left connected, the fragment
        // could still load from the server.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        String page = answer(3, 0, "How do I create a cloud account?");
        assertEquals("file:///android_asset/faq/create_account.html", page);
        RuntimeEnvironment.getApplication().getAssets().open(page.substring("file:///android_asset/".length())).close();
    }

    /** Opens the help as an app does (CcdiClient.getHelpFragment), waits for its rows, taps one; returns the page that its answer loads. */
    private static String answer(int rows, int row, String title) throws Exception {
        // A support FragmentActivity hosts the fragment because the helper adds it through
        // getSupportFragmentManager.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CcdiClient client = new CcdiClient(host);
        TestSupport.initSdk(client);
        // commitNow attaches the fragment synchronously, so its list view exists for findViewById
        // on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, client.getHelpFragment()).commitNow();
        ListView list = host.findViewById(R.id.question_list);
        // The rows arrive asynchronously, so the test waits for the expected count before reading
        // any of them.
        await(() -> list.getAdapter().getCount() == rows);
        // The title is read by rendering the row through the adapter's getView, without depending
        // on visible list children.
        assertEquals(title, ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text_title)).getText().toString());
        list.performItemClick(null, row, 0);
        Intent intent;
        // Phone.next hands out started intents in order; any that are not AnswerActivity, such as
        // other screens the tap starts, are skipped.
        do {
            intent = Phone.next();
        } while (!AnswerActivity.class.getName().equals(intent.getComponent().getClassName()));
        AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, intent).setup().get();
        // The WebView shadow records the last URL loaded, which is the answer's page.
        return shadowOf((WebView) answer.findViewById(R.id.answer_content)).getLastLoadedUrl();
    }
}
