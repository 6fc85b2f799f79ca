/*
 * Loads a configuration through Open3Config and prints every client and server section to standard
 * output, one labelled block per section. The constructor does all the work, so creating an
 * instance runs the test. main takes the file from the first argument, or falls back to config.xml
 * when none is given. printProps accepts any object and decides how to walk it from its runtime
 * type.
 */
package org.pelrenor.jms.test;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.pelrenor.xstp.base.ClientConfiguration;
import org.pelrenor.xstp.base.Configuration;
import org.pelrenor.xstp.base.ServerConfiguration;
import org.pelrenor.xstp.config.Open3Config;

public class ConfigTest {

	public ConfigTest() {
		this("config.xml");
	}

	public ConfigTest(String configFile) {
		Configuration config = new Open3Config(configFile);

		// Client Tests
		ClientConfiguration cConfig = config.getClientConfig();
		ServerConfiguration sConfig = config.getServerConfig();

		System.out.println("------------------CLIENT CONFIG----------------");
		printProps((Object) cConfig.getCommunicationConfig(), "comm-config");
		printProps((Object) cConfig.getErrorLogConfig(), "err-config");
		printProps((Object) cConfig.getJMSConfig(), "jms-config");
		printProps((Object) cConfig.getMessageConfig(), "message-config");
		printProps((Object) cConfig.getServerConnections(), "server-config");

		System.out.println("------------------SERVER CONFIG----------------");
		printProps((Object) sConfig.getCommunicationConfig(), "comm-config");
		printProps((Object) sConfig.getCredentials(), "creds");
		printProps((Object) sConfig.getDestinationConfig(), "dest-config");
		printProps((Object) sConfig.getDestinations(), "dests");
		printProps((Object) sConfig.getDurableConfig(), "durable-config");
		printProps((Object) sConfig.getErrorLogConfig(), "error-config");
		printProps((Object) sConfig.getJDBCConnectionConfig(), "jdbc-config");
		printProps((Object) sConfig.getMonitorConfig(), "monitor-config");
		printProps((Object) sConfig.getPersistenceConfig(), "pers-config");
		printProps((Object) sConfig.getStartupConfig(), "startup-config");
	}
			
	/**
	 * Properties and Hashtable sections print as aligned key = value lines. A Vector prints one
	 * element per line with no key. Anything else, including null, prints "Null properties" and
	 * returns. Keys are cast to String, so a map holding any other key type fails at that cast.
	 */
	public void printProps(Object props, String id) {
		System.out.println("\n=======" + id + "======");

		Enumeration p = null;
		Enumeration k = null;

		if (props instanceof Properties) {
			p = ((Properties) props).elements();
			k = ((Properties) props).keys();

		} else if (props instanceof Hashtable) {
			p = ((Hashtable) props).elements();
			k = ((Hashtable) props).keys();

		} else if (props instanceof Vector) {
			p = ((Vector) props).elements();

		}

		if (p == null) {
			System.out.println("Null properties");
			return;
		}
		
		while(p.hasMoreElements()) {
			if (k==null) {
				System.out.println(p.nextElement());
			} else {
				// Keys and values each advance by one call per pass, which relies on both
				// enumerations walking the table in the same order.
				String key = (String) k.nextElement();
				String tabs = new String();
				// Pads the key to a column with tabs. A 5-character key gets 4 - 0 = 4 tabs and a
				// 17-character key gets 4 - 2 = 2. A key of 32 or more characters gets none,
				// because the loop does not run once t <= 0.
				int t = 4 - key.length()/8;
				for (; t>0; t--) {
					tabs += "\t";
				}
				System.out.println(key + tabs + " =\t" + p.nextElement());
			}
		}
	}

	
	/**
	 *	@param args the command line arguments
	 */
	public static void main (String args[]) {
		ConfigTest test = null;
		
		if (args.length > 0) {
		
			test = new ConfigTest(args[0]);

		} else {
			test = new ConfigTest();
		}
		
	}

}
