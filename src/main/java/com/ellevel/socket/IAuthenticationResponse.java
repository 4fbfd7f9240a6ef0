/*
 * Login result whose isOk decides whether the connection is kept.
 */
package com.ellevel.socket;

import java.io.Serializable;

public interface IAuthenticationResponse extends Serializable {
    boolean isOk();
}
