package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import com.example.kostas.iqtaxi.Polygon;
import com.example.kostas.iqtaxi.PolygonHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Handlers.DriversHandler;
import PelteVex.Handlers.MessagesHandler;
import PelteVex.Handlers.PoisHandler;
import PelteVex.Handlers.ServerHandler;
import PelteVex.Handlers.VehiclesHandler;
import PelteVex.Models.Calls.CallStatusInfo;
import PelteVex.Models.Calls.CallStatusInfoRequest;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.Calls.CancelRequest;
import PelteVex.Models.Calls.CancelResult;
import PelteVex.Models.Calls.CostRequest;
import PelteVex.Models.Calls.CostResult;
import PelteVex.Models.Calls.RegisterCallInfo;
import PelteVex.Models.Calls.RegisterCallResult;
import PelteVex.Models.Drivers.DriverInCallRequest;
import PelteVex.Models.Drivers.DriverInCallResult;
import PelteVex.Models.Drivers.DriverLocationInfo;
import PelteVex.Models.Drivers.DriversFromCallResult;
import PelteVex.Models.Drivers.MarkDriverRequest;
import PelteVex.Models.Drivers.MarkedDriversResult;
import PelteVex.Models.Drivers.RestrictType;
import PelteVex.Models.Msgs.DriverMessage;
import PelteVex.Models.Msgs.DriverMessagesResult;
import PelteVex.Models.Msgs.MarkMessage;
import PelteVex.Models.POIs.POI;
import PelteVex.Models.POIs.POIResults;
import PelteVex.Models.Payments.ClientPaymentInfoResult;
import PelteVex.Models.Server.Areas18300;
import PelteVex.Models.Server.CentersJsonResult;
import PelteVex.Models.UpdateResult;
import PelteVex.Models.Vehicles.NearByRequest;
import PelteVex.Models.Vehicles.NearByResult;
import PelteVex.Service;
import interfaces.GetCallDetailsIF;
import misc.PolylineTools;
import misc.VehtypeMask;
import objects.Favorite;
import server.AppSession;
import server.StandInServer;
import tasks.GetCallDetailsTask;

/** The data layer's calls as the screens make them, against the stand-in serving the newer API. */
@RunWith(RobolectricTestRunner.class)
public class NewApiTest {
    static final double LAT = 37.9838, LNG = 23.7275;
    private Context context;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = AppSession.start(context, true);
        assertTrue(Service.isNewAPIAvailable(context));
    }

    @After
    public void stop() {
        server.stop();
    }

    private NearByResult.NearBy_Response nearBy(int vehType) {
        NearByRequest request = new NearByRequest();
        request.setLat(LAT);
        request.setLng(LNG);
        request.setVehType(vehType);
        request.setLang("en");
        request.setReturnVehTypes(true);
        Await<NearByResult.NearBy_Response> answer = new Await<>();
        VehiclesHandler.sharedInstance(context).nearBy(request, answer);
        answer.get();
        assertEquals(0, answer.errorCode);
        return answer.result;
    }

    private int register() {
        RegisterCallInfo info = new RegisterCallInfo();
        info.setLatitude(LAT);
        info.setLongitude(LNG);
        info.setTaxisNo(1);
        info.setVehType(-1);
        info.setDestination("Syntagma");
        info.setDestLatitude(37.9755);
        info.setDestLongitude(23.7348);
        Await<RegisterCallResult.RegisterCall_Response> answer = new Await<>();
        CallsHandler.sharedInstance(context).register(info, answer);
        return answer.get().getId();
    }

    private CallStatusInfo info(int callId) {
        CallStatusInfoRequest request = new CallStatusInfoRequest();
        request.callIds = new int[]{callId};
        Await<CallStatusInfoResult.CallStatusInfo_Response> answer = new Await<>();
        CallsHandler.sharedInstance(context).getInfo(request, answer);
        return answer.get().getCallsInfo()[0];
    }

    private DriverInCallResult.DriverInCall_Response inCall(int driverId, int callId) {
        DriverInCallRequest request = new DriverInCallRequest();
        request.setDriverIds(new int[]{driverId});
        request.setCallIds(new int[]{callId});
        Await<DriverInCallResult.DriverInCall_Response> answer = new Await<>();
        DriversHandler.sharedInstance(context).getDriverInCallInfo(request, answer);
        return answer.get();
    }

    @Test
    public void nearbyTaxisNearestFirstWithStateAndPathAndCarTypes() {
        DriverLocationInfo[] taxis = nearBy(-1).getLocations();
        assertEquals(5, taxis.length);
        assertEquals(101, taxis[0].getTaxiNo());
        for (int i = 1; i < taxis.length; i++) assertTrue(taxis[i - 1].getEta() <= taxis[i].getEta());
        assertEquals(0, (int) VehtypeMask.parseState(taxis[0].getVehicleStatus()));
        assertEquals(2, (int) VehtypeMask.parseState(taxis[3].getVehicleStatus()));
        List<LatLng> path = PolylineTools.Decode(taxis[0].getPolyline());
        assertEquals(taxis[0].getLat() / 1e6, path.get(path.size() - 1).latitude, 1e-5);
        assertEquals(2, nearBy(-1).getVehicleTypes().getVehTypesCount());
        DriverLocationInfo[] vans = nearBy(2).getLocations();
        assertEquals(1, vans.length);
        assertEquals(103, vans[0].getTaxiNo());
    }

    @Test
    public void serverAreaDecodesToPolygonHoldingThePickup() {
        String area = nearBy(-1).getVehicleTypes().getAreas()[0].getArea();
        List<LatLng> points = PolygonHelper.decodePolygon(area);
        Polygon polygon = new Polygon();
        for (LatLng p : points) polygon.add(new PointF((float) p.longitude, (float) p.latitude));
        assertTrue(polygon.contains2(new PointF((float) LNG, (float) LAT)));
        assertTrue(!polygon.contains2(new PointF(22.9444f, 40.6401f)));
        assertEquals(area, PolygonHelper.endcodePolygon(points));
    }

    @Test
    public void callIsTakenByNearestTaxiWhichComesBoardsAndEndsWithAFare() {
        int callId = register();
        CallStatusInfo call = info(callId);
        assertEquals(10, call.getCallStatus().getId());
        assertEquals("101", call.getTaxiNo());
        assertEquals(1, call.getDriverStatus().getId());
        // taxi 101 is now busy
        assertEquals(1, (int) VehtypeMask.parseState(nearBy(-1).getLocations()[0].getVehicleStatus()));
        List<Integer> states = new ArrayList<>();
        int state = 0;
        for (int poll = 0; poll < 20 && state != 9; poll++) {
            state = inCall(call.getDriverId(), callId).getCalls()[0].getDriverStatus().getId();
            if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
        }
        assertEquals(List.of(1, 2, 3, 9), states);

        Await<DriverMessagesResult.DriverMessages_Response> messages = new Await<>();
        MessagesHandler.sharedInstance(context).getMsgsList(messages);
        DriverMessage arrived = messages.get().getMsgs()[1];
        assertEquals("101", arrived.toBundle().getString("taxiid"));
        assertEquals("3", arrived.toBundle().getString("msgtype"));

        Await<ClientPaymentInfoResult.ClientPaymentInfo> payment = new Await<>();
        Service.checkPaymentInfo(context, callId, 0, 0, payment);
        assertTrue(payment.get().getCost() > 3);
        assertTrue(payment.result.getPaymentsURL().startsWith(server.url()));

        Await<CallStatusInfoResult.CallStatusInfo_Response> details = new Await<>();
        new GetCallDetailsTask(new GetCallDetailsIF() {
            public void GetCallDetailsTaskCompleted(JSONObject result) {
                details.onFailure("", "legacy answer", 0);
            }

            public void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response response) {
                details.onResultReady(response, 200, 0);
            }

            public void GetCallDetailsTaskFailedWithError(String error) {
                details.onFailure("", error, 0);
            }
        }).executeWithToken(context, "", String.valueOf(callId), "");
        assertEquals(callId, details.get().getCallsInfo()[0].getCallID());
    }

    @Test
    public void costAndCancel() {
        CostRequest cost = new CostRequest();
        cost.setStartLat(LAT);
        cost.setStartLng(LNG);
        cost.setEndLat(37.9755);
        cost.setEndLng(23.7348);
        cost.setDistance(5);
        Await<CostResult.Cost_Response> price = new Await<>();
        CallsHandler.sharedInstance(context).cost(cost, price);
        assertEquals(5.3, price.get().getCost(), 0.001);

        int callId = register();
        assertEquals(10, info(callId).getCallStatus().getId());
        CancelRequest cancel = new CancelRequest();
        cancel.setCallId(callId);
        Await<CancelResult.Cancel_Response> cancelled = new Await<>();
        CallsHandler.sharedInstance(context).cancel(cancel, cancelled);
        assertEquals(CancelResult.CancelationResult.ok, cancelled.get().getActionResult());
        assertEquals(30, info(callId).getCallStatus().getId());
        assertEquals(30, inCall(11, callId).getCalls()[0].getCallStatus().getId());
    }

    @Test
    public void blockedDriverIsListedAndNotSent() {
        MarkDriverRequest mark = new MarkDriverRequest();
        mark.setMarkType(RestrictType.blocked);
        mark.setDriverId(11);
        mark.setAlias("101_rude");
        Await<UpdateResult.UpdateResponse> marked = new Await<>();
        DriversHandler.sharedInstance(context).markDriver(mark, marked);
        marked.get();
        Await<MarkedDriversResult.MarkedDrivers_Response> list = new Await<>();
        DriversHandler.sharedInstance(context).getMarkedDrivers(list);
        assertEquals(10, list.get().getDrivers()[0].getMarkType().getId());
        assertEquals(101, list.result.getDrivers()[0].getTaxiNo());

        int callId = register();
        assertEquals("102", info(callId).getTaxiNo());
        Await<DriversFromCallResult.DriverFromCall_Response> drivers = new Await<>();
        DriversHandler.sharedInstance(context).getDriversFromCall(callId, drivers);
        assertEquals(12, drivers.get().getDriverInfos()[0].getDriverId());
    }

    @Test
    public void messagesMarkedReadAreNotListedAgain() {
        Await<DriverMessagesResult.DriverMessages_Response> list = new Await<>();
        MessagesHandler.sharedInstance(context).getMsgsList(list);
        DriverMessage[] messages = list.get().getMsgs();
        assertEquals(1, messages.length);
        MarkMessage read = new MarkMessage();
        read.setMessageIDs(new String[]{messages[0].toBundle().getString("messageID")});
        Await<UpdateResult.UpdateResponse> marked = new Await<>();
        MessagesHandler.sharedInstance(context).markUserMsgs(read, marked);
        marked.get();
        Await<DriverMessagesResult.DriverMessages_Response> again = new Await<>();
        MessagesHandler.sharedInstance(context).getMsgsList(again);
        assertEquals(0, again.get().getMsgs().length);
    }

    @Test
    public void favouritePlacesAddedAndChanged() {
        Await<POIResults.POI_Response> list = new Await<>();
        PoisHandler.sharedInstance(context).get(list);
        assertEquals(Favorite.FavoriteType.HOME, list.get().getFav()[0].getType());
        Favorite work = new Favorite(new LatLng(37.99, 23.73), Favorite.FavoriteType.WORK);
        work.setDescription("Office");
        Await<UpdateResult.UpdateResponse> added = new Await<>();
        PoisHandler.sharedInstance(context).set(new POI(work), added);
        added.get();
        Favorite home = list.result.getFav()[0];
        home.setDescription("Old home");
        Await<UpdateResult.UpdateResponse> changed = new Await<>();
        PoisHandler.sharedInstance(context).set(new POI(home, home.getId()), changed);
        changed.get();
        Await<POIResults.POI_Response> again = new Await<>();
        PoisHandler.sharedInstance(context).get(again);
        Favorite[] places = again.get().getFav();
        assertEquals(2, places.length);
        assertEquals("Old home", places[0].getDescription());
        assertEquals("Office", places[1].getDescription());
        assertEquals(37.99, places[1].getLatitude(), 1e-6);
    }

    @Test
    public void centres() {
        Await<CentersJsonResult.CentersJson_Response> answer = new Await<>();
        ServerHandler.sharedInstance(context).centers18300(answer);
        Areas18300[] centres = answer.get().getCenters18300();
        assertEquals(2, centres.length);
        assertEquals("Athens", centres[0].getCity());
        assertEquals("1", centres[0].getSupport_contact_driver());
        assertNotEquals(null, centres[0].getContact_us_url());
    }
}
