package data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ZalnoRia.Models.ForgotPassword;
import ZalnoRia.ZalnoRiaHandler;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import server.AppSession;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private Activity activity;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = AppSession.start(activity, false);
    }

    @After
    public void stop() {
        server.stop();
    }

    private ForgotPassword forgot(String phone) {
        AtomicReference<ForgotPassword> answer = new AtomicReference<>();
        ZalnoRiaHandler.forgotPassword(activity, phone, AppSession.PREFIX, "1", "en", "true", "true", "1").enqueue(new Callback<ForgotPassword>() {
            @Override
            public void onResponse(Call<ForgotPassword> call, Response<ForgotPassword> response) {
                // taken only on the main thread, where a phone's Retrofit hands its answers
                if (Looper.myLooper() == Looper.getMainLooper()) answer.set(response.body());
            }

            @Override
            public void onFailure(Call<ForgotPassword> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        // Waits at most ten seconds; a response with a null body never sets the reference, so it
        // ends as "no answer".
        Await.until(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void forgotPasswordReachesServerForKnownPhoneOnly() {
        assertEquals(0, forgot(AppSession.PHONE).getResultCode());
        assertEquals(1, forgot("6999999999").getResultCode());
    }
}
