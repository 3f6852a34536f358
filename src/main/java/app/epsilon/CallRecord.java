/*
 * Counts every add call and keeps the first non-null value passed in, with null values counted but
 * not kept.
 */
package app.epsilon;

public final class CallRecord {
	
	private int count;
	private String firstValue;
	
	public void add(String value) {
		// The count goes up even when value is null, so getCount can exceed the number of non-null
		// values seen.
		count++;
		// A null first call leaves firstValue unset, so the first later non-null value is kept
		// instead.
		if (firstValue == null) {
			firstValue = value;
		}
	}
	
	public int getCount() {
		return count;
	}
	
	public String getFirstValue() {
		return firstValue;
	}
	
}
