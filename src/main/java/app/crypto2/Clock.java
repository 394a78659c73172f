/*
 * Abstracts the current time in milliseconds; SystemClock is the implementation shown.
 */
package app.crypto2;

public interface Clock {
    long currentMillis();
}
