/*
 * Name and avatar URL, which AuthManager fills from the device account.
 */
package shutter.ui.auth;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AuthUser {
    private String fullName;
    private String avatarUrl;
}
