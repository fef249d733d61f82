// Stand-in for the swipe-to-dismiss-with-undo library's callback: removes the row at a position.
package b.a.a;

public interface m {
	r a(int position);
}
