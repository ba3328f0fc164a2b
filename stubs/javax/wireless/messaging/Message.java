/*
 * Stand-in for the Wireless Messaging API (JSR 120) Message: the phone's messaging device is not
 * on any registry.
 */
package javax.wireless.messaging;

public interface Message {
}
