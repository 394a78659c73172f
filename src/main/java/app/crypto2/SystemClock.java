/*
 * Clock backed by System.currentTimeMillis; instance is the shared default that
 * DefaultClientConfig.getClock uses.
 */
package app.crypto2;

public class SystemClock implements Clock {

    public static final SystemClock instance = new SystemClock();

    @Override
    public long currentMillis() {
        return System.currentTimeMillis();
    }
}
