/*
 * Answer to starting a session, read by Gson; holds sessionId.
 */
package shutter.client.payloads.photographer;

import lombok.Data;

@Data
public class StartSessionResponse {
    private String sessionId;
}
