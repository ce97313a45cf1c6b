package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import cloud.CloudServer;

/** The start's update check and the member registration of an account that has not registered yet. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndRegistrationTest {

    private static Fragment await(Fragment[] holder, java.util.concurrent.Callable<Fragment> find) throws Exception {
        for (int i = 0; i < 20 && (holder[0] = find.call()) == null; i++) {
            FirstRunTest.idle(1);
        }
        return holder[0];
    }

    /** Stored credentials of an account not registered yet (on a fresh server): the start opens the registration. */
    private static DimoraRegistActivity registrationAtTheStart() throws Exception {
        CloudServer.stop();  // an account not registered yet
        CloudServer.start();
        ShadowChoreographer.setPaused(true);
        FirstRunTest.onWifi();
        CloudJobsTest.ready();
        AppPreferences.saveCredentials("newcomer@example.com", "secret-2");
        AppPreferences.setLoginType(false);

        InitializeActivity start = Robolectric.buildActivity(InitializeActivity.class).setup().get();
        DimoraRegistActivity registration = Robolectric.buildActivity(DimoraRegistActivity.class, FirstRunTest.next(start, DimoraRegistActivity.class)).setup().get();
        FirstRunTest.idle(1);
        return registration;
    }

    /** The update page that the start opens when the server's version is newer than the installed one. */
    private static AppUpdateActivity olderAppsUpdatePage() throws Exception {
        CloudServer.start();
        ShadowChoreographer.setPaused(true);
        FirstRunTest.onWifi();
        ForDigaApplication app = ForDigaApplication.getInstance();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.12";

        InitializeActivity start = Robolectric.buildActivity(InitializeActivity.class).setup().get();
        return Robolectric.buildActivity(AppUpdateActivity.class, FirstRunTest.next(start, AppUpdateActivity.class)).setup().get();
    }

    /** The server's version is newer than the installed one: the start opens its download page. */
    @Test
    public void anOlderAppOpensTheUpdatePageAndItsStoreLinkOpensTheStore() throws Exception {
        AppUpdateActivity update = olderAppsUpdatePage();
        WebView page = update.findViewById(R.id.webView1);
        assertTrue(shadowOf(page).getLastLoadedUrl().matches("https://app\\.tvportal\\.example/svc/download\\?date=\\d{12}"));

        // The page's link to the app store opens the store app on the same query.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://play.google.com/store/apps/details?id=x.y");
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x.y", store.getDataString());

        // A page that fails to load ends in a dialog whose OK goes back to the start.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "https://app.tvportal.example/svc/download");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FirstRunTest.idle(1);
        assertEquals(InitializeActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());
    }

    /** An image of the update page that fails to load (the page itself loaded) puts up no error dialog. */
    @Test
    public void aFailedImageOfTheUpdatePageShowsNoErrorDialog() throws Exception {
        AppUpdateActivity update = olderAppsUpdatePage();
        WebView page = update.findViewById(R.id.webView1);
        shadowOf(page).getWebViewClient().onReceivedError(page, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://app.tvportal.example/svc/banner.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
        }, null);
        FirstRunTest.idle(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(update.isFinishing());
    }

    /** A login with the password left empty is refused on the spot: the screen asks for the login id and password. */
    @Test
    public void aLoginWithAnEmptyPasswordAsksForTheLoginIdAndPassword() throws Exception {
        CloudServer.start();
        ShadowChoreographer.setPaused(true);
        org.robolectric.android.controller.ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        FirstRunTest.idle(1);
        login.findViewById(R.id.start_login).performClick();
        ((EditText) login.findViewById(R.id.edittext_login_id)).setText("viewer@example.com");
        login.findViewById(R.id.login_button).performClick();
        FirstRunTest.idle(1);
        WebView message = (WebView) ((android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals("Enter your login id and password.", shadowOf(message).getLastLoadDataWithBaseURL().data);
        screen.pause().stop().destroy();
    }

    /** An account that has not registered logs in: the registration screen leads through agreement and settings to pairing. */
    @Test
    public void aNewcomerRegistersAfterLoginAndGoesOnToPairing() throws Exception {
        CloudServer server = CloudServer.start();
        ShadowChoreographer.setPaused(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FirstRunTest.idle(1);
        login.findViewById(R.id.start_login).performClick();
        ((EditText) login.findViewById(R.id.edittext_login_id)).setText("newcomer@example.com");
        ((EditText) login.findViewById(R.id.edittext_password)).setText("secret-2");
        CloudJobsTest.ready();
        login.findViewById(R.id.login_button).performClick();
        Fragment[] found = new Fragment[1];
        assertTrue(await(found, () -> {
            Fragment f = login.getSupportFragmentManager().findFragmentById(R.id.dimora_member_regist_screen_container);
            return f instanceof DimoraRegistrationFragment ? f : null;
        }) != null);
        View screen = found[0].getView();

        // The agreement is read in its overlay and closed again.
        screen.findViewById(R.id.usage_agreement_button).performClick();
        Fragment agreement = await(found, () -> login.getSupportFragmentManager().findFragmentById(R.id.usage_agreement_full_screen));
        WebView text = agreement.getView().findViewById(R.id.webView);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Usage agreement"));
        agreement.getView().findViewById(R.id.back_button).performClick();
        FirstRunTest.idle(1);

        // Agree is usable only once the box is ticked.
        assertFalse(screen.findViewById(R.id.agree_button).isEnabled());
        screen.findViewById(R.id.agreement_check_box).performClick();
        screen.findViewById(R.id.agree_button).performClick();
        assertFalse(screen.findViewById(R.id.agree_button).isShown());

        // The newsletter choice is needed before the setting is sent.
        screen.findViewById(R.id.setting_button).performClick();
        FirstRunTest.idle(1);
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("not_selected_mail_magazine") != null);
        screen.findViewById(R.id.ok).performClick();
        screen.findViewById(R.id.setting_button).performClick();
        for (int i = 0; i < 20 && !screen.findViewById(R.id.start_service_button).isShown(); i++) {
            FirstRunTest.idle(1);
        }
        assertTrue(server.state().agreements.containsValue("1"));
        screen.findViewById(R.id.start_service_button).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Registered: the next start no longer opens the registration.
        FirstRunTest.onWifi();
        FirstRunTest.next(Robolectric.buildActivity(InitializeActivity.class).setup().get(), PairingActivity.class);
    }

    /** A registration from the start that declines the newsletter (NG) is kept: the next start goes on to pairing. */
    @Test
    public void aRegistrationThatDeclinesTheNewsletterIsKept() throws Exception {
        DimoraRegistActivity registration = registrationAtTheStart();
        CloudServer server = CloudServer.start();  // the one just started
        registration.findViewById(R.id.agreement_check_box).performClick();
        registration.findViewById(R.id.agree_button).performClick();
        registration.findViewById(R.id.ng).performClick();
        registration.findViewById(R.id.setting_button).performClick();
        for (int i = 0; i < 20 && !registration.findViewById(R.id.start_service_button).isShown(); i++) {
            FirstRunTest.idle(1);
        }
        assertTrue(server.state().agreements.containsValue("0"));
        registration.findViewById(R.id.start_service_button).performClick();
        assertEquals(InitializeActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());

        FirstRunTest.next(Robolectric.buildActivity(InitializeActivity.class).setup().get(), PairingActivity.class);
    }

    /** At the start, stored credentials of an unregistered account open the registration; Disagree forgets the login. */
    @Test
    public void theStartOpensTheRegistrationAndDisagreeForgetsTheLogin() throws Exception {
        DimoraRegistActivity registration = registrationAtTheStart();
        registration.findViewById(R.id.disagree_button).performClick();
        assertEquals(InitializeActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppPreferences.getOneTimeKey());
        assertTrue(AppPreferences.isLoginType());
    }

    /** Made anew (a tablet turned), the registration keeps one panel, and its Disagree still forgets the login. */
    @Test
    public void aRegistrationMadeAnewKeepsOnePanelWhoseDisagreeStillWorks() throws Exception {
        Intent intent = registrationAtTheStart().getIntent();
        android.os.Bundle saved = new android.os.Bundle();
        Robolectric.buildActivity(DimoraRegistActivity.class, intent).setup().saveInstanceState(saved).pause().stop().destroy();
        DimoraRegistActivity registration = Robolectric.buildActivity(DimoraRegistActivity.class, intent).setup(saved).get();
        FirstRunTest.idle(1);
        assertEquals(1, registration.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DimoraRegistrationFragment).count());
        registration.findViewById(R.id.disagree_button).performClick();
        assertEquals(InitializeActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPreferences.isLoginType());
    }
}
