/*
 * Plain data holder of a full name and an avatar URL.
 */
package shutter.client.payloads;

import lombok.Data;

@Data
public class PhotographerSummary {
    private String fullName;
    private String avatarUrl;
}
