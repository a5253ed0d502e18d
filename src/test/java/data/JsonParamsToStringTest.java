package data;

import static org.junit.Assert.assertEquals;

import misc.JsonParamsToString;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParamsToStringTest {
    /** Every legacy request turns this into its query by replacing the first "&" with "?". */
    @Test
    public void keepsOrderAndCallersEncoding() throws Exception {
        JSONObject json = new JSONObject().put("tp", "cc").put("calltype", "call").put("CallID", 12).put("token", "a%2Bb");
        assertEquals("&tp=cc&calltype=call&CallID=12&token=a%2Bb", JsonParamsToString.convertToString(json));
    }
}
