/*
 * Photo payload read by Gson: id, full URL and preview URL.
 */
package shutter.client.payloads;

import lombok.Data;

@Data
public class PhotoWithPreview {
    private String id;
    private String url;
    private String previewUrl;
}
