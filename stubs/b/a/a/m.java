package b.a.a;

/** Stand-in for the swipe-to-dismiss-with-undo library's callback: removes the row at a position. */
public interface m {
	r a(int position);
}
