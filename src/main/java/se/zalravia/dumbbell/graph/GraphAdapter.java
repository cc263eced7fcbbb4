/*
 * Supplies graph views with a count of values and each value by its position.
 */
package se.zalravia.dumbbell.graph;

public interface GraphAdapter {
	
	int getCount();

	GraphValue getValue(int position);

}
