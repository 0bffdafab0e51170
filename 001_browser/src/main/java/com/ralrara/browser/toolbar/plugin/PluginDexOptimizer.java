/*
 * Runs a dex optimization step on plugin files by invoking a script through two native methods
 * from the pluginoptimizer library. init must run first. It loads the library, copies the script
 * from the app's assets into the files directory once, makes it executable and records its path,
 * which optimize then uses. optimize skips the work when the output file already exists. Otherwise
 * it reports success only when the script exits with 0 and the output file appears.
 */
package com.ralrara.browser.toolbar.plugin;

import android.content.ContextWrapper;

import com.ralrara.browser.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Optimizes plugin dex files using a wrapper script copied from the app assets.
 */
public class PluginDexOptimizer {

	private static final String TAG = PluginDexOptimizer.class.getName();
	private static final String SCRIPT_FILE_NAME = "dexopt-wrapper";
	private static final int INVALID = -1;

	private static String scriptFilePath;

	public static void init(ContextWrapper contextWrapper) {
		MLog.enable(TAG);

		try {
			// A load failure is only logged. The native calls then throw UnsatisfiedLinkError,
			// which their callers catch, leaving the exit code at INVALID.
			System.loadLibrary("pluginoptimizer");
		} catch (Throwable t) {
            MLog.e(TAG,t.getLocalizedMessage());
            MLog.e(TAG,"Could not load plugin optimizer lib",t);
		}
        File sfile = new File(contextWrapper.getFilesDir() ,SCRIPT_FILE_NAME);
        // The path is recorded even when the copy below fails, since optimize builds its command
        // from it.
        scriptFilePath = sfile.getAbsolutePath();
        if (!sfile.exists()) {
            // Both streams are closed when the copy fails too, and a partial copy is removed so
            // that the next run copies the script again.
            try (InputStream inputStream = contextWrapper.getAssets().open(SCRIPT_FILE_NAME);
                    OutputStream outputStream = new FileOutputStream(sfile)) {
                copyFile(inputStream, outputStream);
                outputStream.flush();
                // chmod runs only right after a fresh copy; when the script already exists this
                // step is skipped.
                setPermissions();
            } catch (Exception e) {
                MLog.e(TAG, "Error in copying script "+SCRIPT_FILE_NAME, e);
                sfile.delete();
            }
        } else {
            MLog.i(TAG,SCRIPT_FILE_NAME," exists");
        }
	}

	/**
	 * The output file merely existing counts as optimized; its content is not checked.
	 */
	public static boolean isOptimized(String outputFile) {

		File oFile = new File(outputFile);
		boolean exists = oFile.exists();
		if (exists) {
			MLog.i(TAG,"File "+outputFile+" is already optimized");
		} else {
			MLog.i(TAG,"File "+outputFile+" is not optimized");
		}
		return exists;
	}

	public static boolean optimize(String inputFile, String outputFile) {
		boolean result = true;
        MLog.i(TAG,"Optimizing: inputFile: "+inputFile+" outputFile: "+outputFile);
		// An existing output makes optimize return true without running the script.
		if (!isOptimized(outputFile)) {
			MLog.i(TAG,"DexOpt: executing shell script with input: ",inputFile+ " & output: ",outputFile);
            int st = INVALID;

			StringBuffer shellCmd = new StringBuffer();
            // The command is the script path, the input and the output separated by single spaces,
            // for example /files/dexopt-wrapper /p/in.apk /p/out.dex.
            shellCmd.append(scriptFilePath);
            shellCmd.append(" ");
            shellCmd.append(inputFile);
            shellCmd.append(" ");
            shellCmd.append(outputFile);

            try {
                st = runShellScript(MLog.getGlobalEnabled(), shellCmd.toString());
            }catch(Throwable t) {
                MLog.e(TAG, "Error in executing shell script: ", t);
            }
            MLog.i(TAG,"DexOpt: executeShellScript: Exit code: " + st);
			// INVALID (-1) remains when the native call throws, so that case also fails here.
			if (st != 0) {
				MLog.e(TAG,"dexoptWrapper conversion of "+inputFile+" failed in Shell Command with exit code: "+st);
				result = false;
			} else if(!new File(outputFile).exists()) {
				MLog.e(TAG,"dexoptWrapper conversion of "+inputFile+" failed to produce output file: "+outputFile);
				result = false;
			} else {
				MLog.i(TAG,"SUCCESSFULLY converted "+inputFile+" to "+outputFile);
			}
		}
		return result;
	}

    private static void setPermissions() {
        StringBuilder sb = new StringBuilder();
        sb.append("chmod 755 " + scriptFilePath);

        int st = INVALID;

        try {
            st = runShellCommand(MLog.getGlobalEnabled(), sb.toString());
        } catch (Throwable t) {
            MLog.e(TAG, "Error in executing shell command: ", t);
        }

        if (st != 0) {
            MLog.e(TAG,"setAllFilePermissions: Shell returned NON-ZERO result!");
        }
    }

	private static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Both methods receive MLog's global enabled flag and return an int that their callers treat
	 * as success only when it is 0.
	 */
	private native static int runShellScript(boolean enable, String commands);
	private native static int runShellCommand(boolean enable, String commands);
}
