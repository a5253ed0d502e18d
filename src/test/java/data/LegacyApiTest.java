package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import definitions.UserProfileHandler;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.Payments.ClientPaymentInfoResult;
import PelteVex.Service;
import interfaces.BraintreePerformPaymentIF;
import interfaces.GetBraintreeIDIF;
import interfaces.GetCallDetailsIF;
import messages.Message;
import messages.MessagesHandler;
import misc.BaseServiceHandler;
import misc.FavoritesHandler;
import misc.SendMessage;
import objects.Favorite;
import server.AppSession;
import server.StandInServer;
import server.State;
import tasks.BraintreePerformPaymentTask;
import tasks.GetBraintreeIDTask;
import tasks.GetCallDetailsTask;

/** The data layer's calls as the screens make them, against the stand-in serving only the legacy API. */
@RunWith(RobolectricTestRunner.class)
public class LegacyApiTest {
    private Activity activity;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = AppSession.start(activity, false);
        assertFalse(Service.isNewAPIAvailable(activity));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Keeps what a legacy list request gives. */
    static class Results<T> extends BaseServiceHandler.OnResultsReadyListener<T> {
        T[] results;

        @Override
        public void onResultsReady(T[] results) {
            this.results = results;
        }

        T[] get() {
            Await.until(() -> results != null);
            return results;
        }
    }

    private Message[] unread() {
        Results<Message> list = new Results<>();
        MessagesHandler.sharedInstance().getMessages(false, list);
        return list.get();
    }

    @Test
    public void driverAnswersAMessageAndReadMessagesAreNotListedAgain() {
        assertEquals(1, unread().length);
        SendMessage.send_message(activity, "102", "I am at the kiosk");
        Await.until(() -> unread().length == 2);
        Message reply = unread()[1];
        assertEquals("102", reply.toBundle().getString("taxiid"));
        assertTrue(reply.toBundle().getString("message").contains("kiosk"));
        Results<Message> read = new Results<>();
        MessagesHandler.sharedInstance().setMessageRead(unread()[0].getId() + "," + reply.getId(), false, read);
        assertEquals(0, read.get().length);
    }

    @Test
    public void favouritePlacesAddedAndChanged() {
        String token = UserProfileHandler.token(activity);
        Results<Favorite> list = new Results<>();
        FavoritesHandler.sharedInstance().favorites(token, list);
        Favorite home = list.get()[0];
        assertEquals("Home", home.getDescription());
        Favorite work = new Favorite(new LatLng(37.99, 23.73), Favorite.FavoriteType.WORK);
        work.setDescription("Office");
        Results<Favorite> added = new Results<>();
        FavoritesHandler.sharedInstance().createFavorite(token, work, true, added);
        assertEquals(2, added.get().length);
        assertEquals(Favorite.FavoriteType.WORK, added.results[1].getType());
        home.setDescription("Old home");
        Results<Favorite> changed = new Results<>();
        FavoritesHandler.sharedInstance().editFavorite(token, home, changed);
        assertEquals("Old home", changed.get()[0].getDescription());
    }

    private JSONObject callDetails(int callId) {
        AtomicReference<JSONObject> details = new AtomicReference<>();
        new GetCallDetailsTask(new GetCallDetailsIF() {
            public void GetCallDetailsTaskCompleted(JSONObject result) {
                details.set(result);
            }

            public void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response response) {
                throw new AssertionError("newer API used");
            }

            public void GetCallDetailsTaskFailedWithError(String error) {
                throw new AssertionError(error);
            }
        }).executeWithToken(activity, UserProfileHandler.token(activity), String.valueOf(callId), "");
        Await.until(() -> details.get() != null);
        return details.get().optJSONArray("callInfo").optJSONObject(0);
    }

    private double cost(int callId) {
        Await<ClientPaymentInfoResult.ClientPaymentInfo> payment = new Await<>();
        Service.checkPaymentInfo(activity, callId, 0, 0, payment);
        return payment.get().getCost();
    }

    @Test
    public void finishedTripIsPaidWithBraintree() throws Exception {
        State state = server.state;
        State.Call call = state.register(state.userByToken(UserProfileHandler.token(activity)), 37.9838, 23.7275);
        call.destLat = 37.9755;
        call.destLng = 23.7348;
        state.dispatch(call);
        while (call.fare == 0) state.advance(call);

        JSONObject details = callDetails(call.id);
        assertEquals(0, details.getInt("payment_status"));
        assertEquals(9, details.getInt("taxiStatus"));
        assertEquals(details.getDouble("Amount"), cost(call.id), 0.001);
        assertEquals(-1, cost(-1), 0.001);

        AtomicReference<JSONObject> clientId = new AtomicReference<>();
        new GetBraintreeIDTask(new GetBraintreeIDIF() {
            public void GetBraintreeIDTaskCompleted(JSONObject result) {
                clientId.set(result);
            }

            public void GetBraintreeIDTaskFailedWithError(String error) {
                throw new AssertionError(error);
            }
        }).executeWithToken(activity, UserProfileHandler.token(activity));
        Await.until(() -> clientId.get() != null);
        assertTrue(clientId.get().getString("BrainTree_ClientID").length() > 0);

        AtomicReference<String> paid = new AtomicReference<>();
        BraintreePerformPaymentIF listener = new BraintreePerformPaymentIF() {
            public void BraintreePerformPaymentTaskCompleted(JSONObject result) {
                paid.set("paid");
            }

            public void BraintreePerformPaymentTaskFailedWithError(String error) {
                paid.set("refused");
            }
        };
        new BraintreePerformPaymentTask(listener).executeWithToken(activity, "", "11", "1", String.valueOf(call.id), "", (float) call.fare);
        Await.until(() -> paid.get() != null);
        assertEquals("refused", paid.getAndSet(null));
        new BraintreePerformPaymentTask(listener).executeWithToken(activity, "nonce-1", details.getString("driverID"), details.getString("custID"), details.getString("CallID"), "", (float) call.fare);
        Await.until(() -> paid.get() != null);
        assertEquals("paid", paid.get());
        assertEquals(1, callDetails(call.id).getInt("payment_status"));
        assertEquals(0, cost(call.id), 0.001);
    }
}
