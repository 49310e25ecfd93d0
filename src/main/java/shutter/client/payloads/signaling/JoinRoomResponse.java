/*
 * Join-room reply holding its parameters and a result string to compare with SUCCESS.
 */
package shutter.client.payloads.signaling;

import lombok.Data;

@Data
public class JoinRoomResponse {
    private JoinRoomParams params;
    private String result;

    public static final String SUCCESS = "SUCCESS";
}
