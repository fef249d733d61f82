// Stand-in for android.util.FloatMath, which left the platform in API 23 and is absent from
// android-all 15. ActionBarSherlock's AnimatorProxy still calls it: float wrappers of java.lang.Math.
package android.util;

public final class FloatMath {
	private FloatMath() {
	}

	public static float floor(float value) {
		return (float) Math.floor(value);
	}

	public static float ceil(float value) {
		return (float) Math.ceil(value);
	}
}
