/*
 * Marker type for credential objects a client sends to authenticate.
 */
package com.ellevel.socket;

import java.io.Serializable;

public interface AuthorizationInfo extends Serializable {
}
