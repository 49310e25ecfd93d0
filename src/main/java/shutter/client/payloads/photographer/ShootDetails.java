/*
 * Shoot payload read by Gson: model name, integer photos, preview.
 */
package shutter.client.payloads.photographer;

import lombok.Data;

@Data
public class ShootDetails {
    private String modelName;
    private int photos;
    private ShootPreview preview;
}
