/*
 * Drives the host account screens under Robolectric against the StandInServer from
 * Stage.servers(). Each test checks which screen an action opens, what the server's store then
 * holds and what ends up in shared preferences. Tests fill fields through type, click buttons, and
 * wait with Stage.until for the asynchronous reply before asserting. Login is reached through the
 * registration screen, because login finishing that screen is itself checked. The last test
 * instead builds the screens without that chain.
 */
package mobi.cyralix.jukestarhost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host registration, Facebook sign-in, login and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StandInServer server;
    private CyralixHostApp app;

    @Before
    public void setUp() {
        // A fresh server and the running application for every test, so store contents and the
        // connection status start from the same state each time.
        server = Stage.servers();
        app = (CyralixHostApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the text directly, so no key events or text-change listeners beyond setText are
     * involved.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registeringANewHostGoesToPartyRegistrationAndStoresTheHost() {
        HostRegisterActivity register = Stage.start(HostRegisterActivity.class);
        type(register, R.id.editHostName, "Alex");
        type(register, R.id.editHostEmail, "alex@example.com");
        type(register, R.id.editHostPassword, "pass123");
        register.findViewById(R.id.btnHostRegister).performClick();
        // Registration replies asynchronously, so the screen finishing is the signal that the
        // reply has been handled.
        Stage.until(register::isFinishing);

        assertEquals(PartyRegisterActivity.class, shadowOf(Stage.next(register)).getIntentClass());
        Store.Host host = server.store().host("alex@example.com");
        // The key the server generated for the new host must be the one kept for later starts; the
        // empty-string default makes a missing key fail the comparison.
        assertEquals(host.api_key, Stage.prefs().getString("hostAPIKey", ""));
        assertEquals("Alex", Stage.prefs().getString("hostName", ""));
    }

    @Test
    public void aTakenEmailShowsTheServersMessageAndStays() {
        HostRegisterActivity register = Stage.start(HostRegisterActivity.class);
        type(register, R.id.editHostName, "Other");
        // The store holds this host in lower case, so the address being refused in upper case
        // shows the taken-address check ignores case.
        type(register, R.id.editHostEmail, "DJ@example.com");
        type(register, R.id.editHostPassword, "whatever");
        register.findViewById(R.id.btnHostRegister).performClick();
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // Extra time after the toast lets any delayed navigation happen, so the null next intent
        // below really means nothing was opened.
        Stage.run(2000);

        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("already"));
        assertEquals("LoggedOut", app.middlewareMgr.getConnectionStatus());
        assertNull(Stage.next(register));
        assertFalse(register.isFinishing());
    }

    @Test
    public void facebookSignInCreatesTheMiddlewareAccount() {
        Profile.setCurrentProfile(new Profile("1234567", "Sam", null, "Lee", "Sam Lee", Uri.parse("https://fb.example/sam")));
        HostRegisterActivity register = Stage.start(HostRegisterActivity.class);
        register.findViewById(R.id.login_button).performClick();
        Stage.until(register::isFinishing);

        assertNotNull(AccessToken.getCurrentAccessToken());
        Store.Host host = server.store().host("1234567@fb.id");
        assertEquals("Sam Lee", host.name);
        assertEquals(PartyRegisterActivity.class, shadowOf(Stage.next(register)).getIntentClass());
    }

    @Test
    public void facebookSignInCancelledStaysOnRegistration() {
        // With no profile the sign-in counts as cancelled. No account is created and the status
        // stays LoggedOut.
        Profile.setCurrentProfile(null);
        HostRegisterActivity register = Stage.start(HostRegisterActivity.class);
        register.findViewById(R.id.login_button).performClick();
        Stage.run(2000);
        assertEquals("LoggedOut", app.middlewareMgr.getConnectionStatus());
        assertNull(Stage.next(register));
    }

    /**
     * Goes through the registration screen's login button, so HostRegisterActivity.aHostRegister
     * is set and the login screen has a live registration screen behind it.
     */
    private HostLoginActivity openLogin() {
        HostRegisterActivity register = Stage.start(HostRegisterActivity.class);
        register.findViewById(R.id.btnHostLogin).performClick();
        Intent toLogin = Stage.next(register);
        assertEquals(HostLoginActivity.class, shadowOf(toLogin).getIntentClass());
        return Stage.controller(HostLoginActivity.class, toLogin).get();
    }

    @Test
    public void loginWithPartiesGoesToThePartyList() {
        HostLoginActivity login = openLogin();
        type(login, R.id.editEmail, "dj@example.com");
        type(login, R.id.editPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        Stage.until(login::isFinishing);

        assertEquals(PartyListActivity.class, shadowOf(Stage.next(login)).getIntentClass());
        // A successful login also finishes the registration screen it came from, through the
        // static reference that screen left.
        assertTrue(HostRegisterActivity.aHostRegister.isFinishing());
        assertEquals("apikey-dj-test-0001", Stage.prefs().getString("hostAPIKey", ""));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        HostLoginActivity login = openLogin();
        type(login, R.id.editEmail, "dj@example.com");
        type(login, R.id.editPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        Stage.run(2000);

        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("incorrect"));
        assertFalse(login.isFinishing());
        // A rejected login stores no key, so the empty default comes back.
        assertEquals("", Stage.prefs().getString("hostAPIKey", ""));
    }

    @Test
    public void forgotPasswordNeedsAnEmail() {
        HostLoginActivity login = openLogin();
        // With the email field empty, the button only shows a toast and opens nothing.
        login.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(app.getString(R.string.notification_need_email), ShadowToast.getTextOfLatestToast());
        assertNull(Stage.next(login));
    }

    @Test
    public void forgotPasswordThenResetWithTheKeyLogsIn() {
        HostLoginActivity login = openLogin();
        type(login, R.id.editEmail, "dj@example.com");
        login.findViewById(R.id.btnForgotPassword).performClick();
        Intent toReset = Stage.next(login);
        assertEquals(ForgotPasswordActivity.class, shadowOf(toReset).getIntentClass());
        // The reset request runs asynchronously, so the test waits until the server has issued a
        // key before it can type the right one.
        Stage.until(() -> server.store().host("dj@example.com").resetKey != null);

        ForgotPasswordActivity reset = Stage.controller(ForgotPasswordActivity.class, toReset).get();
        assertEquals("dj@example.com", ((EditText) reset.findViewById(R.id.editEmail)).getText().toString());
        // A wrong key must leave the screen open and the stored password at its old value,
        // secret1.
        type(reset, R.id.editResetKey, "not-the-key");
        type(reset, R.id.editPassword, "newpass1");
        reset.findViewById(R.id.btnLogin).performClick();
        Stage.run(2000);
        assertFalse(reset.isFinishing());
        assertEquals("secret1", server.store().host("dj@example.com").password);

        type(reset, R.id.editResetKey, server.store().host("dj@example.com").resetKey);
        reset.findViewById(R.id.btnLogin).performClick();
        Stage.until(reset::isFinishing);
        assertEquals(PartyListActivity.class, shadowOf(Stage.next(reset)).getIntentClass());
        // Resetting successfully also closes the login screen beneath it.
        assertTrue(login.isFinishing());
        assertEquals("newpass1", server.store().host("dj@example.com").password);
        // Kept for the next start, as every sign-in is.
        assertEquals("apikey-dj-test-0001", Stage.prefs().getString("hostAPIKey", ""));
    }

    @Test
    public void afterAProcessRestartLoginAndResetStillSignIn() {
        // Only the screen on top comes back, so the register and login screens were never created.
        HostRegisterActivity.aHostRegister = null;
        HostLoginActivity.aHostLogin = null;
        ForgotPasswordActivity reset = Stage.start(ForgotPasswordActivity.class);
        // The login screen that would normally send the request was never created here, so the
        // request is made directly through the middleware manager.
        app.middlewareMgr.mwHostForgotPassword("dj@example.com", app);
        Stage.until(() -> server.store().host("dj@example.com").resetKey != null);
        type(reset, R.id.editEmail, "dj@example.com");
        type(reset, R.id.editResetKey, server.store().host("dj@example.com").resetKey);
        type(reset, R.id.editPassword, "newpass1");
        reset.findViewById(R.id.btnLogin).performClick();
        Stage.until(reset::isFinishing);
        assertEquals("apikey-dj-test-0001", Stage.prefs().getString("hostAPIKey", ""));

        // The password changed by the reset is the one a later login needs.
        HostLoginActivity login = Stage.start(HostLoginActivity.class);
        type(login, R.id.editEmail, "dj@example.com");
        type(login, R.id.editPassword, "newpass1");
        login.findViewById(R.id.btnLogin).performClick();
        Stage.until(login::isFinishing);
        assertEquals(PartyListActivity.class, shadowOf(Stage.next(login)).getIntentClass());
    }
}
