/*
 * Runs a VKontakte login end to end under Robolectric. The game's activity is built and started
 * first, so the social layer is set up and the activity is tracked before login is called. The
 * test then takes the screen that login started for a result from the game's activity, builds it
 * from the captured intent, and feeds its result back into the game's activity. The game's
 * onActivityResult passes that result on to MCSLifecycle's listeners, and idling the main looper
 * runs the callbacks that print the token and the user.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.my.mcsocial.MCSUser;
import com.my.mcsocial.MCSVKontakte;
import com.my.mcsocial.MCSocial;
import com.my.mcsocial.MCSocialException;
import com.vk.sdk.VKLoginActivity;
import com.vk.sdk.api.VKRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game's use of the library, run under Robolectric: start the game's activity, log in to
 * VKontakte through its stand-in and print the current user.
 * Run: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        // The stand-in VK service: it signs in user 1 and knows that user's profile.
        VKRequest.responder = (method, params) -> {
            if (method.equals("oauth.authorize")) {
                return "{\"access_token\":\"example-token\",\"user_id\":\"1\",\"expires_in\":86400}";
            }
            if (method.equals("users.get")) {
                return "{\"response\":[{\"id\":1,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\","
                        + "\"sex\":2,\"bdate\":\"10.10.1984\",\"photo_100\":\"https://localhost/1.jpg\"}]}";
            }
            return null;
        };

        // setup() runs onCreate, onStart and onResume. So MCSocial.init has run, and the activity
        // is on MCSLifecycle's stack, before login is called.
        final Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        final MCSVKontakte vk = MCSVKontakte.instance();
        vk.login(new MCSocial.LoginCallback() {
            @Override
            public void onSuccess(MCSocial social) {
                System.out.println("Logged in, token: " + vk.getAuthInfo().token);
                // The user is fetched only from login's onSuccess, so a session exists by the time
                // it is asked for.
                vk.getCurrentUser(new MCSocial.UserCallback() {
                    @Override
                    public void onSuccess(MCSocial social, MCSUser user) {
                        System.out.println("Current user: " + user.name + ", born " + user.birthDate.year);
                        System.out.println("Avatar: " + user.getAvatarUrl(100, 100));
                    }

                    @Override
                    public void onError(MCSocial social, MCSocialException error) {
                        System.out.println("getCurrentUser failed: " + error);
                    }
                });
            }

            @Override
            public void onError(MCSocial social, MCSocialException error) {
                System.out.println("Login failed: " + error);
            }
        });

        // The user signs in on the screen VK started; the game's activity gets its result.
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // The intent captured from the game's activity starts the login screen, so it carries
        // whatever login put into it.
        Activity login = Robolectric.buildActivity(VKLoginActivity.class, screen.intent).setup().get();
        shadowOf(game).receiveResult(screen.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Runs the work posted to the main looper, such as the callbacks that MCSUiThreadHelper
        // posts, before the test method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
