/*
 * Lombok-generated accessors make this a plain holder for a photographer summary and a rating.
 */
package shutter.client.payloads;

import lombok.Data;

@Data
public class ShootCover {
    private PhotographerSummary photographer;
    private Rating rating;
}
