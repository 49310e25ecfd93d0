/*
 * Immutable holder of whether a permission request ended granted.
 */
package platform.common.permissions;

import lombok.Value;

@Value
public class PermissionResult {
    boolean granted;
}
