package shutter.client.payloads.photographer;

import lombok.Data;

@Data
public class ShootPreview {
    /**
     * The preview photo's id; type tells which kind of photo it is.
     */
    private String id;
    /**
     * "session" for a photo taken in a session, "retouched" for a retouched one.
     */
    private String type;
}
