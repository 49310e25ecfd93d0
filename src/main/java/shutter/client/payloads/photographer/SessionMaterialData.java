/*
 * One element of the materials JSON array; holds only an id.
 */
package shutter.client.payloads.photographer;

import lombok.Data;

@Data
public class SessionMaterialData {
    private String id;
}
