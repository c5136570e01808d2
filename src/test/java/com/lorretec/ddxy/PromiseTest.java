/*
 * Checks Promise: chaining and adoption in Then, rejection by a throw, handlers that pass outcomes
 * through, settling only once, and All and Race. outcome attaches both handlers and runs the main
 * looper, where the settling happens.
 */
package com.lorretec.ddxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PromiseTest extends ShellTestBase {

    @Test
    public void thenChainsValuesAndAdoptsPromises() {
        // 1 becomes 2, then a promise of 20 is adopted, so the outcome is 20 rather than a
        // promise.
        assertEquals(20, outcome(Promise.Resolve(1).Then(r -> (Integer) r + 1).Then(r -> Promise.Resolve((Integer) r * 10))));
        assertEquals("rejected: no", outcome(new Promise((resolve, reject) -> resolve.accept(Promise.Reject("no")))));
    }

    @Test
    public void throwsRejectAndMissingHandlersPassThrough() {
        IllegalStateException boom = new IllegalStateException("boom");
        assertEquals("rejected: " + boom, outcome(new Promise((resolve, reject) -> {
            throw boom;
        })));
        assertEquals("rejected: " + boom, outcome(Promise.Resolve(1).Then(r -> {
            throw boom;
        })));
        // With no reject handler, the rejection passes through Then unchanged; in the same way,
        // Catch lets a value through.
        assertEquals("rejected: r", outcome(Promise.Reject("r").Then(r -> "skipped")));
        assertEquals("v", outcome(Promise.Resolve("v").Catch(e -> "skipped")));
        assertEquals("recovered", outcome(Promise.Reject("r").Catch(e -> "recovered")));
    }

    @Test
    public void executorRunsLaterAndSettlesOnce() {
        boolean[] ran = {false};
        Promise p = new Promise((resolve, reject) -> {
            ran[0] = true;
            resolve.accept(1);
            reject.accept(2);
            resolve.accept(3);
        });
        // The executor has not run yet; it runs when the looper idles, and only its first call,
        // resolve with 1, counts.
        assertFalse(ran[0]);
        assertEquals(1, outcome(p));
    }

    @Test
    public void allCollectsInOrderAndRaceTakesTheFirst() {
        Promise later = new Promise((resolve, reject) -> resolve.accept(2));
        assertArrayEquals(new Object[] {1, 2}, (Object[]) outcome(Promise.All(new Promise[] {Promise.Resolve(1), later})));
        assertEquals("rejected: x", outcome(Promise.All(new Promise[] {Promise.Resolve(1), Promise.Reject("x")})));
        // Terminate gives no outcome here, so Race takes the earlier of the two resolved promises.
        assertEquals("first", outcome(Promise.Race(new Promise[] {Promise.Terminate(), Promise.Resolve("first"), Promise.Resolve("second")})));
    }

    /**
     * What p settles with: its value, or "rejected: " and its reason.
     */
    private static Object outcome(Promise p) {
        // Stays pending if p has not settled by the time the looper is idle.
        Object[] out = {"pending"};
        p.Then(r -> out[0] = r, e -> out[0] = "rejected: " + e);
        idle();
        return out[0];
    }
}
