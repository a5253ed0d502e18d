/*
 * Holds the server's answer with driver messages: the result wrapper adds a response object whose
 * only content is an array of DriverMessage.
 */
package PelteVex.Models.Msgs;

import PelteVex.Models.BaseResult;

public class DriverMessagesResult extends BaseResult {
    private DriverMessages_Response response;

    public DriverMessages_Response getResponse() {
        return response;
    }

    public class DriverMessages_Response {
        private DriverMessage[] msgs = new DriverMessage[0];

        public DriverMessage[] getMsgs() {
            return msgs;
        }
    }
}
