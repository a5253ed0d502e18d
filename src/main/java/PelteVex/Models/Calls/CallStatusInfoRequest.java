/*
 * Body of the Calls/Info request, naming the calls to ask about by server call ids, by app ids, or
 * by both.
 */
package PelteVex.Models.Calls;

public class CallStatusInfoRequest {
    public int[] callIds;
    public int[] appIds;
}
