/*
 * Request body carrying the ids of the messages to mark, set as one array.
 */
package PelteVex.Models.Msgs;

public class MarkMessage {
    private String[] messageIDs;

    public void setMessageIDs(String[] messageIDs) {
        this.messageIDs = messageIDs;
    }
}
