package platform.auth.session;

import lombok.Data;

/**
 * Holds the photographer's access token.
 */
@Data
public class TokenStore {
    /**
     * Null until set; Lombok adds the getter and setter.
     */
    private String token;
}
