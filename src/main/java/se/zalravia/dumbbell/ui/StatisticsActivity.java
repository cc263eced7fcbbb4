/*
 * Shows statistics for one exercise, identified by the last path segment of the intent's data URI,
 * as a graph and a list that stay in sync. A background loader queries the content provider for
 * the exercise's workouts and then each workout's sets. It takes the weight or reps of every set,
 * groups them by day, week or month, and reduces each group to one value, returning the groups in
 * ascending order. The spinner picks the scope and the options menu picks the interval; each
 * change restarts the loader, because the loader copies these fields when it is created. Clicking
 * a graph point checks the matching list row, and clicking a row selects the matching graph point.
 */
package se.zalravia.dumbbell.ui;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.BillingActivity;
import se.zalravia.dumbbell.graph.GraphValue;
import se.zalravia.dumbbell.graph.GraphView;
import se.zalravia.dumbbell.graph.SimpleGraphAdapter;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;
import se.zalravia.dumbbell.view.EditorFocusListener;

public class StatisticsActivity extends BillingActivity implements
		GraphView.OnValueClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener,
		LoaderManager.LoaderCallbacks<List<GraphValue>>,
		EditorFocusListener.OnDoneEditingListener {

	/**
	 * Interval choices. Each one is mapped to a menu item in onCreateOptionsMenu and saved across
	 * recreation.
	 */
	private static final int INTERVAL_LAST_TEN = 0;
	private static final int INTERVAL_LAST_THREE_MONTHS = 1;
	private static final int INTERVAL_LAST_YEAR = 2;

	/**
	 * Scope values are used directly as spinner positions, so their order must match the entries
	 * the spinner shows. Weight scopes sit below SCOPE_REPS_MAX, which fillValues relies on when
	 * it picks the weight or reps column.
	 */
	private static final int SCOPE_WEIGHT_MAX = 0;
	private static final int SCOPE_WEIGHT_AVERAGE = 1;
	private static final int SCOPE_WEIGHT_VALUE = 2;
	private static final int SCOPE_REPS_MAX = 3;
	private static final int SCOPE_REPS_AVERAGE = 4;
	private static final int SCOPE_REPS_VALUE = 5;

	private TextView mTitle;
	private GraphView mGraphView;
	private Spinner mSpinner;
	private ListView mListView;
	private TextView mEmptyView;

	private View mListContainer;
	private View mProgressContainer;

	private int mScope = SCOPE_WEIGHT_MAX;
	private int mInterval = INTERVAL_LAST_TEN;
	private EditText mInputText;
	private EditorFocusListener mEditor;
	/**
	 * Becomes false after a restore, so the onItemSelected call fired by mSpinner.setSelection is
	 * swallowed instead of restarting a loader that initLoader already started with the restored
	 * scope.
	 */
	private boolean isUser = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// A transparent drawable hides the logo in the action bar.
		actionBar.setLogo(new ColorDrawable(Color.TRANSPARENT));
		final Intent intent = getIntent();
		actionBar.setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));

		setContentView(R.layout.activity_statistics);

		final View buyView = findViewById(R.id.button1);
		buyView.setOnClickListener(new PurchaseTriggerClickListener());

		mTitle = (TextView) findViewById(android.R.id.title);
		mEmptyView = (TextView) findViewById(android.R.id.empty);
		mListContainer = findViewById(R.id.listContainer);
		mProgressContainer = findViewById(R.id.progressContainer);

		mGraphView = (GraphView) findViewById(R.id.lineGraphView1);
		mGraphView.setOnValueClickListener(this);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(mEmptyView);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mSpinner = (Spinner) findViewById(R.id.spinner1);
		mSpinner.setOnItemSelectedListener(this);
		final StatisticsSelectionAdapter adapter = new StatisticsSelectionAdapter();
		mSpinner.setAdapter(adapter);
		mInputText = (EditText) findViewById(R.id.editText1);
		mInputText.setEnabled(false);
		mEditor = new EditorFocusListener(this);
		mInputText.setOnEditorActionListener(mEditor);
		mInputText.setOnFocusChangeListener(mEditor);

		// Restores scope and interval before initLoader runs, so the loader is built with the
		// restored values rather than the defaults.
		if (savedInstanceState != null) {
			isUser = false;
			mScope = savedInstanceState.getInt("scope");
			mInputText.setEnabled(mScope == SCOPE_REPS_VALUE || mScope == SCOPE_WEIGHT_VALUE);
			mInterval = savedInstanceState.getInt("interval");
			// Rebuilds the menu so the checked item and the title match the restored interval.
			invalidateOptionsMenu();
			mSpinner.setSelection(mScope);
		}

		// Reuses an existing loader with id 0 if one survived recreation. Otherwise it creates one
		// through onCreateLoader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("interval", mInterval);
		outState.putInt("scope", mScope);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_statistics, menu);
		// The interval items are exclusive, so checking one unchecks the others.
		// setCheckedMenuItem also copies the checked item's title into the header.
		menu.setGroupCheckable(R.id.menu_interval_group, true, true);
		int checkedId;
		switch (mInterval) {
		case INTERVAL_LAST_TEN:
			checkedId = R.id.menu_interval_last_ten;
			break;
		case INTERVAL_LAST_THREE_MONTHS:
			checkedId = R.id.menu_interval_three_months;
			break;
		case INTERVAL_LAST_YEAR:
			checkedId = R.id.menu_interval_year;
			break;
		default:
			checkedId = 0;
		}
		setCheckedMenuItem(menu.findItem(checkedId));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown, so the interval can only be
		// changed after a purchase. onPurchaseStatusChanged re-runs this check through
		// invalidateOptionsMenu.
		return hasPurchased();
	}

	@Override
	public void onPurchaseStatusChanged() {
		super.onPurchaseStatusChanged();
		invalidateOptionsMenu();
	}

	private void setCheckedMenuItem(MenuItem item) {
		item.setChecked(true);
		mTitle.setText(item.getTitle());
	}

	/**
	 * Picking a different interval reloads the data with it. Picking the current interval, or any
	 * other item, falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int currentInterval = mInterval;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return result;
		case R.id.menu_interval_year:
			mInterval = INTERVAL_LAST_YEAR;
			break;
		case R.id.menu_interval_three_months:
			mInterval = INTERVAL_LAST_THREE_MONTHS;
			break;
		case R.id.menu_interval_last_ten:
			mInterval = INTERVAL_LAST_TEN;
			break;
		default:
			break;
		}
		// Unknown items leave mInterval unchanged, so they also reach the superclass here.
		if (currentInterval != mInterval) {
			setCheckedMenuItem(item);
			getLoaderManager().restartLoader(0, null, this);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Switches between the progress view and the content. The graph becomes INVISIBLE rather than
	 * GONE, so it keeps its space in the layout while loading.
	 */
	public void setListShown(boolean show) {
		mListContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		mProgressContainer.setVisibility(!show ? View.VISIBLE : View.GONE);
		((View) mGraphView).setVisibility(!show ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignore the selection caused by restoring the saved scope
		if (!isUser) {
			isUser = true;
			return;
		}
		// For the two value scopes, no reload happens here. Loading waits for onDoneEditing, so
		// the progress view stays shown until the user finishes typing a number.
		mScope = position;
		mInputText.setEnabled(mScope == SCOPE_REPS_VALUE
				|| mScope == SCOPE_WEIGHT_VALUE);

		setListShown(false);

		if (!mInputText.isEnabled()) {
			// Clears any old input, because onCreateLoader reads the text field and a stale number
			// would otherwise be passed to the loader.
			mInputText.setText("");
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Called when editing of the input field finishes. It reloads so the typed number is used as a
	 * filter.
	 */
	@Override
	public void onDoneEditing(View v) {
		setListShown(false);
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List and graph positions match because both adapters in onLoadFinished wrap the same
		// list.
		mGraphView.setSelection(position);
		view.setActivated(true);
	}

	@Override
	public void onValueClicked(GraphView graph, GraphValue value, int position) {
		mListView.smoothScrollToPosition(position);
		mListView.setItemChecked(position, true);
	}

	/**
	 * Supplies the scope labels from a string array. An entry's position in the array is the scope
	 * value it selects.
	 */
	private final class StatisticsSelectionAdapter extends BaseAdapter {

		private final String[] mPositionTexts;

		public StatisticsSelectionAdapter() {
			super();
			final Resources resources = getResources();
			mPositionTexts = resources
					.getStringArray(R.array.statistics_selection);
		}

		@Override
		public int getCount() {
			return mPositionTexts.length;
		}

		@Override
		public Uri getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new view on every call, without reusing convertView.
			final TextView view = (TextView) View.inflate(
					StatisticsActivity.this,
					R.layout.spinner_item_distribution, null);

			view.setText(mPositionTexts[position]);
			return view;
		}
	}

	@Override
	public Loader<List<GraphValue>> onCreateLoader(int id, Bundle args) {
		// Empty input becomes 0, which includeInput treats as no filter.
		final String inputText = mInputText.getText().toString();
		final double num = TextUtils.isEmpty(inputText) ? 0 : Double
				.parseDouble(inputText);
		return new AsyncStatisticsLoader(this,
				getIntent().getData().getLastPathSegment(), mScope, num,
				mInterval);
	}

	@Override
	public void onLoadFinished(Loader<List<GraphValue>> loader,
			List<GraphValue> data) {
		// Both adapters wrap the same list, which keeps positions aligned for the click handlers.
		mListView.setAdapter(new StatisticsListAdapter(this, data));
		mGraphView.setGraphAdapter(new SimpleGraphAdapter(this, data));
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<List<GraphValue>> loader) {
	}

	/**
	 * Shows one row per grouped value: the group's label and its value rounded to at most two
	 * decimals, so 52.5 shows as "52.5" and 50.0 as "50".
	 */
	private final class StatisticsListAdapter extends SimpleGraphAdapter {

		private final DecimalFormat mFormat;

		public StatisticsListAdapter(Context context, List<GraphValue> values) {
			super(context, values);
			mFormat = new DecimalFormat("#.##");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(StatisticsActivity.this,
						R.layout.list_item_graph_line, null);
			}
			final GraphValue value = getValue(position);
			final TextView textView = (TextView) convertView
					.findViewById(R.id.textView1);
			final CharSequence dateString = getDateString((int) value
					.getJulianDay());
			textView.setText(dateString);

			final TextView valueView = (TextView) convertView
					.findViewById(R.id.textView2);
			valueView.setText(mFormat.format(value.getValue()));
			return convertView;
		}

		/**
		 * Turns a group key back into a label, matching the keys built by getIntervalParameter. A
		 * week key k is multiplied by 7 to get a day inside that week, and its week number is
		 * shown with a "W" prefix. A month key year*12+month gives the month index through % 12,
		 * for example year*12+2 gives 2.
		 */
		private CharSequence getDateString(int julianDay) {
			CharSequence dateString;
			switch (mInterval) {
			case INTERVAL_LAST_TEN:
				dateString = TimeUtil.getDateString(StatisticsActivity.this,
						TimeUtil.fromJulianDay(julianDay).toMillis(false));
				break;
			case INTERVAL_LAST_THREE_MONTHS:
				dateString = "W" + TimeUtil.fromJulianDay(julianDay * 7).getWeekNumber();
				break;
			case INTERVAL_LAST_YEAR:
				dateString = TimeUtil.getMonthString(julianDay % 12);
				break;
			default:
				dateString = null;
			}
			return dateString;
		}
	}

	/**
	 * Computes the graph values off the main thread. It works from the exercise, scope, input
	 * value and interval captured at construction, so changes in the activity need restartLoader.
	 */
	protected static final class AsyncStatisticsLoader extends
			AsyncTaskLoader<List<GraphValue>> {

		private String mExercise;
		private double mValue;
		private int mScope;
		private int mInterval;

		public AsyncStatisticsLoader(Context context, String exercise,
				int scope, double value, int interval) {
			super(context);
			mExercise = exercise;
			mInterval = interval;
			mValue = value;
			mScope = scope;
		}

		@Override
		public List<GraphValue> loadInBackground() {
			final List<GraphValue> values = new ArrayList<GraphValue>();
			fillValues(values);
			// The raw per-set values from fillValues are only kept until they are grouped.
			return groupValues(values);
		}

		/**
		 * Reduces each group to one value. Max scopes keep the largest value. Average scopes
		 * divide the sum by the group size; for example, 40, 50 and 60 give 50. Value scopes also
		 * keep the largest value, found among the sets that match the input filter. Every group
		 * has at least one entry, because groupByInterval creates a group only when it adds a
		 * value to it.
		 */
		private List<GraphValue> groupValues(List<GraphValue> values) {
			final boolean isMax = mScope == SCOPE_WEIGHT_MAX
					|| mScope == SCOPE_REPS_MAX;
			final boolean isAverage = mScope == SCOPE_WEIGHT_AVERAGE
					|| mScope == SCOPE_REPS_AVERAGE;

			final Time today = TimeUtil.getToday();
			final SparseArray<List<GraphValue>> dateArray = new SparseArray<List<GraphValue>>();

			groupByInterval(dateArray, values);

			final List<GraphValue> groupedValues = new ArrayList<GraphValue>();
			int count = 0;
			// SparseArray keys are sorted ascending, so this walks from the newest group
			// backwards. Inserting at index 0 keeps the result in ascending order. The walk stops
			// after 10 days or 12 months, or at the first week more than 12 weeks before the
			// current one. For example, in week 20 the weeks 8 to 20 are kept and week 7 ends the
			// loop, also across a new year.
			for (int index = dateArray.size() - 1; index >= 0; index--) {
				final List<GraphValue> list = dateArray.valueAt(index);
				double indexValue = 0;
				for (GraphValue value : list) {
					if (isMax) {
						if (value.getValue() > indexValue) {
							indexValue = value.getValue();
						}
					} else if (isAverage) {
						indexValue += value.getValue();
					} else {
						if (value.getValue() > indexValue) {
							indexValue = value.getValue();
						}
					}
				}
				if (isAverage) {
					indexValue /= list.size();
				}

				final int interval = dateArray.keyAt(index);
				final boolean shouldBreak = (mInterval == INTERVAL_LAST_TEN && count == 10)
						|| (mInterval == INTERVAL_LAST_THREE_MONTHS && interval < TimeUtil
								.toJulianDay(today) / 7 - 12)
						|| (mInterval == INTERVAL_LAST_YEAR && count == 12);
				if (shouldBreak) {
					break;
				}

				// The julian-day slot of a grouped value holds the group key: a julian day, a week
				// (julian day / 7, Monday to Sunday) or a month (year * 12 + month), depending on the
				// interval. getDateString reads it back the same way, so these two must change
				// together.
				groupedValues.add(0, new StatisticGraphValue(null, interval,
						indexValue, -1));
				count++;
			}

			return groupedValues;
		}

		/**
		 * Puts each raw value into the list stored under its group key. SparseArray keeps the keys
		 * sorted, which the backward walk in groupValues depends on.
		 */
		private void groupByInterval(
				final SparseArray<List<GraphValue>> dateArray,
				List<GraphValue> values) {
			for (GraphValue value : values) {
				final Time ofDay = TimeUtil.fromJulianDay((int) value
						.getJulianDay());
				final int interval = getIntervalParameter(ofDay);
				List<GraphValue> parent = dateArray.get(interval);
				if (parent == null) {
					parent = new ArrayList<GraphValue>();
					dateArray.put(interval, parent);
				}

				parent.add(value);
			}
		}

		/**
		 * The key is the julian day, the julian day divided by 7, or year*12+month. Any other
		 * interval throws.
		 */
		private int getIntervalParameter(Time time) {
			switch (mInterval) {
			case INTERVAL_LAST_TEN:
				return TimeUtil.toJulianDay(time);
			case INTERVAL_LAST_THREE_MONTHS:
				return TimeUtil.toJulianDay(time) / 7;
			case INTERVAL_LAST_YEAR:
				return time.year * 12 + time.month;
			default:
				throw new IllegalArgumentException("Invalid interval: "
						+ mInterval);
			}
		}

		/**
		 * Queries the exercise's workouts in date order. For each workout it then queries its sets
		 * in row order, reading a single column: weight for weight scopes, reps for reps scopes.
		 * Each set becomes one value carrying the workout name and the workout's date column,
		 * which groupByInterval reads as a julian day.
		 */
		private void fillValues(List<GraphValue> values) {
			final ContentResolver resolver = getContext()
					.getContentResolver();
			final Cursor cursor = resolver.query(
					TrainingContract.Exercises.buildExerciseDataDir(mExercise),
					new String[] { "name", "date", "_id" }, null, null,
					"date");

			final boolean isScopeWeight = mScope < SCOPE_REPS_MAX;
			while (cursor.moveToNext()) {
				final String workoutName = cursor.getString(0);
				final int date = cursor.getInt(1);
				final String workoutDataId = String.valueOf(cursor.getLong(2));

				// With a value scope and a nonzero input, the other column must equal the input.
				// For example, weight-value with input 8 reads the weights of sets that had
				// reps=8.
				final String selection = getSelection(isScopeWeight);
				final String[] selectionArgs = getSelectionArgs();
				final String[] projection = new String[] { isScopeWeight ? "weight"
						: "reps" };
				final Cursor sets = resolver.query(
						TrainingContract.WorkoutsData
								.buildSetDataDirUri(workoutDataId),
						projection, selection, selectionArgs, "row_index");
				while (sets.moveToNext()) {
					final double num = sets.getDouble(0);
					values.add(new StatisticGraphValue(workoutName, date, num,
							-1));
				}
				// Each set cursor is closed before the next workout is read, so only one is open
				// at a time.
				sets.close();
			}

			cursor.close();
		}

		private String[] getSelectionArgs() {
			return includeInput() ? new String[] { String.valueOf(mValue) }
					: null;
		}

		private String getSelection(final boolean isWeight) {
			return includeInput() ? (isWeight ? "reps=?" : "weight=?") : null;
		}

		/**
		 * A value of 0 means no number was entered, so no filter is applied.
		 */
		private boolean includeInput() {
			return (mScope == SCOPE_WEIGHT_VALUE && mValue != 0)
					|| (mScope == SCOPE_REPS_VALUE && mValue != 0);
		}

		@Override
		protected void onStartLoading() {
			// Loads again on every start, because the loader holds no cached result.
			forceLoad();
		}

		/**
		 * Holds one point. Values from fillValues carry the workout name. Grouped values carry a
		 * null description and a group key in the julian-day slot. Every value is created with
		 * color -1.
		 */
		private final class StatisticGraphValue implements GraphValue {

			private int mJulianDay;
			private String mWorkout;
			private double mValue;
			private int mColor;

			public StatisticGraphValue(String workout, int julianDay,
					double value, int color) {
				mWorkout = workout;
				mJulianDay = julianDay;
				mValue = value;
				mColor = color;
			}

			@Override
			public int getColor() {
				return mColor;
			}

			@Override
			public long getJulianDay() {
				return mJulianDay;
			}

			@Override
			public double getValue() {
				return mValue;
			}

			@Override
			public String getDescription() {
				return mWorkout;
			}
		}
	}
}
