/*
 * Shows how the training sets in a period are spread over exercise categories, as a pie graph
 * linked to a list. The period is a content Uri: taken from the intent data when one is given,
 * with the spinner hidden, or else from the spinner, whose items are Uris for this month, last
 * month, or a chosen day range. GraphValueLoader queries the workouts in that Uri, then each
 * workout's data rows, sums the "_count" column per category and returns the totals largest first.
 * onLoadFinished puts one SimpleGraphAdapter on both the graph and the list, so a position means
 * the same category in both. The spinner's last item opens a calendar dialog, where two
 * onDaySelected calls set the range start and end before the range item is selected.
 */
package se.zalravia.dumbbell.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.app.BillingActivity;
import se.zalravia.dumbbell.calendar.CalendarAdapter;
import se.zalravia.dumbbell.calendar.CalendarEvent;
import se.zalravia.dumbbell.graph.GraphValue;
import se.zalravia.dumbbell.graph.GraphView;
import se.zalravia.dumbbell.graph.SimpleGraphAdapter;
import se.zalravia.dumbbell.provider.TrainingContract;
import se.zalravia.dumbbell.time.TimeUtil;

public class DistributionActivity extends NavigationActivity implements
        GraphView.OnValueClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, CalendarAdapter.OnDaySelectedListener {

    private TextView mEmptyView;
    private View mListContainer;
    private View mProgressContainer;
    private GraphView mGraphView;
    private ListView mListView;
    private Spinner mSpinner;
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution);

        findViewById(R.id.button1).setOnClickListener(new BillingActivity.PurchaseTriggerClickListener());

        mEmptyView = (TextView) findViewById(android.R.id.empty);
        mListContainer = findViewById(R.id.listContainer);
        mProgressContainer = findViewById(R.id.progressContainer);
        mGraphView = (GraphView) findViewById(R.id.pieGraphView1);
        mGraphView.setOnValueClickListener(this);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(mEmptyView);
        // Single choice mode lets onValueClicked mark exactly one row as checked to match the
        // tapped slice.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mSpinner = (Spinner) findViewById(R.id.spinner1);
        mSpinner.setOnItemSelectedListener(this);
        mSpinner.setAdapter(new DistributionSpinnerAdapter());

        // A caller-supplied Uri fixes the period, so the spinner is hidden and the action bar
        // shows the passed title instead.
        if (getIntent().getData() != null) {
            mUri = getIntent().getData();
            mSpinner.setVisibility(View.GONE);
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // Set transparent logo
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            actionBar.setLogo(d);

            actionBar.setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        } else {
            // Without intent data, the first load uses whatever Uri the spinner's current item
            // builds.
            mUri = (Uri) mSpinner.getSelectedItem();
        }

        // The progress indicator is shown until onLoadFinished delivers the first result.
        setListShown(false);

        // Loader id 101 is the same one onItemSelected restarts, so a new period replaces the
        // running load instead of adding a second one.
        getSupportLoaderManager().initLoader(101, null,
                new GraphValueCallback(mUri));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up behaves like back here, and the item is still passed on to the superclass.
            onBackPressed();
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     * 
     * @param shown
     *            If true, the list view is shown; if false, the progress
     *            indicator.
     */
    public void setListShown(boolean shown) {
        mListContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        mProgressContainer.setVisibility(!shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onValueClicked(GraphView graphView, GraphValue graphValue, int position) {
        // Graph and list share one adapter, so the slice position is also the row position.
        mListView.smoothScrollToPosition(position);
        mListView.setItemChecked(position, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mGraphView.setSelection(position);
        view.setActivated(true);
    }

    /**
     * Each callback holds the Uri it was created with, which is why onItemSelected creates a new
     * callback for each period instead of reading the activity field.
     */
    private final class GraphValueCallback implements LoaderManager.LoaderCallbacks<List<GraphValue>> {

        private Uri mUri;

        public GraphValueCallback(Uri uri) {
            mUri = uri;
        }

        @Override
        public Loader<List<GraphValue>> onCreateLoader(int id, Bundle args) {
            return new GraphValueLoader(DistributionActivity.this, mUri);
        }

        @Override
        public void onLoadFinished(Loader<List<GraphValue>> loader, List<GraphValue> data) {
            setListShown(true);
            // A null graph adapter means nothing has been shown yet, so the scale-up animation
            // runs only on the first load and not on reloads after a spinner change.
            final boolean firstLoad = mGraphView.getAdapter() == null;
            mGraphView.setGraphAdapter(new SimpleGraphAdapter(DistributionActivity.this, data));
            // The same adapter object is reused for the list, which needs the graph adapter to
            // also be a ListAdapter for this cast.
            mListView.setAdapter((ListAdapter) mGraphView.getAdapter());
            if (firstLoad) {
                ((View) mGraphView).startAnimation(AnimationUtils.loadAnimation(DistributionActivity.this,
                        R.anim.scale_up));
            }
        }

        @Override
        public void onLoaderReset(Loader<List<GraphValue>> loader) {
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With the adapter's four items, the last position (3) has no Uri; it only starts the
        // calendar dialog for choosing a range.
        if (position == parent.getCount() - 1) {
            getSelectionFromUser();
        } else {
            mUri = (Uri) parent.getItemAtPosition(position);
            setListShown(false);
            getSupportLoaderManager().restartLoader(101, null,
                    new GraphValueCallback(mUri));
        }
    }

    private void getSelectionFromUser() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The "dialog" tag check avoids stacking a second calendar; clearing both ends makes the
        // next onDaySelected call count as the start pick.
        if (supportFragmentManager.findFragmentByTag("dialog") == null) {
            ((DistributionSpinnerAdapter) mSpinner.getAdapter()).setUserSelection(null, null);
            DialogFragment dialog = CalendarDialogFragment.newInstance(R.string.dialog_distribution_start);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        mGraphView.setSelection(GraphView.NO_SELECTION);
    }

    @Override
    public void onDaySelected(Time day, List<CalendarEvent> events) {
        DistributionSpinnerAdapter adapter = (DistributionSpinnerAdapter) mSpinner.getAdapter();

        Time today = TimeUtil.getToday();

        // The first pick is the start: a day that is not before today is replaced by today, so the
        // start never lies in the future. The dialog stays open with its title switched to ask for
        // the end.
        if (adapter.mStartSelection == null) {
            if (!day.before(today)) {
                day = today;
            }

            adapter.mStartSelection = day;
            DialogFragment currentDialog = (DialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("dialog");
            ((CalendarDialogFragment) currentDialog).setTitle(R.string.dialog_distribution_end);
        } else {
            // The second pick is the end, and it must be strictly after the start, or today is
            // used instead. A start on the 10th with the 8th picked as end gives an end of today.
            if (!day.after(adapter.mStartSelection)) {
                day = today;
            }

            adapter.mEndSelection = day;

            DialogFragment currentDialog = (DialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("dialog");
            currentDialog.dismiss();
            // Redrawing makes position 2 show the date range label, and selecting it makes its Uri
            // span start to end.
            adapter.notifyDataSetChanged();
            mSpinner.setSelection(2);
        }
    }

    /**
     * Runs the two-level query off the main thread and returns one GraphValue per category, sorted
     * by total set count.
     */
    private static final class GraphValueLoader extends AsyncTaskLoader<List<GraphValue>> {

        /**
         * A value per category, not per day, so getJulianDay reports -1.
         */
        private final class CategoryGraphValue implements GraphValue {

            private String mCategory;
            private double mValue;
            private int mColor;

            public CategoryGraphValue(String category, double value, int color) {
                mCategory = category;
                mValue = value;
                mColor = color;
            }

            @Override
            public int getColor() {
                return mColor;
            }

            @Override
            public long getJulianDay() {
                return -1;
            }

            @Override
            public double getValue() {
                return mValue;
            }

            @Override
            public String getDescription() {
                return mCategory;
            }
        }

        private final class DescendingGraphValueComparator implements
                Comparator<GraphValue> {
            @Override
            public int compare(GraphValue lhs, GraphValue rhs) {
                // Larger values sort first. Totals of 12 and 5 compare as -1, placing 12 ahead,
                // and equal totals compare as 0.
                return lhs.getValue() > rhs.getValue() ? -1 : lhs.getValue() < rhs.getValue() ? 1
                        : 0;
            }
        }

        private final Uri mUri;

        public GraphValueLoader(Context context, Uri uri) {
            super(context);
            mUri = uri;
        }

        @Override
        public List<GraphValue> loadInBackground() {
            // Maps each category name to its summed "_count" over all workouts in the period.
            Map<String, Integer> map = new HashMap<String, Integer>();
            List<GraphValue> list = new ArrayList<GraphValue>();

            Cursor workouts = getContext().getContentResolver().query(mUri,
                    new String[] {
                            BaseColumns._ID
                    }, null, null, null);
            // One data query per workout id, so the number of queries grows with the number of
            // workouts in the period.
            while (workouts.moveToNext()) {
                final long id = workouts.getLong(0);

                Uri u = TrainingContract.Workouts
                        .buildWorkoutDataDirUri(String.valueOf(id));

                Cursor data = getContext().getContentResolver().query(u,
                        new String[] {
                                "category",
                                "_count"
                        }, null, null, null);

                while (data.moveToNext()) {
                    final String category = data.getString(0);
                    final int sets = data.getInt(1);

                    // Counts are added across workouts: a category with 3 sets in one workout and
                    // 4 in another ends at 7.
                    if (map.containsKey(category)) {
                        int currentValue = map.get(category);
                        map.put(category, currentValue + sets);
                    } else {
                        map.put(category, sets);
                    }
                }
                // Each per-workout cursor is closed inside the loop, before the next workout is
                // read.
                data.close();
            }
            workouts.close();

            // HashMap iteration order is unspecified, so the list order comes only from the sort
            // that follows.
            for (String category : map.keySet()) {
                list.add(new CategoryGraphValue(category, map.get(category),
                        getCategoryColor(category)));
            }

            Collections.sort(list, new DescendingGraphValueComparator());
            return list;
        }

        /**
         * Looks up the category's index in exercise_groups and returns the color at the same index
         * in pie_slice_colors, so both arrays must be in the same order. A category missing from
         * exercise_groups throws, and that exception leaves loadInBackground.
         */
        private int getCategoryColor(String category) {
            Resources resources = getContext().getResources();
            String[] strings = resources.getStringArray(R.array.exercise_groups);
            int[] colors = resources.getIntArray(R.array.pie_slice_colors);
            for (int i = 0; i < strings.length; i++) {
                if (TextUtils.equals(category, strings[i])) {
                    return colors[i];
                }
            }
            throw new IllegalArgumentException("Unknown category");
        }

        @Override
        protected void onStartLoading() {
            // No result is kept between starts, so every start of the loader runs a full query
            // again.
            forceLoad();
        }
    }

    /**
     * The spinner's items are period Uris built on demand from fixed positions; getView shows the
     * fixed label text or, for position 2, the chosen range.
     */
    private final class DistributionSpinnerAdapter extends BaseAdapter {
        /**
         * Fixed when the adapter is built, so the "this month", "last month" and single-day Uris
         * stay tied to that day while the screen is open.
         */
        private final Time mNow;
        /**
         * Set from onDaySelected and cleared by setUserSelection; both null means no range has
         * been chosen.
         */
        private Time mStartSelection;
        private Time mEndSelection;
        private String[] mPositionTexts;

        public DistributionSpinnerAdapter() {
            mNow = TimeUtil.getToday();
            mPositionTexts = getResources().getStringArray(R.array.distribution_selection);
        }

        public void setUserSelection(Time start, Time end) {
            mStartSelection = start;
            mEndSelection = end;
        }

        @Override
        public int getCount() {
            // Four fixed positions: 0 to 2 build Uris in buildUriForPosition, and 3 only opens the
            // range dialog.
            return 4;
        }

        @Override
        public Uri getItem(int position) {
            // Position 3 throws here, so the spinner's last item must not be read through getItem.
            return buildUriForPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not reused.
            TextView textView = (TextView) View.inflate(DistributionActivity.this,
                    R.layout.spinner_item_distribution, null);
            // The range label replaces the fixed text only once both ends are set. The end day
            // is part of the range, and formatDateRange shows up to the millisecond before its end.
            if (mStartSelection != null && mEndSelection != null && position == 2) {
                String selection = DateUtils.formatDateRange(DistributionActivity.this,
                        mStartSelection.toMillis(false),
                        mEndSelection.toMillis(false) + DateUtils.DAY_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR);
                textView.setText(selection);
            } else {
                textView.setText(mPositionTexts[position]);
            }
            return textView;
        }

        private Uri buildUriForPosition(int position) {
            Uri uri;
            // The month comes from TimeUtil.getCurrentMonth, while the year comes from mNow.
            int thisMonth = TimeUtil.getCurrentMonth();
            switch (position) {
            case 0:
                uri = TrainingContract.Workouts.buildWorkoutsBetweenUri(
                        TimeUtil.getStartOfMonth(mNow.year, thisMonth),
                        TimeUtil.getEndOfMonth(mNow.year, thisMonth));
                break;

            case 1:
                Time lastMonth = new Time(mNow);
                // From the first of the month, so that the 31st does not normalize into this month;
                // normalize carries month -1 over into December of the previous year.
                lastMonth.monthDay = 1;
                // In January, month 0 becomes -1 here, and normalize turns it into 11 with the
                // year lowered by one.
                --lastMonth.month;
                lastMonth.normalize(false);
                uri = TrainingContract.Workouts.buildWorkoutsBetweenUri(
                        TimeUtil.getStartOfMonth(lastMonth.year, lastMonth.month),
                        TimeUtil.getEndOfMonth(lastMonth.year, lastMonth.month));
                break;

            case 2:
                // Before a range is chosen, position 2 covers only the workouts on mNow's day.
                if (mStartSelection == null && mEndSelection == null) {
                    uri = TrainingContract.Workouts.buildWorkoutsOnUri(mNow);
                } else {
                    uri = TrainingContract.Workouts.buildWorkoutsBetweenUri(mStartSelection,
                            mEndSelection);
                }
                break;
            default:
                throw new IllegalArgumentException("Position does not support uri");
            }
            return uri;
        }

    }
}
