/*
 * Marker passed to MessageHandler when a channel is unregistered.
 */
package com.ellevel.socket;

import java.io.Serializable;

public class ConnectionUnregistered implements Serializable {
}
