/*
 * Lombok data holder for a photo list, which starts empty rather than null, and an expectedAt
 * string.
 */
package shutter.client.payloads;

import java.util.ArrayList;

import lombok.Data;

@Data
public class ShootPhotos {
    private ArrayList<PhotoWithPreview> photos = new ArrayList<>();
    private String expectedAt;
}
