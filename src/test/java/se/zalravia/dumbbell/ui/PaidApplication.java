package se.zalravia.dumbbell.ui;

import se.zalravia.dumbbell.app.DumbbellApplication;

/**
 * The app as for a user who has paid; only tests use it.
 */
public class PaidApplication extends DumbbellApplication {

	@Override
	protected boolean hasPurchased() {
		return true;
	}
}
