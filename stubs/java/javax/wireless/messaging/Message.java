/*
 * Stand-in for the phone's JSR-120 messaging API, which MicroEmulator does not have: only the
 * members the game calls.
 */
package javax.wireless.messaging;

public interface Message
{
}
