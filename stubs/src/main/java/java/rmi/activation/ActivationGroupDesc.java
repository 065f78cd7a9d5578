// Stand-in for the java.rmi.activation API that JDK 17 removed: the called members only, no rmid.
package java.rmi.activation;

import java.util.Properties;

public final class ActivationGroupDesc {
	private final Properties props;
	private final CommandEnvironment env;

	public ActivationGroupDesc(Properties overrides, CommandEnvironment cmd) {
		this.props = overrides;
		this.env = cmd;
	}

	public Properties getPropertyOverrides() {
		return props;
	}

	public CommandEnvironment getCommandEnvironment() {
		return env;
	}

	public static class CommandEnvironment {
		private final String command;
		private final String[] options;

		/**
		 * Keeps argv as passed, null included; the JDK copies it and maps null to empty.
		 */
		public CommandEnvironment(String cmdpath, String[] argv) {
			this.command = cmdpath;
			this.options = argv;
		}

		public String getCommandPath() {
			return command;
		}

		public String[] getCommandOptions() {
			return options;
		}
	}
}
