import java.io.File;

/**
 * Where the programs keep their files: the user's home folder and the .jmcad folder in it.
 */
public class JMCADSystemProperties {
	public static String user_home = System.getProperty("user.home");

	/** Makes user_home/.jmcad, where the file choosers open and the log is kept. */
	public static void checkInstall() {
		// The result of mkdirs is ignored. An existing folder is left unchanged, so this can run
		// at every start.
		new File(user_home, ".jmcad").mkdirs();
	}

	/**
	 * The name itself when that file exists, else the file of that name in user_home/.jmcad when
	 * it exists, else null.
	 */
	public static String findFile(String name) {
		// A relative name is checked against the working directory before the .jmcad folder.
		if (new File(name).exists())
			return name;
		File f = new File(user_home + File.separatorChar + ".jmcad", name);
		return f.exists() ? f.getPath() : null;
	}
}
