package b.a.a;

/** Stand-in for the swipe-to-dismiss-with-undo library's undo mode: one pending removal at a time. */
public enum q {
	SINGLE_UNDO
}
