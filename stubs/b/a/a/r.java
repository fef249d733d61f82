// Stand-in for the swipe-to-dismiss-with-undo library's pending removal.
package b.a.a;

public abstract class r {
	/** The undo message. */
	public abstract String c();

	/** Undoes the removal. */
	public abstract void a();

	/** Makes the removal final. */
	public abstract void b();
}
