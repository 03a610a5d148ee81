/*
 * Checks that each increase doubles the backoff delay up to a cap, and that reset starts the
 * doubling over.
 */
package com.melravo.sdk.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RetryBackoffTest {
    @Test
    public void delaysDoubleUpToTheMaximumAndResetStartsOver() {
        RetryBackoff backoff = new RetryBackoff(15, 600);
        // Delays are in milliseconds: 15000 doubles to 480000, the next doubling (960000) is held
        // at 600000, and later steps stay there.
        long[] expected = {15000, 30000, 60000, 120000, 240000, 480000, 600000, 600000};
        for (long delay : expected) {
            backoff.increase();
            assertEquals(delay, backoff.getDelay());
        }
        backoff.reset();
        backoff.increase();
        assertEquals(15000, backoff.getDelay());
    }
}
