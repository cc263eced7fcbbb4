/*
 * Callback interface that passes the chosen Workout to whoever registered it.
 */
package se.zalravia.dumbbell.widget;

import se.zalravia.dumbbell.model.Workout;

public interface OnWorkoutSelectedListener {
	void onWorkoutSelected(Workout workout);
}
