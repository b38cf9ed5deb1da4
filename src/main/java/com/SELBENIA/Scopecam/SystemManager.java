/*
 * Pipes one command into a su shell and reports success from the shell's exit code. The stream and
 * the process are always released, whether or not the command ran.
 */
package com.SELBENIA.Scopecam;

import java.io.DataOutputStream;

/**
 * Runs commands with root rights, as the native capture path needs for /dev/video*.
 */
public class SystemManager {

	/**
	 * Runs command in a root shell (su). True when it exits 0; false when su is missing or the
	 * command fails.
	 */
	public static boolean RootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// The trailing exit ends the shell once the command has run, so waitFor returns with
			// its status instead of blocking.
			os.writeBytes(command + "\nexit\n");
			os.flush();
			return process.waitFor() == 0;
		} catch (Exception e) {
			return false;
		} finally {
			Util.closeSilently(os);
			if (process != null)
				process.destroy();
		}
	}
}
