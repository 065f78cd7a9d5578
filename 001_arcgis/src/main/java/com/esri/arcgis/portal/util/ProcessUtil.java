/*
 * Keeps pid files for processes in a pids directory, starts commands whose merged output is
 * forwarded by a Pipe, stops processes by pid or by name, finds Java processes by command line,
 * and runs commands to capture their output. The pids directory and a table of fixed strings are
 * set once when the class loads, and the methods share them. The table supplies file-name
 * suffixes, markers and command words. Stopping uses a tool under the framework directory on
 * Windows and a fixed command elsewhere; every stop method waits for that command and returns its
 * exit code.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessUtil {
	/**
	 * Set once by the static block; it is the directory used by the one-argument writePidFile and
	 * deletePidFile.
	 */
	private static String pidsDirectory = null;
	
	// Encoded string table, decoded once when the class is loaded.
	private static final String[] STRINGS;
	
	
	static {
		
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"" };
		
		STRINGS = new String[encoded.length];
		
		for (int i = 0; i < encoded.length; i++)
			STRINGS[i] = decode(encoded[i]);
		
		// A failure here is wrapped in a RuntimeException, so the class fails to initialize rather
		// than running with no pids directory.
		try {
			pidsDirectory = PathFinder.getPidsDir(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Each character is XORed with a key picked by its position mod 5, so the keys repeat every
	 * five characters; positions 2 and 7 share one key because 7 % 5 = 2. The result is interned,
	 * so equal strings share one instance.
	 */
	private static String decode(String encoded) {
		
		char[] chars = encoded.toCharArray();
		
		for (int i = 0; i < chars.length; i++) {
			
			int key;
			
			switch (i % 5) {
			case 0:
				key = 64;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 26;
				break;
			}
			
			chars[i] = (char) (chars[i] ^ key);
		}
		
		return new String(chars).intern();
	}
	
	
	public static String getProcessID() {

		// The pid is taken as the first piece of the runtime name; a null name is returned as
		// null.
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
		
		try {
			return runtimeName != null ? runtimeName.split("", 0)[0]
					: runtimeName;
		} catch (NumberFormatException nfe) {
			
			throw nfe;
		}
	}
	
	
	public static String writePidFile(String path_to_ps) throws Exception {
		return writePidFile(path_to_ps, pidsDirectory);
	}

	/**
	 * The file is pidsDir, a separator, the pid and a suffix. createNewFile leaves an existing
	 * file in place, and a null or empty path_to_ps leaves the file as it is. Otherwise path_to_ps
	 * is written through FileUtil with the true flag. The pid is returned in every case that does
	 * not throw.
	 */
	public static String writePidFile(String path_to_ps, String pidsDir) throws Exception {

		String pid = getProcessID();
		
		File file = new File(pidsDir + File.separator + pid + STRINGS[0]);
		
		try {
			
			file.createNewFile();
			
			if (path_to_ps == null)
				return pid;
			
			if (path_to_ps.equals(""))
				return pid;
			
			FileUtil.writeStringToFile(file.getCanonicalPath(), path_to_ps, true);
		
		} catch (Exception e) {
			
			throw e;
		}

		return pid;
		
	}

	
	public static boolean deletePidFile() {
		return deletePidFile(pidsDirectory);
	}

	/**
	 * This returns true when no file exists, and otherwise whatever File.delete reports.
	 */
	public static boolean deletePidFile(String pidsDir) {
		
		String pid = getProcessID();
		
		File file = new File(pidsDir + File.separator + pid + STRINGS[28]);
		
		try {
			
			if (file.exists()) {
				
			return file.delete();
		
			}

			return true;

		} catch (NumberFormatException nfe) {

			throw nfe;
		}
	}
	
	
	/**
	 * Defaults to a Pipe that is marked daemon and writes to System.out.
	 */
	public static Pipe execProcess(String programHome, String programCommand, String[] params)
			throws Exception {
		
		return execProcess(programHome, programCommand, params, true);
	}
	
	/**
	 * The process is started and left running. Its output, with stderr merged in by the builder,
	 * is copied to outputStream by the Pipe on its own thread. The daemon flag is set on the Pipe
	 * before it starts, and the Pipe is returned so callers can join it.
	 */
	public static Pipe execProcess(String programHome, String programCommand,
			String[] params, boolean makeDaemon,
			OutputStream outputStream) throws Exception {

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(
				programHome, programCommand, params);
		Process p = pb.start();
		
		Pipe pipe = new Pipe(p.getInputStream(), outputStream);
		
		pipe.setDaemon(makeDaemon);
		pipe.start();
		
		return pipe;
	}

	public static Pipe execProcess(String programHome, String programCommand,
			String[] params, boolean makeDaemon) throws Exception {

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(
				programHome, programCommand, params);
		Process p = pb.start();
		
		Pipe pipe = new Pipe(p.getInputStream(), System.out);
		
		pipe.setDaemon(makeDaemon);
		pipe.start();
		
		return pipe;
	}
	
	
	/**
	 * The builder runs in programHome with stderr merged into stdout. On Windows the command is
	 * wrapped in two fixed words and an empty argument, and another empty argument goes last. On
	 * other systems the command runs directly, followed by params. A null params adds no
	 * arguments.
	 */
	public static ProcessBuilder generateShellProcessBuilder(
			String programHome, String programCommand, String[] params) {
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(new File(programHome));
		pb.redirectErrorStream(true);

		List<String> cmd = new ArrayList<String>();

		try {
		
			if (OSUtil.isWindows()) {
				
				cmd.add(STRINGS[30]);
				cmd.add(STRINGS[29]);
				cmd.add("");
				cmd.add(programCommand);
				
				} else {
					
					cmd.add(programCommand);
				}
		
		if (params != null) {
			
			for (String s : params)
				cmd.add(s);
		}
		
		if (OSUtil.isWindows()) {
			
			cmd.add("");
		}
		
		} catch (NumberFormatException nfe) {
		
			throw nfe;
		}
		
		pb.command(cmd);

		return pb;
	}
	
	/** The 3-argument builder, run in the environment given as well. */
	public static ProcessBuilder generateShellProcessBuilder(String programHome, String programCommand,
			String[] params, Map<String, String> env) {
		ProcessBuilder pb = generateShellProcessBuilder(programHome, programCommand, params);
		// The entries are added to the environment the builder inherited, and they replace any
		// entries with the same keys.
		pb.environment().putAll(env);
		return pb;
	}

	/** @return the pids of the Java processes whose command line holds the text; none for an empty text */
	public static ArrayList<Integer> getJAVAProcessPIDUsingCommandLine(String text) {
		ArrayList<Integer> pids = new ArrayList<Integer>();
		ProcessHandle.allProcesses().forEach(p -> {
			String command = p.info().command().orElse("");
			// Processes whose command cannot be read give "" and are skipped. Matching is on the
			// executable's base name starting with "java", so "javaw" also matches. An empty text
			// yields an empty list, and a null text throws.
			if (!text.isEmpty() && new File(command).getName().startsWith("java") && p.info().commandLine().orElse("").contains(text)) {
				pids.add((int) p.pid());
			}
		});
		return pids;
	}

	public static boolean isProcessAlive(int pid) {
		// A pid with no visible process handle gives false.
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	/** @return the pid file of a process, named like the one {@link #writePidFile} writes */
	public static File getPidFile(String pid, String pidsDir) {
		return new File(pidsDir + File.separator + pid + STRINGS[0]);
	}

	/** Writes the pid file of a platform service's process; it holds the service's name. */
	public static void writePidFileForPlatformService(String pid, String name, String pidsDir) throws Exception {
		FileUtil.writeStringToFile(getPidFile(pid, pidsDir).getPath(), name, true);
	}

	/** Stops the process as {@link #kill(int, String)} does. */
	public static int kill(int process, String pathProperty, String pkillPath) throws Exception {
		// pkillPath is not used.
		return kill(process, pathProperty);
	}

	public static void waitForProcessExec(ProcessBuilder pb)
			throws IOException, InterruptedException {

		Process process = pb.start();
		
		Pipe pipe = new Pipe(process.getInputStream(), System.out);
		pipe.start();
		
		// The method waits for the process and then joins the Pipe, so all output has been
		// forwarded before it returns.
		process.waitFor();
		pipe.join();
	}

	public static Process waitForProcessExec(ProcessBuilder pb,
			OutputStream writeTo) throws IOException, InterruptedException {
		Process process = pb.start();
		Pipe pipe = new Pipe(process.getInputStream(), writeTo);
		pipe.start();

		process.waitFor();
		pipe.join();
		
		return process;
		
	}
	
	
	/**
	 * The pids directory must exist, because listFiles returns null for a missing directory. A
	 * file whose name holds any of three markers gives its content as a pid. Otherwise a name
	 * ending in the suffix, compared in lower case, gives the name with a marker removed. Each
	 * collected file is deleted before the kill runs. After the pids are stopped, a process named
	 * by a fixed word (with a Windows suffix added on Windows) is stopped, using a system property
	 * as the path argument.
	 */
	public static void killProcessesFromPidFiles() throws Exception {
		
		String pidPath = PathFinder.getPidsDir(false);
		
		File pidsDirFile = new File(pidPath);
		File [] files = pidsDirFile.listFiles();
		List<String> pids = new ArrayList<String>();
		
		try {
			for (File file : files) {
		
			String content = null;
			
			if (file.getName().contains(STRINGS[15]) || file.getName().contains(STRINGS[12]) || file.getName().contains(STRINGS[16]))
				content = FileUtil.readFileAsString(file.getAbsolutePath());
			else if (StringUtil.normalize(file.getName(), StringUtil.LOWER).endsWith(STRINGS[11])) {
			
				content = file.getName().replace(STRINGS[10], "");
				
			}
			
				
				if (content != null) {
					
					pids.add(content);
					file.delete();
				}
			
			
		}
		
		} catch (Exception e) {
			
			throw e;
		}
		
		ProcessUtil.killPids(pids);
		
		String propKey = System.getProperty(STRINGS[13]);
		String skill = STRINGS[14];
		
		if (OSUtil.isWindows())
			skill += STRINGS[17];
		
		ProcessUtil.kill(skill, propKey);
	}
	
	
	/**
	 * An empty list returns 0 and runs nothing, and so does a missing tool on Windows. Non-numeric
	 * entries are skipped. On Windows each pid is a separate argument. On other systems all the
	 * pids go into one final argument string; for ["12", "x", "34"] it is STRINGS[27] + " 12 34".
	 */
	private static int killPids(List<String> pids) throws Exception {
		
		try {
			if (pids.size() <= 0)
				return 0;
		} catch (NumberFormatException nfe) {
			
			throw nfe;
		}
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.redirectErrorStream(true);
		

		ArrayList<String> cmd = new ArrayList<String>();
		String args = "";
		
		if (OSUtil.isWindows()) {
			
			String pskill = PathFinder.getFrameworkDir() + File.separator
					+ STRINGS[20] + File.separator + STRINGS[25];
			
			File pskillFile = null;
			
			try {
			pskillFile = new File(pskill);
			
			if (pskillFile.exists() == false) {
				
				return 0;
			}
			
			} catch (NumberFormatException nfe) {
				
				throw nfe;
			}
			cmd.add(pskill);
			cmd.add(STRINGS[22]);
			cmd.add(STRINGS[23]);
			cmd.add(STRINGS[21]);
			
		} else {
				cmd.add(STRINGS[24]);
				cmd.add(STRINGS[26]);
				args = STRINGS[27];
			}
		
		for (String process : pids) {
			
			try {
			Integer.valueOf(process);
			
			if (OSUtil.isWindows()) {
			
				cmd.add(process);
			
			} else {
			
				args += " " + process;
			}
			
			} catch(NumberFormatException nfe) {
			
			// skip entries that are not numeric pids
			continue;
			}
		}

		try {
			// Only the non-Windows command takes the combined string, and it is added after every
			// pid has been appended.
			if (OSUtil.isWindows() == false)
				cmd.add(args);
		} catch (NumberFormatException nfe) {
			
			throw nfe;
		}

		pb.command(cmd);

		Process p = pb.start();

		return p.waitFor();
	}
	
	
	/**
	 * On Windows this returns 0 without doing anything if the tool file is missing. On other
	 * systems the last argument is one string: a fixed word, then a fixed word plus pathProperty
	 * when pathProperty is non-null, then a space and the process name.
	 */
	public static int kill(String process, String pathProperty) throws Exception {
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.redirectErrorStream(true);
		

		ArrayList<String> cmd = new ArrayList<String>();

		if (OSUtil.isWindows()) {
			
			String pskill = PathFinder.getFrameworkDir() + File.separator
					+ STRINGS[8] + File.separator + STRINGS[4];
			
			File psKill = null;
			
			try {
				
			psKill = new File(pskill);
			
			if (psKill.exists() == false)
				return 0;
			
			} catch (Exception e) {
				
				throw e;
			}
			
			cmd.add(pskill);
			cmd.add(STRINGS[1]);
			cmd.add(STRINGS[3]);
			cmd.add(STRINGS[7]);
			cmd.add(process);

		} else {
		
			cmd.add(STRINGS[9]);
			cmd.add(STRINGS[2]);
			
			String arg = STRINGS[6];
			
			if (pathProperty != null) {
				
	
				arg += STRINGS[5] + pathProperty;
			}
		
			arg += " " + process;
	
			cmd.add(arg);
		}
		
		pb.command(cmd);
		
		Process p = pb.start();
		
		int exitVal = -1;
		
		exitVal = p.waitFor();
		
		return exitVal;
	}
	

	
	
	/**
	 * Same pattern as the name-based kill, but with no path option, and the pid is appended
	 * directly to the fixed argument.
	 */
	public static int kill(int process, String pathProperty) throws Exception {
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.redirectErrorStream(true);
		
		ArrayList<String> cmd = new ArrayList<String>();

		if (OSUtil.isWindows()) {
			
			String pskill = PathFinder.getFrameworkDir() + File.separator
					+ STRINGS[31] + File.separator + STRINGS[34];
			File pskillFile = null;
			
			try {
			
			pskillFile = new File(pskill);
			
			if (pskillFile.exists() == false)
				return 0;
						
			} catch (Exception e) {
				
				throw e;
			}
			
			cmd.add(pskill);
			cmd.add(STRINGS[36]);
			cmd.add(STRINGS[37]);
			cmd.add(STRINGS[33]);
			cmd.add(String.valueOf(process));

		} else {
		
			cmd.add(STRINGS[32]);
			cmd.add(STRINGS[35]);
			
			String arg = STRINGS[38];
			
			arg += String.valueOf(process) + "";
	
			cmd.add(arg);
		}
		
		pb.command(cmd);
		Process p = pb.start();
		int exitVal = -1;
		exitVal = p.waitFor();
		return exitVal;
		
	}
	
	

	
	/**
	 * Returns quietly if the pids directory is missing. Every file is read, but a process is
	 * killed only when the content equals pathProperty ignoring case and the name ends with the
	 * suffix. The pid comes from the file name. A name that fails to parse throws and stops the
	 * loop. A failure to delete the file is printed and not thrown.
	 */
	public static void killProcessesFromPidFiles(String pathProperty) throws Exception {
		try {
		
			if (new File(PathFinder.getPidsDir(false)).exists() == false)
				return;
		
		} catch (Exception e) {
			
			throw e;
		}
		
		File pidsDirFile = new File(PathFinder.getPidsDir(false));
		File [] files = pidsDirFile.listFiles();
		
			for (File file : files) {
			String content = FileUtil.readFileAsString(file.getAbsolutePath());
				
				try {
					
					if (StringUtil.normalize(content, StringUtil.UPPER)
							.equalsIgnoreCase(
									StringUtil.normalize(pathProperty,
											StringUtil.UPPER))
							&& StringUtil.normalize(file.getName(),
									StringUtil.LOWER).endsWith(STRINGS[40])) {
						
						ProcessUtil.kill(
								Integer.parseInt(file.getName().replace(
										STRINGS[39], "")),
								null);

						try {

							file.delete();
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					
					throw e;
				}
			}	
	}
	
	/**
	 * Only the first line of stdout is parsed. Output of "42" returns 42, while "abc", no output
	 * at all (readLine gives null) or any failure to run returns ifNone.
	 */
	public static int runIntCommand(String[] cmd, int ifNone) {

		int integer = ifNone;

		String output;

		try {
			Process p = Runtime.getRuntime().exec(cmd);

			InputStream is = p.getInputStream();

			InputStreamReader isReader = new InputStreamReader(is);

			BufferedReader buffReader = new BufferedReader(isReader);

			output = buffReader.readLine();

			p.waitFor();

			buffReader.close();

			integer = Integer.parseInt(output);

		} catch (Exception e) {

			// fall back to the default value
		}

		return integer;
	}

	
	/**
	 * Runtime.exec(String) splits cmd on whitespace. Stdout and stderr are drained on two threads
	 * at once so neither pipe can fill and stall the process. Both threads are joined after
	 * waitFor so the lists are complete. The result is stdout lines then stderr lines in
	 * List.toString form, such as "[a, b]", or "" when there are no lines or anything fails.
	 */
	public static String runCommand(String cmd) {

		try {
			Process p = Runtime.getRuntime().exec(cmd);

			StreamLineReader cleanError = new StreamLineReader(p
					.getErrorStream(), STRINGS[18]);
			StreamLineReader cleanInput = new StreamLineReader(p
					.getInputStream(), STRINGS[19]);

			cleanError.start();
			cleanInput.start();

			p.waitFor();
			cleanError.join();
			cleanInput.join();

			List<String> lines = cleanInput.getLines();
			
			try {
				lines.addAll(cleanError.getLines());
			
				return lines.size() > 0 ? lines.toString() : "";
			
			} catch (Exception e) {
				
				throw e;
			}

			} catch (Exception e) {

				return "";
			}
	}
	

	/**
	 * Reads every line of one stream into a list on its own thread. getLines returns the list
	 * itself, so read it only after join.
	 */
	private static class StreamLineReader extends Thread {

		InputStream is;

		String type;

		StreamLineReader(InputStream is, String type) {

			this.is = is;
			this.type = type;
		}

		private List<String> lines = new ArrayList<String>();
		
		public List<String> getLines() {
			
			return lines;
		}

		@Override
		public void run() {
			
			BufferedReader bufferedReader = null;
			
			try {

				InputStreamReader isReader = new InputStreamReader(is);
				bufferedReader = new BufferedReader(isReader);
				
				String li = null;
				
				// An IOException ends reading but keeps the lines already read; the finally block
				// closes the reader either way.
				while ((li = bufferedReader.readLine()) != null) {

					lines.add(li);
				
				}

			} catch (IOException ioe) {

				// stop reading on I/O errors
			
			} finally {

				try {
					if (bufferedReader != null)
						bufferedReader.close();
				} catch (IOException e) {}
			}
		}
	}
}
