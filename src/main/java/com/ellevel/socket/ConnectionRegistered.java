/*
 * Marker passed to MessageHandler when a connection finishes logging in.
 */
package com.ellevel.socket;

import java.io.Serializable;

public class ConnectionRegistered implements Serializable {
}
