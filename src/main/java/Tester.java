/*
 * Entry point that builds a UniSplash window from a product label, a remote update URL, the
 * working directory with a trailing separator, proxy settings and a version string, shows it, and
 * prints the stack trace of any exception.
 */
import NORDEREX.Forms.UniSplash;

public class Tester {
	public static void main(String[] args) {
		try {
			String webPath = "http://www.acmesoft.example/ubterm/Software/UniJack/update/";	
			String prodName = "UniJack";
			String[] proxyParms={"","","proxyuser","proxypass"};

			UniSplash splash = new UniSplash(null,prodName+"~Version 1.3",webPath,System.getProperty("user.dir")+System.getProperty("file.separator"),proxyParms,"1.3");
			splash.setVisible(true);
		} catch (Exception exc){
			exc.printStackTrace();
		}
	}
}
