/*
 * Holds a shoot id, a photo id and a format; each Format constant carries a fixed integer id, 0
 * for JPEG and 1 for RAW.
 */
package app.model.photo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

@Data
@AllArgsConstructor
public class PhotoRequest {
    private int shootId;
    private String photoId;
    private Format format;

    @Getter
    @AllArgsConstructor
    public enum Format {
        JPEG(0),
        RAW(1);

        private final int id;
    }
}
