// Stand-in for the swipe-to-dismiss-with-undo library's undo mode: one pending removal at a time.
package b.a.a;

public enum q {
	SINGLE_UNDO
}
