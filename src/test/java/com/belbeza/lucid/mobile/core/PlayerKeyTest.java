/*
 * Drives PlayerKey on the sample key "trees" the way the app does: selecting and unselecting
 * states and numeric features, then reading the remaining entities, the available features and the
 * findBest order. Each test reopens key 1 beforehand. restart() changes the misint, uncertainty
 * and matching-type settings and then restarts the key. Expected id sets are TreeSets, so failure
 * messages list the ids in sorted order.
 */
package com.belbeza.lucid.mobile.core;

import android.content.Context;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.model.NumericInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/**
 * The matching engine on the sample key "trees", opened and driven as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerKeyTest {

    /**
     * The eight entities of the trees key; every full unselect or restart should return to this
     * set.
     */
    private static final Set<Integer> ALL = ids(1, 2, 3, 4, 5, 6, 7, 8);
    // 4 waits for its positive dependency, 9 is not scoped for entities 3, 6 and 8
    private static final Set<Integer> START_FEATURES = ids(1, 2, 3, 5, 6, 7, 8);

    private LucidPlayer app;
    private Context context;
    private PlayerKey key;

    @Before
    public void openKey() {
        app = LucidPlayer.getInstance();
        context = app;
        // Reopening key 1 before each test drops any selections left on the singleton by an
        // earlier test.
        app.initKey(app.getKeyById(1));
        key = app.getPlayerKey();
    }

    /** Settings are read at each selection: set them, then restart the key as the app does. */
    private void restart(boolean misints, boolean uncerts, int matchingType) {
        key.setAllowMisints(misints);
        key.setRetainUncerts(uncerts);
        // The tests pass 0 for ANY_STATE and 1 for ALL_STATES.
        key.setMatchingType((byte) matchingType);
        app.restartKey();
    }

    /**
     * Selects the states in the order given; the expectations are checked only after the last one.
     */
    private void states(int... stateIds) {
        for (int id : stateIds) {
            key.selectState(context, id);
        }
    }

    @Test
    public void scoresAndMatchingTypes() {
        assertEquals(ALL, key.getEntitiesRemainingIdSet());
        // State 4 matches entities 2 and 3 only through their rare scores.
        states(4);
        assertEquals("rare score matches", ids(2, 3), key.getEntitiesRemainingIdSet());
        key.unselectState(context, 4);
        assertEquals(ALL, key.getEntitiesRemainingIdSet());

        // ANY_STATE: one matching state per feature; 4 is uncertain for 12, 7 misint rare for 10
        states(10, 12);
        assertEquals(ids(1, 2, 3, 4, 5, 6, 7), key.getEntitiesRemainingIdSet());
        states(5);
        assertEquals("misint 5=8 kept", ids(1, 2, 4, 5, 7), key.getEntitiesRemainingIdSet());

        restart(true, true, 1);
        assertEquals(ALL, key.getEntitiesRemainingIdSet());
        states(10, 12);
        // Under ALL_STATES an entity must match both 10 and 12; under ANY_STATE above, seven
        // entities matched.
        assertEquals("ALL_STATES", ids(1, 7), key.getEntitiesRemainingIdSet());
        // With only 10 left selected, entities 2 and 3 come back.
        key.unselectState(context, 12);
        assertEquals(ids(1, 2, 3, 7), key.getEntitiesRemainingIdSet());

        // With misints off, entity 7, which matches 10 only as a misinterpreted rare score, drops
        // out.
        restart(false, true, 1);
        states(10, 12);
        assertEquals("misint rare dropped", ids(1), key.getEntitiesRemainingIdSet());

        restart(false, false, 0);
        states(12);
        assertEquals("uncertain dropped", ids(1, 5, 6, 7), key.getEntitiesRemainingIdSet());
        states(5);
        assertEquals("misint dropped", ids(1, 7), key.getEntitiesRemainingIdSet());
        key.unselectState(context, 5);
        key.unselectState(context, 12);
        assertEquals(ALL, key.getEntitiesRemainingIdSet());
    }

    @Test
    public void numericRanges() {
        // {misints, uncerts, value, scale, entities remaining}
        Object[][] cases = {
                {true, true, 2.0, 0, ids(6, 7, 8)},          // 8 normal, 6 outside, 7 uncertain
                {true, false, 2.0, 0, ids(6, 8)},
                {true, true, 40.0, 0, ids(4, 7)},            // 4 misinterpreted
                {false, true, 40.0, 0, ids(7)},
                {true, false, 100.0, 0, ids()},
                {true, true, 2.5, 0, ids(1, 3, 6, 7, 8)},    // half-up to 3: lower 3 and upper 3 hold
                {true, true, 3.95, 1, ids(1, 2, 3, 6, 7, 8)}, // 4.0: beech from 4, yew up to 4
                {true, true, 3.95, 2, ids(1, 3, 6, 7, 8)},
                {true, true, 0.96, 1, ids(7, 8)},
                {true, true, 0.96, 2, ids(7)},
                {true, true, 8.2, 1, ids(1, 2, 3, 5, 6, 7)},  // Scots pine's upper bound 8.2 holds
        };
        // Each case restarts under ANY_STATE, selects numeric feature 5, checks the remaining set,
        // then checks that unselecting restores all entities. The case text serves as the failure
        // message.
        for (Object[] c : cases) {
            restart((Boolean) c[0], (Boolean) c[1], 0);
            String input = Arrays.toString(c);
            // Scale is the number of decimals kept before matching. For example, 3.95 at scale 1
            // becomes 4.0, which lets beech (from 4) match, while at scale 2 it stays 3.95 and
            // entity 2 drops out.
            key.selectFeature(context, 5, new NumericInput((Double) c[2], (Integer) c[3]));
            assertEquals(input, c[4], key.getEntitiesRemainingIdSet());
            key.unselectFeature(context, 5);
            assertEquals(input, ALL, key.getEntitiesRemainingIdSet());
        }
        // a numeric feature counts as one state under ALL_STATES
        restart(true, true, 1);
        states(2);
        // Entities must match both state 2 and the value 6, which counts as a single state.
        key.selectFeature(context, 5, new NumericInput(6, 0));
        assertEquals(ids(2, 3, 5, 7), key.getEntitiesRemainingIdSet());
    }

    @Test
    public void dependenciesAndScoping() {
        assertEquals(START_FEATURES, key.getFeaturesAvailableIdSet());
        states(1);
        // Selecting state 1 removes feature 3 through a negative dependency; 4 and 9 stay
        // unavailable.
        assertEquals("negative dependency", ids(1, 2, 5, 6, 7, 8), key.getFeaturesAvailableIdSet());
        key.unselectState(context, 1);
        assertEquals(START_FEATURES, key.getFeaturesAvailableIdSet());

        // State 11 leaves none of entities 3, 6 and 8, so feature 9 comes into scope.
        states(11);
        assertEquals("scoped once 3, 6, 8 are gone", ids(1, 2, 3, 5, 6, 7, 8, 9), key.getFeaturesAvailableIdSet());
        key.unselectState(context, 11);
        assertEquals(START_FEATURES, key.getFeaturesAvailableIdSet());

        states(3);
        assertEquals("positive dependency", ids(1, 2, 3, 4, 5, 6, 7, 8, 9), key.getFeaturesAvailableIdSet());
        states(9);
        assertEquals(ids(1), key.getEntitiesRemainingIdSet());
        // State 9 is still selected, so the remaining set stays at entity 1 even though state 3 is
        // dropped.
        key.unselectState(context, 3);
        assertEquals(ids(1), key.getEntitiesRemainingIdSet());
        assertEquals("4 discarded again, 9 stays", ids(1, 2, 3, 5, 6, 7, 8, 9), key.getFeaturesAvailableIdSet());
        key.unselectState(context, 9);
        assertEquals(START_FEATURES, key.getFeaturesAvailableIdSet());

        // Both 15 and 13 affect feature 4, so dropping 15 alone does not bring it back.
        states(3, 15, 13);
        key.unselectState(context, 15);
        assertEquals("4 still held by negative 13", ids(1, 2, 3, 5, 6, 7, 8, 9), key.getFeaturesAvailableIdSet());
    }

    @Test
    public void findBestOrder() {
        // Feature ids in the order findBest ranks them, best first.
        assertEquals(Arrays.asList(8, 2, 5, 3), key.findBest(context));
        states(3);
        // the selected feature 2 comes last; 5, 8 and 9 tie at 1.0
        assertEquals(Arrays.asList(5, 8, 9, 3, 2), key.findBest(context));
        restart(false, true, 0);
        states(5);
        // misints left out of both kinds; 2 and 8 tie at 2.0
        assertEquals(Arrays.asList(2, 8, 9, 5, 3), key.findBest(context));
    }

    /**
     * Builds a TreeSet; Set equality ignores type and order, so it compares equal to the sets
     * returned by PlayerKey.
     */
    private static Set<Integer> ids(int... ids) {
        Set<Integer> set = new TreeSet<Integer>();
        for (int id : ids) {
            set.add(id);
        }
        return set;
    }
}
