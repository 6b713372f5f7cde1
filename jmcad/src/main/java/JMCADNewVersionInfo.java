import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Background check that compares the newest version found in a remote listing with the running
 * version.
 */
public class JMCADNewVersionInfo extends Thread {
	String version;
	public JMCADNewVersionInfo(String version) {
		this.version = version;
	}

	public void run() { 
		String s = "";
		try{
			// The network check starts only 30 seconds after start(). An interrupt ends the thread
			// without checking.
			sleep(30000);
			InputStream in = new URL("ftp://ftp.heanet.ie/disk1/sourceforge/j/project/jm/jmcad/JMCAD/").openConnection().getInputStream();
			int c;
			while((c = in.read()) != -1) {
				s += (char)c; 
			}
			in.close();
			StringTokenizer st = new StringTokenizer(s," \t\n");
			// Tokens that do not parse count as 0, so an empty listing never triggers the prompt.
			int lastVersion = 0;
			int currentVersion = getVersion(version);
			while (st.hasMoreTokens()){
				lastVersion = Math.max(lastVersion, getVersion(st.nextToken()));
			}
			System.out.println("New JMCAD Version: "+lastVersion);
			System.out.println("Current JMCAD Version: "+currentVersion);
			if (lastVersion>currentVersion && JOptionPane.showConfirmDialog(null, 
			ResourceBundle.getBundle("JMCAD_Internationalize").getString("A_new_version_JMCAD_is_available!")+"\n"+
			ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open_site_for_downloading?"),
			ResourceBundle.getBundle("JMCAD_Internationalize").getString("A_new_version_JMCAD_is_available!"),
			JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION){
				try{Desktop.getDesktop().browse(new URI("http://sourceforge.net/project/showfiles.php?group_id=216987"));} catch(Exception e){}
			}
		} catch(Exception e) {
		}
		return;
	}
	/**
	 * Drops letters, dashes and dots, then ranks the first number above the second. For example,
	 * "jmcad-1.2.zip" gives 10002, above "jmcad-0.145.zip" (145). Null input, input with no dot,
	 * or fewer than two numbers gives 0.
	 */
	private int getVersion(String s) {
		int v = 0;
		try {
			if (s.indexOf('.')!=-1) {
				// strip the name, extension and other letters, keeping the two version number parts
				StringTokenizer st = new StringTokenizer(s,"jmcadJMCAD-.zipZIPtTrRlLwWnNeEbBqQyYuUoOsSfFgGhHkKxXvV \t\n");
				String s1 = st.nextToken();
				String s2 = st.nextToken();
				v = Integer.parseInt(s1) * 10000 + Integer.parseInt(s2);
			}
		} catch(Exception e) {System.out.println("JMCADNewVersionInfo: "+e);System.out.println(s);}
		return v;
	}
}
