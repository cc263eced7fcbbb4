/*
 * One graph point: a description, a numeric value, a Julian day and a colour.
 */
package se.zalravia.dumbbell.graph;

public interface GraphValue {

	String getDescription();

	double getValue();

	long getJulianDay();

	int getColor();
}
