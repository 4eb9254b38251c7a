/*
 * Runs an interactive identification key over features, their states and entities loaded from the
 * database, caching their ids in BitSets and keeping per-entity match counts in Matrix tables.
 * Each selection updates those counts, and reportMatches then decides which entities remain. State
 * selections also drive negative and positive dependency counts that discard or restore features,
 * followed by a scoping pass that hides features not scoped for a remaining entity. initKey has to
 * run before any selection, since restart copies the all-id sets into the working sets. findBest
 * ranks the available unselected features by a sum-of-squares over sum of remaining entities per
 * state, smallest first.
 */
package com.belbeza.lucid.mobile.core;

import android.content.Context;
import android.util.SparseArray;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.lang.Matrix;
import com.belbeza.lucid.mobile.core.model.DependencyScore;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.utils.BitSetUtils;
import com.belbeza.lucid.mobile.core.utils.CollectionUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerKey {

	private static final String LOG_TAG = PlayerKey.class.getSimpleName();

	/**
	 * Columns of the matches matrix, one row per entity: CHARS_COL counts features with at least
	 * one matched selection, STATES_COL counts matched selections.
	 */
	private static final int CHARS_COL = 1;
	private static final int STATES_COL = 2;

	/**
	 * Columns of matchValues, tallying common and rare matched scores per entity; the numbers
	 * overlap with the matches columns but index a different matrix.
	 */
	private static final int COMMON_SCORES_COL = 1;
	private static final int RARE_SCORES_COL = 2;

	/**
	 * Third column of matches, the rare match count per entity, which reportMatches passes to
	 * getRowsSortedByCol.
	 */
	private static final int RARES_COL = 3;

	/**
	 * Columns of the dependencies matrix, one row per feature: active negative exclusions,
	 * selected states the feature positively depends on, and all positive records loaded at init.
	 * A feature is restorable only when NEG_COUNT_COL is 0 and either POS_TOTAL_COL is 0 or
	 * POS_COUNT_COL is above 0.
	 */
	private static final int NEG_COUNT_COL = 1;
	private static final int POS_COUNT_COL = 2;
	private static final int POS_TOTAL_COL = 3;
	
	/**
	 * ANY_STATE needs one matched state per selected feature, while ALL_STATES needs a match for
	 * every selected state, as reportMatches compares with numStatesSelected.
	 */
	private interface MatchingType {
		public static final byte ANY_STATE = 0;
		public static final byte ALL_STATES = 1;
	}

	/**
	 * When true, normal score 8 counts as common and 16 as rare, numeric score 8 as common, and
	 * bits 8 and 16 join the normal score mask.
	 */
	private boolean allowMisints = true;
	/**
	 * When true, score 4 counts as a common match for normal and numeric matching and bit 4 joins
	 * the normal score mask.
	 */
	private boolean retainUncerts = true;
	
	private byte matchingType = MatchingType.ANY_STATE;

	/**
	 * Compared in reportMatches: numFeaturesSelected against CHARS_COL for ANY_STATE,
	 * numStatesSelected against STATES_COL for ALL_STATES. A numeric feature adds one to both.
	 */
	private int numFeaturesSelected = 0;
	private int numStatesSelected = 0;
	
	/**
	 * Set in the finally block of initKey, so it becomes true even when loading failed; closeKey
	 * sets it back to false.
	 */
	private boolean init = false;

	/**
	 * Ids loaded by fillItemIdSets; restart copies the feature and entity sets into the working
	 * sets.
	 */
	private BitSet allFeaturesIdSet = new BitSet();
	private BitSet allStatesIdSet = new BitSet();
	private BitSet allEntitiesIdSet = new BitSet();

	/**
	 * A feature is available unless discarded by a dependency or hidden as unscoped; the other two
	 * sets record which, and checkScoping restores a scoped feature only when it is not in the
	 * discarded set.
	 */
	private BitSet featuresAvailableIdSet = new BitSet();
	private BitSet featuresDiscardedIdSet = new BitSet();
	private BitSet featuresUnscopedIdSet = new BitSet();

	/**
	 * reportMatches moves an entity between these two sets in one step, setting one and clearing
	 * the other.
	 */
	private BitSet entitiesRemainingIdSet = new BitSet();
	private BitSet entitiesDiscardedIdSet = new BitSet();

	/**
	 * Current selections; selectedFeatureInputMap holds the input of each selected numeric
	 * feature, read back whenever numeric scores are translated.
	 */
	private BitSet selectedFeaturesIdSet = new BitSet();
	private BitSet selectedStatesIdSet = new BitSet();
	private SparseArray<NumericInput> selectedFeatureInputMap = new SparseArray<NumericInput>();

	/**
	 * Features and states chosen at any point since the last restart; select calls set them and no
	 * unselect call clears them.
	 */
	private BitSet featuresChosenIdSet = new BitSet();
	private BitSet statesChosenIdSet = new BitSet();

	/**
	 * andOr is keyed by entity, then feature, and counts how many selected states of that feature
	 * the entity matched, so a feature's first match can be told from later ones.
	 */
	private Matrix<Integer, Integer> andOr = new Matrix<Integer, Integer>();
	private Matrix<Integer, Integer> matches = new Matrix<Integer, Integer>();
	private Matrix<Integer, Integer> matchValues = new Matrix<Integer, Integer>();
	private Matrix<Integer, Integer> dependencies = new Matrix<Integer, Integer>();
	
	/**
	 * Keyed by feature, then entity; a cell of 1 marks a pair loaded as not scoped.
	 */
	private Matrix<Integer, Integer> scoping = new Matrix<Integer, Integer>();
	
	private AppEventManager eventManager = new AppEventManager();
	
	public boolean getAllowMisints() {
		return allowMisints;
	}

	public void setAllowMisints(boolean allowMisints) {
		this.allowMisints = allowMisints;
	}

	public boolean getRetainUncerts() {
		return retainUncerts;
	}

	public void setRetainUncerts(boolean retainUncerts) {
		this.retainUncerts = retainUncerts;
	}
	
	public byte getMatchingType() {
		return this.matchingType;
	}

	public void setMatchingType(byte matchingType) {
		this.matchingType = matchingType;
	}

	/**
	 * Emptying the all-id sets first means restart copies nothing back, so the available and
	 * remaining sets end up empty; the dependency and scoping tables are cleared and not reloaded.
	 */
	public void closeKey() {
		try {
			allFeaturesIdSet.clear();
			allStatesIdSet.clear();
			allEntitiesIdSet.clear();

			restart();
		} finally {
			this.init = false;
		}
	}
	
	/**
	 * The order matters: restart copies the freshly filled all-id sets and clears the dependencies
	 * and scoping matrices, so initDependencies and initScoping must run after it or their results
	 * would be wiped.
	 */
	public void initKey(Context context) {
		L.i(LOG_TAG, "initKey, entered.");

		try {
			L.d(LOG_TAG, "allowMisints: " + allowMisints);
			L.d(LOG_TAG, "retainUncerts: " + retainUncerts);
			L.d(LOG_TAG, "matchingType: " + matchingType);

			fillItemIdSets(context);

			restart();

			initDependencies(context);
			initScoping(context);

			Runtime runtime = Runtime.getRuntime();
			L.d(LOG_TAG, "initKey, memory: " + runtime.freeMemory() + "/" + runtime.totalMemory());

		} finally {
			this.init = true;
		}
	}
	
	public boolean isInit() {
		return this.init;
	}

	/**
	 * Keeps the all-id sets and only rebuilds working state; the dependency and scoping tables are
	 * reloaded because restart clears them, and listeners then get a RESTART event.
	 */
	public void restartKey(Context context) {
		L.d(LOG_TAG, "restartKey(): entered");
		
		restart();

		initDependencies(context);
		initScoping(context);

		fireEvent(new AppEvent(AppEvent.RESTART));
	}

	/**
	 * Any exception is logged and swallowed, leaving the ids set before the failure; the helper is
	 * released in finally.
	 */
	private void fillItemIdSets(Context context) {
		L.d(LOG_TAG, "fillItemIdSets, entered");
		
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		// set up data structure items
		try {
			// put all feature ids into a BitSet
			List<Integer> featureIds = helper.getFeatureDao().getFeatureIds();
			for (Integer featureId : featureIds) {
				allFeaturesIdSet.set(featureId);
			}

			// put all state ids into a BitSet
			List<Integer> stateIds = helper.getStateDao().getStateIds();
			for (Integer stateId : stateIds) {
				allStatesIdSet.set(stateId);
			}

			List<Integer> entityIds = helper.getEntityDao().getEntityIds();
			for (Integer entityId : entityIds) {
				allEntitiesIdSet.set(entityId);
			}

			L.d(LOG_TAG, "fillItemIdSets(): allFeaturesIdSet: " + allFeaturesIdSet);
			L.d(LOG_TAG, "fillItemIdSets(): allStatesIdSet: " + allStatesIdSet);
			L.d(LOG_TAG, "fillItemIdSets(): allEntitiesIdSet: " + allEntitiesIdSet);

		} catch (Exception e) {
			L.e(LOG_TAG, "error during initKey: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}

	/**
	 * Returns every selection, counter and matrix to the no-choice state, with all loaded features
	 * available and all loaded entities remaining.
	 */
	private void restart() {
		L.d(LOG_TAG, "restart, entered");

		// indicate that there are no longer any selections
		featuresAvailableIdSet.clear();
		featuresAvailableIdSet.or(allFeaturesIdSet);
		
		featuresDiscardedIdSet.clear();
		featuresUnscopedIdSet.clear();
		
		// set all 'excluded' entities to included
		entitiesRemainingIdSet.clear();
		entitiesRemainingIdSet.or(allEntitiesIdSet);
		entitiesDiscardedIdSet.clear();

		// matrices contain combinations of features and matching entities
		andOr.clear();
		matches.clear();
		matchValues.clear();
		dependencies.clear();
		scoping.clear();

		// Seeding each entity with zero counts gives every entity a row in matches from the start,
		// including entities no selection ever scores, so reportMatches can visit and discard
		// them.
		for (int i = allEntitiesIdSet.nextSetBit(0); i >= 0; i = allEntitiesIdSet.nextSetBit(i+1)) {
			matches.put(i, CHARS_COL, 0);
			matches.put(i, STATES_COL, 0);
			matches.put(i, RARES_COL, 0);
		}

		// set selection objects
		selectedFeaturesIdSet.clear();
		selectedStatesIdSet.clear();
		selectedFeatureInputMap.clear();

		numStatesSelected = 0;
		numFeaturesSelected = 0;
		
		// set individual choice objects
		featuresChosenIdSet.clear();
		statesChosenIdSet.clear();
	}

	/**
	 * Each positive dependency record raises POS_TOTAL_COL for its feature, and such features
	 * start out discarded. For example, a feature with positive records for states 3 and 4 gets
	 * POS_TOTAL 2; selecting state 3 raises POS_COUNT to 1 and, with NEG_COUNT at 0, restores it.
	 */
	private void initDependencies(Context context) {
		L.d(LOG_TAG, "initDependencies, entered");
		
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);

		try {
			// features with positive dependencies are counted and start out discarded
			List<DependencyScore> scores = helper.getDependencyScoreDao().getByStateIds(BitSetUtils.set(allStatesIdSet), (byte) 2);
			for (DependencyScore score : scores) {
				
				int featureId = score.getFeatureId();
				dependencies.increment(featureId, POS_TOTAL_COL);
				
				// The check stops a feature with several positive records from being discarded and
				// logged again, while POS_TOTAL_COL still counts each record.
				if (!featuresDiscardedIdSet.get(featureId)) {
					L.d(LOG_TAG, "initDependencies(): discarding: " + featureId);
					featuresDiscardedIdSet.set(featureId);
					featuresAvailableIdSet.clear(featureId);
				}
			}

		} catch (SQLException e) {
			L.e(LOG_TAG, "error during initDependencies: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}
	
	/**
	 * Hides a feature at start if any single entity has it not scoped; checkScoping later narrows
	 * this to the entities still remaining. A null map from either DAO skips that pass.
	 */
	private void initScoping(Context context) {
		L.d(LOG_TAG, "initScoping, entered");
		
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);

		try {
			// iterate through all 'unscoped' numeric scores and mark features as unscoped
			
			SparseArray<Set<Integer>> numScopeMap = helper.getNumericScoreDao().getNotScopedFeatures();
			if (numScopeMap != null) {
				for (int i=0; i<numScopeMap.size(); i++) {
					int entityId = numScopeMap.keyAt(i);
					
					Set<Integer> featureIds = numScopeMap.get(entityId);
					for (int featureId : featureIds) {
						L.d(LOG_TAG, "nf not scoped: " + featureId + " for entityId: " + entityId);

						// Stored feature first, entity second, matching the scoping.get(i, j)
						// lookup in checkScoping.
						scoping.put(featureId, entityId, 1);
						if (!featuresUnscopedIdSet.get(featureId)) {
							featuresUnscopedIdSet.set(featureId);
							if (featuresAvailableIdSet.get(featureId)) {
								L.d(LOG_TAG, "initScoping(): unscoping: " + featureId);
								featuresAvailableIdSet.clear(featureId);
							}
						}
					}
				}
			}

			// iterate through all 'unscoped' normal scores and mark features as unscoped
			
			SparseArray<Set<Integer>> msScopeMap = helper.getNormalScoreDao().getNotScopedFeatures();
			// The normal score pass writes into the same matrix and sets, so a pair marked by
			// either source counts as not scoped.
			if (msScopeMap != null) {
				for (int i=0; i<msScopeMap.size(); i++) {
					int entityId = msScopeMap.keyAt(i);
					
					Set<Integer> featureIds = msScopeMap.get(entityId);
					for (int featureId : featureIds) {
						L.d(LOG_TAG, "msf not scoped: " + featureId + " for entityId: " + entityId);

						scoping.put(featureId, entityId, 1);
						if (!featuresUnscopedIdSet.get(featureId)) {
							featuresUnscopedIdSet.set(featureId);
							if (featuresAvailableIdSet.get(featureId)) {
								L.d(LOG_TAG, "initScoping(): unscoping: " + featureId);
								featuresAvailableIdSet.clear(featureId);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			L.e(LOG_TAG, "error during initScoping: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}

	/**
	 * Re-selecting first undoes the old input's matches; this must happen before the new input is
	 * stored, since the backward match re-derives scores from the input held in
	 * selectedFeatureInputMap. Only the entity report follows, with no dependency or scoping pass.
	 */
	public void selectFeature(Context context, int featureId, NumericInput input) {
		L.d(LOG_TAG, "selectFeature, featureId: " + featureId + ", input: " + input);

		// A new value replaces the matches of the value entered before.
		if (selectedFeaturesIdSet.get(featureId)) {
			unselectFeatureAndDoBackwardMatch(context, featureId);
		}
		selectFeatureAndDoForwardsMatch(context, featureId, input);
		reportMatches(context);
	}

	/**
	 * checkScoping reads entitiesRemainingIdSet, which reportMatches updates from the new counts,
	 * hence this order; the scoping pass is skipped when no not-scoped pairs were loaded.
	 */
	public void selectState(Context context, int stateId) {
		L.d(LOG_TAG, "selectState, stateId: " + stateId);

		selectStateAndDoForwardsMatch(context, stateId);

		reportMatches(context);
		selectDependantState(context, stateId);
		if (scoping.size() > 0) {
			checkScoping(context);
		}
	}

	public void unselectFeature(Context context, int featureId) {
		L.d(LOG_TAG, "unselectFeature, featureId: " + featureId);

		// The guard stops counters from being decremented for a feature that was never selected.
		if (selectedFeaturesIdSet.get(featureId)) {
			unselectFeatureAndDoBackwardMatch(context, featureId);
		}

		reportMatches(context);
	}

	/**
	 * Unselecting a state that is not selected only logs a warning and changes nothing.
	 */
	public void unselectState(Context context, int stateId) {
		L.d(LOG_TAG, "unselectState, stateId: " + stateId);

		if (!selectedStatesIdSet.get(stateId)) {
			L.w(LOG_TAG, "unselectState(): state not in selection set!");
		} else {
			// The backward match removes the state from selectedStatesIdSet before
			// unselectDependantState runs, so the negative pass sees only the siblings still
			// selected.
			unselectStateAndDoBackwardMatch(context, stateId);

			reportMatches(context);
			unselectDependantState(context, stateId);
			if (scoping.size() > 0) {
				checkScoping(context);
			}
		}
	}

	private void selectFeatureAndDoForwardsMatch(Context context, int featureId, NumericInput input) {
		L.d(LOG_TAG, "selectFeatureAndDoForwardsMatch, featureId: " + featureId + ", input: " + input);

		// Each method obtains its own helper and releases it in finally;
		// getTranslatedNumericScoreValue, called inside the loop, holds a second one meanwhile.
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			// if feature was not already set in chosen set add it
			if (!selectedFeaturesIdSet.get(featureId)) {
				// Counters rise only on the first selection, which pairs with the single decrement
				// on unselect.
				selectedFeaturesIdSet.set(featureId);
				numFeaturesSelected++;
				numStatesSelected++;
			}
			
			// store value for this input
			selectedFeatureInputMap.put(featureId, input);

			// set items in feature chosen set
			featuresChosenIdSet.set(featureId);

			// iterate through matching features... find match and adjust counts accordingly
			List<Integer> entityIds = helper.getNumericScoreDao().getEntityIdsByFeatureId(featureId);
			for (Integer entityId : entityIds) {

				// 1 = common, 2 = rare
				byte score = getTranslatedNumericScoreValue(context, featureId, entityId);
				if (score == 1 || score == 2) {
					// CHARS_COL rises only when the andOr cell returns 1, so several matches on
					// one feature count once as a feature but each as a state.
					int matchedStates = andOr.increment(entityId, featureId);
					if (matchedStates == 1) {
						matches.increment(entityId, CHARS_COL);
					}
					matches.increment(entityId, STATES_COL);

					if (score == 1) {
						// maintain tally of common matches
						matchValues.increment(entityId, COMMON_SCORES_COL);

					} else if (score == 2) {
						matches.increment(entityId, RARES_COL);
						// maintain tally of rare matches
						matchValues.increment(entityId, RARE_SCORES_COL);
					}
				}
			}

			fireEvent(new AppEvent(AppEvent.FEATURE_SELECTED, featureId));

		} catch (Exception e) {
			L.e(LOG_TAG, "exception during selectFeature: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}
	
	/**
	 * Returns 1 for common, 2 for rare or 0 for how the stored input fits the score records of one
	 * feature and entity. A 1 stops the scan, while a 2 can still become 1 later. For example,
	 * with input 25, a record with normal range 10 to 20 and outside range 5 to 30 gives 2, and a
	 * following record with normal range 20 to 30 gives 1.
	 */
	private byte getTranslatedNumericScoreValue(Context context, int featureId, int entityId) {
		byte selection = 0;
		
		// retrieve user input values
		NumericInput input = selectedFeatureInputMap.get(featureId);
		
		// a missing or NaN input bypasses value comparison and is treated as absent
		if (input == null || Double.isNaN(input.getValue())) {
			return selection;
		}
		
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);

		try {
			// retrieve the full set of scores for this feature/entity match
			List<NumericScore> scores = helper.getNumericScoreDao().getScores(featureId, entityId);
			
			// as soon as a single NumericScore record evaluates as common (1), the match is deemed common
			for (NumericScore score : scores) {
				if (score.getValue() == 1) {
					boolean inRange = compareRange(score.getNormalMin(), score.getNormalMax(), input);
					if (inRange) {
						selection = 1;
						
					} else {
						inRange = compareRange(score.getOutsideMin(), score.getOutsideMax(), input);
						if (inRange) {
							selection = 2;
						}
					}
					
				} else if (allowMisints && score.getValue() == 8) {
					boolean inRange = compareRange(score.getNormalMin(), score.getNormalMax(), input);
					if (inRange) {
						selection = 1;
						
					} else {
						inRange = compareRange(score.getOutsideMin(), score.getOutsideMax(), input);
						if (inRange) {
							selection = 2;
						}
					}
									
				} else if (retainUncerts && score.getValue() == 4) {
					selection = 1;
				}
				
				if (selection == 1) {
					break;
				}
			}
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception during selectFeature: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
		
		return selection;
	}

	/**
	 * Both bounds are inclusive: with bounds 2.3 and 4.0, inputs rounding to exactly 2.3 or 4.0
	 * match, while 4.05 at scale 2 does not.
	 */
	private boolean compareRange(double lower, double upper, NumericInput input) {
		// The input is rounded half-up to its own scale before comparing, so 2.25 at scale 1
		// becomes 2.3. The bounds take their shortest decimal form, so a stored 2.3 is 2.3.
		BigDecimal inputValue = new BigDecimal(input.getValue()).setScale(input.getScale(), RoundingMode.HALF_UP);

		L.d(LOG_TAG, "compareRange, function: NONE lower:" + lower + " upper:" + upper + " input:" + inputValue);
		
		// compare the input with the score range
		BigDecimal lowerBD = BigDecimal.valueOf(lower);		
		
		if (lowerBD.compareTo(inputValue) <= 0) {
			BigDecimal upperBD = BigDecimal.valueOf(upper);
			
			if (upperBD.compareTo(inputValue) >= 0) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * The state and its owning feature join the selections and chosen sets, then each entity whose
	 * translated normal score is 1 or 2 gets its andOr cell for the feature raised. An entity
	 * matching two selected states of one feature thus has CHARS 1 and STATES 2.
	 */
	private void selectStateAndDoForwardsMatch(Context context, int stateId) {
		L.d(LOG_TAG, "selectStateAndDoForwardsMatch(): stateId: " + stateId);

		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			// if state was not already set in chosen set add it
			if (!selectedStatesIdSet.get(stateId)) {
				selectedStatesIdSet.set(stateId);
				numStatesSelected++;
			}

			// get the associated feature
			int featureId = helper.getStateDao().getFeatureId(stateId);

			// if feature was not already set in chosen set add it
			if (!selectedFeaturesIdSet.get(featureId)) {
				selectedFeaturesIdSet.set(featureId);

				numFeaturesSelected++;
			}

			// set items in associated feature and chosen sets
			featuresChosenIdSet.set(featureId);
			statesChosenIdSet.set(stateId);

			// iterate through matching features...			
			List<NormalScore> scores = helper.getNormalScoreDao().getByStateId(stateId);
			for (NormalScore score : scores) {

				// Values 4, 8 or 16 left untranslated because their flag is off are neither 1 nor
				// 2, so they do not count as matches.
				byte value = getTranslatedNormalScoreValue(score.getValue());
				if (value == 1 || value == 2) {

					int entityId = score.getEntityId();
					L.d(LOG_TAG, "entity: " + entityId + " scored for state: " + stateId);

					int matchedStates = andOr.increment(entityId, featureId);

					if (matchedStates == 1) {
						matches.increment(entityId, CHARS_COL);
					}
					matches.increment(entityId, STATES_COL);

					if (value == 1) {
						// maintain tally of common matches
						matchValues.increment(entityId, COMMON_SCORES_COL);

					} else if (value == 2) {
						matches.increment(entityId, RARES_COL);
						// maintain tally of rare matches
						matchValues.increment(entityId, RARE_SCORES_COL);
					}
				}
			}

			fireEvent(new AppEvent(AppEvent.STATE_SELECTED, stateId));

		} catch (Exception e) {
			L.e(LOG_TAG, "exception during selectState: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}

	/**
	 * Re-derives each score from the input still stored, which is removed only after the loop, so
	 * the decrements stay in step with the increments that input produced. The andOr guard keeps
	 * counters from dropping below zero for cells that never rose.
	 */
	private void unselectFeatureAndDoBackwardMatch(Context context, int featureId) {
		L.d(LOG_TAG, "unselectFeatureAndDoBackwardMatch, featureId: " + featureId);

		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);

		try {
			List<Integer> entityIds = helper.getNumericScoreDao().getEntityIdsByFeatureId(featureId);			
			for (Integer entityId : entityIds) {

				byte score = getTranslatedNumericScoreValue(context, featureId, entityId);
				if (score == 1 || score == 2) {
					int matchedStates = andOr.get(entityId, featureId);
					if (matchedStates > 0) {
						// adjust char count
						if (andOr.decrement(entityId, featureId) == 0) {
							matches.decrement(entityId, CHARS_COL);
						}
						matches.decrement(entityId, STATES_COL);

						if (score == 1) {
							// adjust common char match count
							matchValues.decrement(entityId, COMMON_SCORES_COL);

						} else if (score == 2) {
							// adjust rare char count
							matches.decrement(entityId, RARES_COL);
							matchValues.decrement(entityId, RARE_SCORES_COL);
						}
					}
				}
			}

			// remove feature
			selectedFeaturesIdSet.clear(featureId);
			
			// Both counters drop together, mirroring the paired increment on first selection;
			// callers reach here only when the feature is selected.
			numFeaturesSelected--;
			numStatesSelected--;

			// remove input value
			selectedFeatureInputMap.remove(featureId);
			
			fireEvent(new AppEvent(AppEvent.FEATURE_SELECTED, featureId));

		} catch (Exception e) {
			L.e(LOG_TAG, "exception during unselectFeature: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}

	}

	/**
	 * The state is cleared before its feature's states are counted, so the feature leaves the
	 * selection, and numFeaturesSelected, only when no other state of it remains selected.
	 */
	private void unselectStateAndDoBackwardMatch(Context context, int stateId) {
		L.d(LOG_TAG, "unselectStateAndDoBackwardMatch, stateId: " + stateId);

		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);		
		
		try {
			selectedStatesIdSet.clear(stateId);
			numStatesSelected--;
			
			// get the associated feature
			int featureId = helper.getStateDao().getFeatureId(stateId);
			
			// if no other states for this feature are selected, then remove the feature from the choose set
			if (selectedFeaturesIdSet.get(featureId)) {
				
				int stateCount = 0;
				
				List<Integer> stateIds = helper.getStateDao().getStateIdsForFeature(featureId);
				for (int id : stateIds) {
					if (selectedStatesIdSet.get(id)) {
						stateCount += 1;
					}
				}
				// none of the states for this feature are selected, therefore remove feature from chosen set
				if (stateCount == 0) {
					selectedFeaturesIdSet.clear(featureId);
					numFeaturesSelected--;
				}
			}
			
			// iterate through matching features...evaluate score
			List<NormalScore> scores = helper.getNormalScoreDao().getByStateId(stateId);			
			for (NormalScore score : scores) {
				
				byte value = getTranslatedNormalScoreValue(score.getValue());
				if (value == 1 || value == 2) {
					
					int entityId = score.getEntityId();
					L.d(LOG_TAG, "entity: " + entityId + " scored for state: " + stateId);
	
					// A count above zero shows the forward match counted this entity for the
					// feature; CHARS_COL drops only when the cell falls back to zero.
					int matchedStates = andOr.get(entityId, featureId);
					if (matchedStates > 0) {
						// adjust char count
						if (andOr.decrement(entityId, featureId) == 0) {
							matches.decrement(entityId, CHARS_COL);
						}
						matches.decrement(entityId, STATES_COL);
	
						if (value == 1) {
							// adjust common char match count
							matchValues.decrement(entityId, COMMON_SCORES_COL);
	
						} else if (value == 2) {
							// adjust rare char count
							matches.decrement(entityId, RARES_COL);
							matchValues.decrement(entityId, RARE_SCORES_COL);
						}
					}
				}
			}
			
			fireEvent(new AppEvent(AppEvent.STATE_SELECTED, stateId));
			
		} catch (Exception e) {
			L.e(LOG_TAG, "exception during unselectState: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}
	
	/**
	 * With no selections every entity counts as matched, so unselecting everything restores all.
	 * For example, with three states picked across two features, an entity matching one state of
	 * each has CHARS 2 and STATES 2: it remains under ANY_STATE and is discarded under ALL_STATES.
	 */
	private void reportMatches(Context context) {
		L.d(LOG_TAG, "reportMatches, entered");

		try {
			boolean hasSelections = (BitSetUtils.count(selectedFeaturesIdSet) != 0 || BitSetUtils.count(selectedStatesIdSet) != 0);
			
			Set<Integer> discardedIds = CollectionUtils.newHashSet();
			Set<Integer> restoredIds = CollectionUtils.newHashSet();

			List<Integer> entityIds = matches.getRowsSortedByCol(RARES_COL);
			for (int entityId : entityIds) {
				boolean matched = true;
								
				// only do matching if selections have been made
				if (hasSelections) {
					if (matchingType == MatchingType.ANY_STATE) {
						matched = (matches.get(entityId, CHARS_COL) == numFeaturesSelected);
						
					} else if (matchingType == MatchingType.ALL_STATES) {
						matched = (matches.get(entityId, STATES_COL) == numStatesSelected);
					}
				}
				
				L.d(LOG_TAG, "reportMatches(): entity: " + entityId + ", remaining: " + matched);

				// Only entities whose status changes are moved and counted, so unchanged entities
				// add nothing to the event counts.
				if (matched && !entitiesRemainingIdSet.get(entityId)) {
					L.d(LOG_TAG, "reportMatches(): restoring: " + entityId);
					entitiesRemainingIdSet.set(entityId);
					entitiesDiscardedIdSet.clear(entityId);
					restoredIds.add(entityId);

				} else if (!matched && !entitiesDiscardedIdSet.get(entityId)) {
					L.d(LOG_TAG, "reportMatches(): discarding: " + entityId);					
					entitiesDiscardedIdSet.set(entityId);
					entitiesRemainingIdSet.clear(entityId);
					discardedIds.add(entityId);
				}
			}
			
			// One entity event goes out per completed pass: the restored count when any entity
			// came back, otherwise the discarded count, which may be zero.
			if (restoredIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.ENTITIES_RESTORED, restoredIds.size()));
			
			} else {
				fireEvent(new AppEvent(AppEvent.ENTITIES_DISCARDED, discardedIds.size()));
			}
			
		} finally {
			L.d(LOG_TAG, "matches, t/r/d: " + BitSetUtils.count(allEntitiesIdSet) + "/" + BitSetUtils.count(entitiesRemainingIdSet) + "/" + BitSetUtils.count(entitiesDiscardedIdSet));
		}
	}
	
	/**
	 * The negative pass runs before the positive one, whose restore check reads NEG_COUNT_COL as
	 * the negative pass left it.
	 */
	private void selectDependantState(Context context, int stateId) {
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			// 1 = negative dependency, 2 = positive dependency
			if (helper.getDependencyScoreDao().countByStateId(stateId, (byte) 1) > 0) {
				selectNegativeDependentState(context, stateId);
			}
			if (helper.getDependencyScoreDao().countByStateId(stateId, (byte) 2) > 0) {
				selectPositiveDependentState(context, stateId);
			}
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);

		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}
	
	/**
	 * Marks features as discarded when they are negatively dependent on every selected sibling of the given state,
	 * and restores those dependent on only some of them.
	 *
	 * @param stateId
	 *            the selected state
	 */
	private void selectNegativeDependentState(Context context, int stateId) {

		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			// allStateIdSet gathers the union and everyStateIdSet the intersection of the features
			// negatively dependent on the selected siblings.
			BitSet allStateIdSet = new BitSet();
			BitSet everyStateIdSet = new BitSet();

			int countExclusive = 0;
			List<Integer> stateIds = helper.getStateDao().getSiblingStateIds(stateId);
			
			for (int id : stateIds) {
				if (selectedStatesIdSet.get(id)) {
					countExclusive++;

					List<DependencyScore> scores = helper.getDependencyScoreDao().getByStateId(id, (byte) 1);
					
					BitSet featureIdSet = new BitSet();
					for (DependencyScore score : scores) {
						featureIdSet.set(score.getFeatureId());
					}

					// The first selected sibling seeds the intersection with an or, since an and
					// on the still empty set would keep it empty.
					if (countExclusive == 1) {
						allStateIdSet.or(featureIdSet);
						everyStateIdSet.or(featureIdSet);
					} else {
						allStateIdSet.or(featureIdSet);
						everyStateIdSet.and(featureIdSet);
					}
				}
			}

			Set<Integer> discardedIds = CollectionUtils.newHashSet();
			Set<Integer> restoredIds = CollectionUtils.newHashSet();

			// first iteration (set discarded where all states have been selected)
			for (int i = everyStateIdSet.nextSetBit(0); i != -1; i = everyStateIdSet.nextSetBit(i+1)) {
				dependencies.increment(i, NEG_COUNT_COL);
				if (!featuresDiscardedIdSet.get(i)) {
					L.d(LOG_TAG, "discarded: " + i);
					featuresDiscardedIdSet.set(i);
					featuresAvailableIdSet.clear(i);
					
					discardedIds.add(i);
				}
			}

			// The xor leaves the union minus the intersection, the features excluded by some but
			// not all selected siblings; in the example above, 5 and 7.
			allStateIdSet.xor(everyStateIdSet);

			// second iteration (unset discarded where some states have been selected)
			if (countExclusive > 1) {
				for (int i = allStateIdSet.nextSetBit(0); i != -1; i = allStateIdSet.nextSetBit(i+1)) {
					dependencies.decrement(i, NEG_COUNT_COL);
					if (dependencies.get(i, NEG_COUNT_COL) == 0 && (dependencies.get(i, POS_TOTAL_COL) == 0 || dependencies.get(i, POS_COUNT_COL) > 0)) {
						if (!featuresAvailableIdSet.get(i)) {
							L.d(LOG_TAG, "restored: " + i);
							featuresAvailableIdSet.set(i);
							featuresDiscardedIdSet.clear(i);
							
							restoredIds.add(i);
						}
					}
				}
			}
			
			if (discardedIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_DISCARDED, discardedIds.size()));
			}
			if (restoredIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_RESTORED, restoredIds.size()));
			}
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}

	/**
	 * Restores or discards features positively dependent on the selected state. POS_COUNT_COL of the
	 * dependency matrix is incremented for each such feature and checked together with NEG_COUNT_COL
	 * and POS_TOTAL_COL.
	 *
	 * @param stateId
	 *            the selected state
	 */
	private void selectPositiveDependentState(Context context, int stateId) {
		
		L.d(LOG_TAG, "selectPositiveDependentState, entered: " + stateId);
		
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			List<DependencyScore> scores = helper.getDependencyScoreDao().getByStateId(stateId, (byte) 2);
			
			Set<Integer> discardedIds = CollectionUtils.newHashSet();
			Set<Integer> restoredIds = CollectionUtils.newHashSet();

			// With POS_COUNT_COL just raised, the positive clause of the restore rule holds, so
			// the outcome turns on NEG_COUNT_COL: restore at zero, otherwise discard.
			for (DependencyScore score : scores) {
				int featureId = score.getFeatureId();
				dependencies.increment(featureId, POS_COUNT_COL);
				L.d(LOG_TAG, "feature: " + featureId + ", positives: " + dependencies.get(featureId, POS_COUNT_COL));
				L.d(LOG_TAG, "feature: " + featureId + ", negatives: " + dependencies.get(featureId, NEG_COUNT_COL));

				boolean doRestore = (dependencies.get(featureId, NEG_COUNT_COL) == 0 && (dependencies.get(featureId, POS_TOTAL_COL) == 0 || dependencies.get(featureId, POS_COUNT_COL) > 0));
				if (doRestore) {
					if (!featuresAvailableIdSet.get(featureId)) {
						L.d(LOG_TAG, "restored: " + featureId);
						featuresAvailableIdSet.set(featureId);
						featuresDiscardedIdSet.clear(featureId);
						
						restoredIds.add(featureId);
					}

				} else {
					if (!featuresDiscardedIdSet.get(featureId)) {
						L.d(LOG_TAG, "discarded: " + featureId);
						featuresDiscardedIdSet.set(featureId);
						featuresAvailableIdSet.clear(featureId);
						
						discardedIds.add(featureId);
					}
				}
			}			
			if (discardedIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_DISCARDED, discardedIds.size()));
			}
			if (restoredIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_RESTORED, restoredIds.size()));
			}
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}

	/**
	 * Runs the negative and positive passes in the same order as selectDependantState, after the
	 * state has already left selectedStatesIdSet.
	 */
	private void unselectDependantState(Context context, int stateId) {
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
			
		try {			
			if (helper.getDependencyScoreDao().countByStateId(stateId, (byte) 1) > 0) {
				unselectNegativeDependentState(context, stateId);
			}			
			if (helper.getDependencyScoreDao().countByStateId(stateId, (byte) 2) > 0) {
				unselectPositiveDependentState(context, stateId);
			}
			
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}

	/**
	 * Updates features negatively dependent on the unselected state against those of its still selected
	 * siblings. NEG_COUNT_COL of the dependency matrix is incremented for features to discard and
	 * decremented for features to restore.
	 *
	 * @param stateId
	 *            the unselected state
	 */
	private void unselectNegativeDependentState(Context context, int stateId) {

		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
				
		try {
			// Here everyStateIdSet is the union, not the intersection, of the features excluded by
			// the siblings still selected.
			BitSet everyStateIdSet = new BitSet();

			List<Integer> stateIds = helper.getStateDao().getSiblingStateIds(stateId);			
			for (int id : stateIds) {
				if (selectedStatesIdSet.get(id)) {
					List<DependencyScore> scores = helper.getDependencyScoreDao().getByStateId(id, (byte) 1);

					BitSet featureIdSet = new BitSet();
					for (DependencyScore score : scores) {
						featureIdSet.set(score.getFeatureId());
					}

					everyStateIdSet.or(featureIdSet);
				}
			}
			
			BitSet negIdSet = new BitSet();
			
			List<DependencyScore> scores = helper.getDependencyScoreDao().getByStateId(stateId, (byte) 1);			
			for (DependencyScore score : scores) {
				negIdSet.set(score.getFeatureId());
			}
			
			// removeSet becomes the union minus this state's exclusions, restoreSet this state's
			// exclusions minus the union. If this state excluded 5 and 6 and the remaining
			// siblings exclude 6 and 7, then 7 is discarded, 5 is eased and 6 is untouched.
			BitSet removeSet = (BitSet) negIdSet.clone();
			removeSet.xor(everyStateIdSet);
			removeSet.and(everyStateIdSet);

			BitSet restoreSet = (BitSet) negIdSet.clone();
			// negIdSet is narrowed in place only after being cloned, so restoreSet starts from the
			// full exclusions before the xor.
			negIdSet.and(everyStateIdSet);
			restoreSet.xor(negIdSet);

			Set<Integer> discardedIds = CollectionUtils.newHashSet();
			Set<Integer> restoredIds = CollectionUtils.newHashSet();

			for (int i = removeSet.nextSetBit(0); i != -1; i = removeSet.nextSetBit(i+1)) {
				dependencies.increment(i, NEG_COUNT_COL);
				if (!featuresDiscardedIdSet.get(i)) {
					L.d(LOG_TAG, "discarded: " + i);
					featuresDiscardedIdSet.set(i);
					featuresAvailableIdSet.clear(i);
					
					discardedIds.add(i);
				}
			}

			for (int i = restoreSet.nextSetBit(0); i != -1; i = restoreSet.nextSetBit(i+1)) {
				dependencies.decrement(i, NEG_COUNT_COL);
				if (dependencies.get(i, NEG_COUNT_COL) == 0 && (dependencies.get(i, POS_TOTAL_COL) == 0 || dependencies.get(i, POS_COUNT_COL) > 0)) {
					if (!featuresAvailableIdSet.get(i)) {
						L.d(LOG_TAG, "restored: " + i);
						featuresAvailableIdSet.set(i);
						featuresDiscardedIdSet.clear(i);
						
						restoredIds.add(i);
					}
				}
			}
			
			if (discardedIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_DISCARDED, discardedIds.size()));
			}
			if (restoredIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_RESTORED, restoredIds.size()));
			}
			
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}

	}

	/**
	 * Discards or restores features positively dependent on the unselected state.
	 * POS_COUNT_COL of the dependency matrix is decreased for each such feature;
	 * features whose count reaches zero are discarded.
	 *
	 * @param stateId
	 *            the unselected state
	 */
	private void unselectPositiveDependentState(Context context, int stateId) {
		L.d(LOG_TAG, "unselectPositiveDependentState, stateId: " + stateId);

		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			
			List<DependencyScore> scores = helper.getDependencyScoreDao().getByStateId(stateId, (byte) 2);

			Set<Integer> discardedIds = CollectionUtils.newHashSet();
			Set<Integer> restoredIds = CollectionUtils.newHashSet();

			// With a feature positively dependent on selected states 3 and 4, POS_COUNT is 2;
			// unselecting 3 leaves 1 and the feature stays.
			for (DependencyScore score : scores) {
				int featureId = score.getFeatureId();
				// The guard keeps POS_COUNT_COL from going below zero.
				if (dependencies.get(featureId, POS_COUNT_COL) > 0) {
					dependencies.decrement(featureId, POS_COUNT_COL);
				}
				// A feature still held by a negative exclusion is not restored.
				boolean doDiscard = (dependencies.get(featureId, POS_COUNT_COL) == 0);
				if (doDiscard) {
					if (featuresAvailableIdSet.get(featureId)) {
						L.d(LOG_TAG, "discarding: " + featureId);
						featuresDiscardedIdSet.set(featureId);
						featuresAvailableIdSet.clear(featureId);
						
						discardedIds.add(featureId);
					}
				} else {
					if (featuresDiscardedIdSet.get(featureId) && dependencies.get(featureId, NEG_COUNT_COL) == 0) {
						L.d(LOG_TAG, "restoring: " + featureId);
						featuresAvailableIdSet.set(featureId);
						featuresDiscardedIdSet.clear(featureId);
						
						restoredIds.add(featureId);
					}
				}
			}
			if (discardedIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_DISCARDED, discardedIds.size()));
			}
			if (restoredIds.size() > 0) {
				fireEvent(new AppEvent(AppEvent.FEATURES_RESTORED, restoredIds.size()));
			}
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
	}
	
	/**
	 * One remaining entity with a not-scoped pair is enough to hide a feature, and the scan costs
	 * features times remaining entities. A feature not scoped only for entity 12 is hidden while
	 * 12 remains and returns once reportMatches discards 12, unless a dependency discarded it.
	 */
	private void checkScoping(Context context) {
		L.d(LOG_TAG, "checkScoping, entered");
		
		Set<Integer> discardedIds = CollectionUtils.newHashSet();
		Set<Integer> restoredIds = CollectionUtils.newHashSet();
		
		for (int i = allFeaturesIdSet.nextSetBit(0); i != -1; i = allFeaturesIdSet.nextSetBit(i+1)) {
			
			boolean notScoped = false;
			
			for (int j = entitiesRemainingIdSet.nextSetBit(0); j != -1; j = entitiesRemainingIdSet.nextSetBit(j+1)) {
				if (scoping.get(i, j) == 1) {
					notScoped = true;
					break;
				}
			}			
			L.d(LOG_TAG, "checkScoping: feature: " + i + ", notScoped: " + notScoped);

			// only mark as 'unscoped' if not scoped
			if (notScoped) {
				
				featuresUnscopedIdSet.set(i);
				
				if (featuresAvailableIdSet.get(i)) {
					L.d(LOG_TAG, "checkScoping(): unscoped: " + i);
					featuresAvailableIdSet.clear(i);
					
					discardedIds.add(i);
				}

			// anything that's scoped and not discarded can be made available again
			} else if (!notScoped) {
				featuresUnscopedIdSet.clear(i);

				if (!featuresDiscardedIdSet.get(i) && !featuresAvailableIdSet.get(i)) {
					L.d(LOG_TAG, "checkScoping(): restored: " + i);					
					featuresAvailableIdSet.set(i);
					
					restoredIds.add(i);
				}
			}
		}
		
		// Features hidden by scoping are reported as FEATURES_UNSCOPED rather than
		// FEATURES_DISCARDED.
		if (discardedIds.size() > 0) {
			fireEvent(new AppEvent(AppEvent.FEATURES_UNSCOPED, discardedIds.size()));
		}
		if (restoredIds.size() > 0) {
			fireEvent(new AppEvent(AppEvent.FEATURES_RESTORED, restoredIds.size()));
		}
	}
	
	/**
	 * Only available features from getBestFeatureIds are ranked. Selected features and types other
	 * than 1 or 2 get NaN, which Double.compare orders after all numbers, so they sort last. Any
	 * exception yields an empty list.
	 */
	public List<Integer> findBest(Context context) {
		L.d(LOG_TAG, "findBest, entered");
		
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		List<Integer> bestIds = new ArrayList<Integer>();
		
		try {
			final Map<Integer, Double> bestValues = CollectionUtils.newHashMap();
			
			// The remaining entities are passed as a Set to both calculators, which count only
			// entities in it.
			final Set<Integer> aliveIds = BitSetUtils.set(entitiesRemainingIdSet);
			List<Integer> featureIds = helper.getFeatureDao().getBestFeatureIds();

			for (Integer featureId : featureIds) {
				if (featuresAvailableIdSet.get(featureId)) {
					double bestValue = Double.NaN;
					if (!selectedFeaturesIdSet.get(featureId)) {
						
						byte featureType = helper.getFeatureDao().getFeatureType(featureId);
						
						// 2 = numeric, 1 = normal
						if (featureType == 2) {
							bestValue = calculateNumericBestValue(context, featureId, aliveIds);
							
						} else if (featureType == 1) {
							bestValue = calculateNormalBestValue(context, featureId, aliveIds);
						}
					}

					L.d(LOG_TAG, "findBest, featureId: " + featureId + ", bestValue: " +bestValue);
					
					bestValues.put(featureId, bestValue);
				}
			}

			bestIds = new ArrayList<Integer>(bestValues.keySet());
			Collections.sort(bestIds, new Comparator<Integer>() {

				@Override
				public int compare(Integer objA, Integer objB) {
					return Double.compare(bestValues.get(objA), bestValues.get(objB));
				}

			});
			L.d(LOG_TAG, "findBest, bestIds: " + bestIds);
			
		} catch (Exception e) {
			L.e(LOG_TAG, "exception calculating best: " + e.getMessage(), e);
			bestIds = new ArrayList<Integer>();
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}

		return bestIds;
	}
	
	/**
	 * Counts remaining entities per state under the normal mask, adds those scored for no state to
	 * each count, and returns sum of squares over sum, smaller for even splits. With 5 remaining,
	 * state A scoring entities 1 and 2 and B scoring 2 and 3, 2 are unscored, counts become 4 and
	 * 4, giving 32 / 8 = 4.
	 */
	private double calculateNormalBestValue(Context context, int featureId, Set<Integer> aliveIds) {
		L.d(LOG_TAG, "calculateNormalBestValue, featureId: " + featureId);
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			List<Integer> stateIds = helper.getStateDao().getStateIdsForFeature(featureId);

			int normalScoreMask = getNormalScoreMask();
			L.d(LOG_TAG, "scoreMask: " + normalScoreMask);
			
			if (stateIds.size() > 0) {
				
				int arrayCount = 0;
				int[] dist = new int[stateIds.size()];
				
				Set<Integer> idSet = CollectionUtils.newHashSet();
				for (int id : stateIds) {
					List<Integer> entityIds = helper.getNormalScoreDao().getEntityIdsByStateWithMask(id, normalScoreMask);
					// retainAll drops entities already discarded, so each count covers only
					// remaining entities.
					entityIds.retainAll(aliveIds);
					
					idSet.addAll(entityIds);
					dist[arrayCount] = entityIds.size();
					arrayCount++;
				}
				
				// entities not scored for any state count towards every state
				int shared = aliveIds.size() - idSet.size();
				
				double dd = 0;
		        double df = 0;
				for (int i = 0; i < stateIds.size(); i++) {
					dist[i] = dist[i] + shared;
					dd += dist[i];
					df += Math.pow(dist[i], 2);
				}
				return df/dd;
			}
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
		return Double.NaN;
	}
	
	/**
	 * Builds sorted breakpoints from the outside ranges of valid scores, counts scores covering
	 * each interval, adds remaining entities minus valid scores to each, and returns sum of
	 * squares over sum. Ranges 1 to 3 and 2 to 5 give breakpoints 1, 2, 3, 5, 6 and counts 1, 2,
	 * 2, 1; with 3 remaining, each gains 1, giving 26 / 10 = 2.6.
	 */
	private double calculateNumericBestValue(Context context, int featureId, Set<Integer> aliveIds) {
		L.d(LOG_TAG, "calculateNumericBestValue, featureId: " + featureId);
		
		DatabaseHelper helper = LucidPlayer.getInstance().getDatabaseHelper(context);
		
		try {
			Set<Double> idSet = new HashSet<Double>();

			// Starting at -1 keeps the sentinel above every valid maximum: with only maxima below
			// -1 it becomes 0.
			double maxOutsideMax = -1f;

			List<NumericScore> scores = helper.getNumericScoreDao().getScores(featureId, aliveIds);			
			for (NumericScore score : scores) {
				
				if (getValidNumericScoreSet(score.getValue())) {

					double min = score.getOutsideMin();
					double max = score.getOutsideMax();

					idSet.add(min);
					idSet.add(max);

					if (max > maxOutsideMax) {
						maxOutsideMax = max;
					}
				}
			}
			
			// A breakpoint one above the largest outside maximum ends the list, so the counting
			// loop meets a value above any max and breaks before indexing past the last interval.
			if (idSet.size() > 0) {
				idSet.add(maxOutsideMax + 1f);
			}

			List<Double> numIds = new ArrayList<Double>(idSet);
			Collections.sort(numIds);

			int numIdSize = numIds.size();

			int arraySize = 0;
			if (numIdSize > 0) {
				arraySize = numIdSize - 1;
			}
			
			int arrayCount = 0;
			int[] dist = new int[arraySize];

			for (NumericScore score : scores) {

				if (getValidNumericScoreSet(score.getValue())) {
					
					double min = score.getOutsideMin();
					double max = score.getOutsideMax();

					// count the score in every interval from its minimum up to its maximum
					for (int i = 0; i + 1 < numIdSize; i++) {
						// A score starts at the interval beginning at its own minimum, then
						// spreads to each later interval whose start does not exceed its maximum.
						if (min == numIds.get(i)) {
							dist[i]++;
							for (int j = i + 1; j < numIdSize; j++) {
								if (numIds.get(j) > max) {
									break;
								}
								dist[j]++;
							}
							break;
						}
					}
					arrayCount++;
				}
			}

			int shared = aliveIds.size() - arrayCount;
			
			double dd = 0f;
			double df = 0f;

			for (int i = 0; i < arraySize; i++) {
				dist[i] = dist[i] + shared;
				dd += dist[i];
				df += Math.pow(dist[i], 2);
			}

			// With no valid score the interval array is empty and 0 / 0 returns NaN.
			return df/dd;
			
		} catch (SQLException e) {
			L.e(LOG_TAG, "exception: " + e.getMessage(), e);
		} finally {
			LucidPlayer.getInstance().releaseDatabaseHelper(helper);
		}
		
		return Double.NaN;
	}

	/**
	 * Only a translated value of 1 counts, so rare, uncertain and other values stay out of the
	 * numeric distribution.
	 */
	private boolean getValidNumericScoreSet(byte score) {
		byte value = getTranslatedNumericScoreValue(score);
		
		boolean valid = false;
		
		if (value == 1) {
			valid = true;
			
		} else if (value == 2) {
			valid = false;
		}
		return valid;
	}

	// 4 = uncertain, 8 = misinterpreted, 16 = misinterpreted rare
	private byte getTranslatedNormalScoreValue(byte score) {
		// Each flag enables its own mappings: with retainUncerts false and allowMisints true, 4
		// stays 4 while 8 becomes 1 and 16 becomes 2; other values pass through unchanged.
		if (retainUncerts && score == 4) {
			score = 1;
			
		} else if (allowMisints && score == 8) {
			score = 1;
			
		} else if (allowMisints && score == 16) {
			score = 2;
		}		
		return score;
	}

	private byte getTranslatedNumericScoreValue(byte score) {
		// Only 8 is mapped, to 1, and only when allowMisints is set; 4 and 16 pass through.
		return (allowMisints && score == 8) ? (byte) 1 : score;
	}

	private int getNormalScoreMask() {
		// common and rare
		int normalScoreMask = 1 | 2;
		
		if (retainUncerts) {
			normalScoreMask = normalScoreMask | 4;
		}
		if (allowMisints) {
			normalScoreMask = normalScoreMask | (8 | 16);
		}
		return normalScoreMask;
	}

	/**
	 * Returns null for a feature with no stored input, including any unselected feature.
	 */
	public NumericInput getFeatureInputValue(int featureId) {
		return selectedFeatureInputMap.get(featureId);
	}

	public boolean isFeatureSelected(int featureId) {
		return this.selectedFeaturesIdSet.get(featureId);
	}
	
	public boolean isStateSelected(int stateId) {
		return this.selectedStatesIdSet.get(stateId);
	}
	
	/**
	 * Public, so callers outside the key can send events to the same registered listeners.
	 */
	public void fireEvent(AppEvent event) {
		eventManager.fireEvent(event);
	}
	
	public void registerEventListener(AppEventManager.AppEventListener listener, String key) {
		eventManager.registerListener(listener, key);
	}

	public void unregisterEventListener(AppEventManager.AppEventListener listener, String key) {
		eventManager.unregisterListener(listener, key);
	}
	
	public void unregisterEventListener(AppEventManager.AppEventListener listener) {
		eventManager.unregisterListener(listener);
	}
	
	public Set<Integer> getEntitiesRemainingIdSet() {
		return BitSetUtils.set(entitiesRemainingIdSet);
	}
	
	public Set<Integer> getEntitiesDiscardedIdSet() {
		return BitSetUtils.set(entitiesDiscardedIdSet);
	}
	
	public Set<Integer> getFeaturesAvailableIdSet() {
		return BitSetUtils.set(featuresAvailableIdSet);
	}
	
	public Set<Integer> getSelectedStateIdSet() {
		return BitSetUtils.set(selectedStatesIdSet);
	}

	public Set<Integer> getSelectedFeatureIdSet() {
		return BitSetUtils.set(selectedFeaturesIdSet);
	}
	
	public Set<Integer> getFeaturesChosenIdSet() {
		return BitSetUtils.set(featuresChosenIdSet);
	}

	public Set<Integer> getStatesChosenIdSet() {
		return BitSetUtils.set(statesChosenIdSet);
	}
	
	public int getFeaturesAvailableCount() {
		return BitSetUtils.count(featuresAvailableIdSet);
	}
	
	/**
	 * Counts selectedFeaturesIdSet, the current selection, not featuresChosenIdSet, which keeps
	 * every feature chosen since the last restart.
	 */
	public int getFeaturesChosenCount() {
		return BitSetUtils.count(selectedFeaturesIdSet);
	}

	public int getEntitiesRemainingCount() {
		return BitSetUtils.count(entitiesRemainingIdSet);
	}

	public int getEntitiesDiscardedCount() {
		return BitSetUtils.count(entitiesDiscardedIdSet);
	}
}
