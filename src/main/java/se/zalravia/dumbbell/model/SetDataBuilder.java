/*
 * Turns each remaining row of a sets cursor into a SetData, keeping the cursor's row order in the
 * returned list.
 */
package se.zalravia.dumbbell.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.provider.TrainingContract.SetsData;

/**
 * Builder for {@link SetData} instances.
 * 
 */
public class SetDataBuilder implements ModelBuilder<SetData> {
	@Override
	public List<SetData> build(Cursor c) {
		List<SetData> setDataList = new ArrayList<SetData>();
		// Reading starts after the cursor's current position, so a fresh cursor yields every row
		// and an empty one an empty list; the cursor is left open.
		while (c.moveToNext()) {
			SetData set = new SetData();
			set._id = c.getLong(c.getColumnIndexOrThrow(SetsData._ID));
			set.workoutDataId = c.getLong(c
					.getColumnIndexOrThrow(SetsData.WORKOUT_DATA_ID));
			set.reps = c.getInt(c.getColumnIndexOrThrow(SetsData.REPS));
			set.weight = c.getDouble(c.getColumnIndexOrThrow(SetsData.WEIGHT));
			set.rowIndex = c
					.getInt(c.getColumnIndexOrThrow(SetsData.ROW_INDEX));
			setDataList.add(set);
		}
		return setDataList;
	}

}
