/*
 * Checks a transform that rewrites the public long fields of zzcl in place, starting from seeded
 * random states. Reflection helpers fill, copy and compare every field. The tests check relations
 * among fields after one call, that each of the 64 bit positions is computed apart from the
 * others, and that later calls, on the same or a new instance, continue from the fields as left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.android.gms.internal.ads.zzcl;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

public class BitsliceTransformTest {

    /**
     * Every public field of zzcl is a long, so setLong and getLong work on all of them, and the
     * helpers cover the whole state whatever order reflection lists them in.
     */
    private static final Field[] FIELDS = zzcl.class.getFields();

    private static zzcl randomState(long seed) throws Exception {
        Random random = new Random(seed);
        zzcl state = new zzcl();
        for (Field field : FIELDS) {
            field.setLong(state, random.nextLong());
        }
        return state;
    }

    private static zzcl copy(zzcl state) throws Exception {
        zzcl copy = new zzcl();
        for (Field field : FIELDS) {
            field.setLong(copy, field.getLong(state));
        }
        return copy;
    }

    private static void assertSameFields(zzcl expected, zzcl actual) throws Exception {
        for (Field field : FIELDS) {
            assertEquals(field.getName(), field.getLong(expected), field.getLong(actual));
        }
    }

    @Test
    public void closingStepsLeaveTheMasksOfTheNewNAndF() throws Exception {
        zzcl state = randomState(1);
        new BitsliceTransform(state, null).transform(null, new byte[0]);
        // bo = N & F and W = N & F as the last scratch steps; with N = 0b1100 and F = 0b1010 that
        // is 0b1000, N & ~F is 0b0100 and F ^ N is 0b0110.
        assertEquals(state.N & state.F, state.bo);
        assertEquals(state.N & state.F, state.W);
        assertEquals(state.N & ~state.F, state.bt);
        assertEquals(state.N & ~state.F, state.bv);
        assertEquals(state.F ^ state.N, state.aN);
        assertEquals(state.aT ^ (state.c | state.bk), state.ap);
    }

    @Test
    public void everyLaneRunsTheSameCircuitIndependently() throws Exception {
        zzcl wide = randomState(2);
        // Snapshot of the inputs, taken before the wide run overwrites wide in place.
        zzcl entry = copy(wide);
        new BitsliceTransform(wide, null).transform(null, null);
        for (int lane : new int[]{0, 1, 17, 63}) {
            zzcl single = new zzcl();
            for (Field field : FIELDS) {
                // Moves bit lane of the entry value into bit 0, so for lane 17 a value of 0x20000
                // gives 1 and 0x10000 gives 0.
                field.setLong(single, (field.getLong(entry) >>> lane) & 1);
            }
            new BitsliceTransform(single, null).transform(null, null);
            for (Field field : FIELDS) {
                // Only bit 0 of the single-lane result is compared, since its upper bits start at
                // zero but need not stay zero.
                assertEquals(field.getName() + " lane " + lane,
                        (field.getLong(wide) >>> lane) & 1, field.getLong(single) & 1);
            }
        }
    }

    @Test
    public void secondCallAndSecondInstanceContinueOnTheSameFields() throws Exception {
        zzcl shared = randomState(3);
        zzcl alone = copy(shared);
        Transform first = new BitsliceTransform(shared, new CreationMarker());
        first.transform(null, null);
        zzcl afterOneCall = copy(shared);
        // A new instance on the state the first call left, expected below to act as a second call
        // on one instance.
        new BitsliceTransform(shared, null).transform(null, null);

        BitsliceTransform only = new BitsliceTransform(alone, null);
        only.transform(null, null);
        assertSameFields(afterOneCall, alone);
        only.transform(null, null);
        // Two calls on one instance match one call on each of two instances, so only the fields
        // carry state between calls.
        assertSameFields(alone, shared);
        // Without this, a transform that left h unchanged would also pass the comparisons above.
        assertNotEquals(afterOneCall.h, shared.h);
    }
}
