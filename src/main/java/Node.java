/** Contains the x,y position of a node in a linked list. */
final class Node {

	int x, y;

	/** Next node */
	Node next;


	/**
	 * The tracker argument is not used.
	 */
	public Node(GpsTracker tracker, int _x, int _y) {
		x = _x;
		y = _y;
	}
}
