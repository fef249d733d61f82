/*
 * Runs PackageUtils against Robolectric's application context. It covers file hashing and the
 * lookups of the app's own package and of a sibling package named with a .license suffix.
 */
package com.talvenor.pkg;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void fileSha1IsHexOfBytesOrNullWhenUnreadable() throws Exception {
		File f = new File(ctx.getCacheDir(), "sig.bin");
		FileOutputStream out = new FileOutputStream(f);
		byte[] a = new byte[1000000];
		java.util.Arrays.fill(a, (byte) 'a');
		out.write(a);
		out.close();
		// The expected lowercase hex digest of the million-byte file; a missing file must give
		// null.
		assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", PackageUtils.getFileSha1(ctx, f.getPath()));
		assertNull(PackageUtils.getFileSha1(ctx, new File(ctx.getCacheDir(), "none").getPath()));
	}

	@Test
	public void missingLicencePackageGivesNoSourceDirAndNoLicence() {
		// The .license package is expected to be absent, while the app's own package resolves.
		assertNull(PackageUtils.getSourceDir(ctx, ctx.getPackageName() + ".license"));
		assertNotNull(PackageUtils.getSourceDir(ctx, ctx.getPackageName()));
		assertFalse(PackageUtils.isLicensed(ctx));
	}
}
