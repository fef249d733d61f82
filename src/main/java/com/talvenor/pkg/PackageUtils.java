/*
 * Package helpers built on the platform package manager and Java streams. One checks the app's
 * signature against a companion package whose name adds a fixed suffix. One computes a SHA-1 hex
 * digest of a file's bytes, and one looks up a package's installed source path. Each catches its
 * own failures, logs or ignores them, and returns false or null.
 */
package com.talvenor.pkg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Formatter;

public final class PackageUtils 
{
	public static boolean isLicensed(Context context) 
	{
	    String packageName = context.getPackageName();
	    // A match needs the companion package installed and signed with the same certificate as
	    // this app.
	    String myPackageLic = packageName + ".license";
		try 
		{
		    @SuppressWarnings("deprecation")
			int ret = context.getPackageManager().checkSignatures(packageName, myPackageLic);
		    if (ret == PackageManager.SIGNATURE_MATCH) 
		    {
		    	return true;
		    }
		    else
		    {		
		        // Any other result, such as an unknown package or differing signatures, is logged
		        // by its numeric code and yields false.
		        Log.i(packageName, "LF " + ret);
		    }
		} 
		catch (Exception ex) 
		{
		    Log.e(packageName, "LF: " + ex.getMessage());
		}
	    return false;
    }

    public static String getFileSha1(Context ctx, String filePath) 
    {
        MessageDigest md = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DigestInputStream dis = null;
        String encoded = null;

        try 
        {
            // Create a digest of the file's contents using the SHA-1 algorithm
            md = MessageDigest.getInstance("SHA1");
            fis = new FileInputStream(filePath);
            bis = new BufferedInputStream(fis);
            dis = new DigestInputStream(bis, md);
            byte[] buf = new byte[256];
            // Each read through the digest stream feeds md, so the loop only drains the file until
            // read returns -1.
            while (dis.read(buf) >= 0) 
            { 
            	;
            }
            byte[] digest = md.digest();
            // Convert raw digest (byte[]) into a readable string in hexadecimal format
            Formatter fmt = new Formatter();
            for (byte sha : digest) 
            {
                // A byte formatted with %x is taken as unsigned, so -1 gives ff and 10 gives 0a;
                // the 20 bytes of a SHA-1 digest make 40 characters.
                fmt.format("%02x", sha);
            }
            encoded = fmt.toString();
        } 
        catch (Exception e) 
        {
            // On any failure encoded stays null, and null is returned.
            Log.e(ctx.getPackageName(), "LCS: " + e.getMessage());
        } 
        finally 
        {
            // Close all I/O streams
            // Any exceptions on closing are ignored
            try 
            {
                if (dis != null)
                {
                	// Closing dis also closes the streams it wraps, so the later closes only
                	// repeat it.
                	dis.close();
                }
                if (bis != null)
                {
                	bis.close();
                }
                if (fis != null) 
                {
                	fis.close();
                }
            } 
            catch (Exception e) 
            {
            }
        }
        return encoded;
    }

    // Returns the source dir for the package pkgName
    // The method uses the package manager as the provider of information
    public static String getSourceDir(Context context, String pkgName) 
    {
        final PackageManager pm = context.getPackageManager();
        String sourceDir = null;
        try 
        {
        	PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            // Returns null when no package has this name.
            if (pi != null)
            {
            	sourceDir = pi.applicationInfo.sourceDir;
            }
        } 
        catch (PackageManager.NameNotFoundException nnfEx) 
        {
        }
        return sourceDir; 
    }
}
