/*
 * Byte codes 0 to 4 naming message kinds, such as authentication and quote updates.
 */
package com.ellevel.socket;

public class MessageType {
    public static final byte AUTHENTICATION = 0;
    public static final byte QUOTE_UPDATE = 1;
    public static final byte BID_ASK_UPDATE = 2;
    public static final byte INFO_REQUEST = 3;
    public static final byte INFO_RESPONSE = 4;
}
