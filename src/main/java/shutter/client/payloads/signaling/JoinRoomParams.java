/*
 * Lombok data holder for join parameters: client id, ICE server, peer-connection config, initiator
 * flag and socket URLs.
 */
package shutter.client.payloads.signaling;

import lombok.Data;

@Data
public class JoinRoomParams {
    private String client_id;
    private String ice_server_url;
    private String pc_config;
    private boolean is_initiator;
    private String wss_post_url;
    private String wss_url;
}
