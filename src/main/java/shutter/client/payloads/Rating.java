/*
 * Empty data class; Lombok generates its equals, hashCode and toString.
 */
package shutter.client.payloads;

import lombok.Data;

@Data
public class Rating {
}
