/*
 * A Lombok data holder answering a login with a single accepted-or-refused flag.
 */
package com.ellevel.socket;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AuthenticationResponse implements IAuthenticationResponse {
    private boolean ok;
}
