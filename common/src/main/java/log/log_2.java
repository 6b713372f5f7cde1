package log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * Appends lines, each with the date and time, to jmcad.log in user_home/.jmcad.
 */
public class log_2 {
	public void put(String line) {
		// The true flag appends. If the .jmcad folder is missing, the open throws and the line is
		// lost after the trace is printed.
		try (FileWriter w = new FileWriter(new File(System.getProperty("user.home") + File.separatorChar + ".jmcad", "jmcad.log"), true)) {
			w.write(new Date() + "\t" + line + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
