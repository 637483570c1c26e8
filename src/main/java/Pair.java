/**
 * Holds a text label paired with an integer value, both publicly reassignable.
 */
final class Pair {
	public String label;
	public int value;
	
	public Pair(String label, int value) {
		this.label = label;
		this.value = value;
	}
}
