package com.pelviria.roastingintelligence.system;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Restarts with the same java command, class path and arguments. A small waiter process starts the
 * new instance only after this one has ended, because the running instance holds the lock file.
 */
public class JavaSystemSupport implements SystemSupport {
	private static final Log _log = LogFactory.getLog(JavaSystemSupport.class);

	@Override
	public void restart() throws Exception {
		String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
		File cmdline = new File("/proc/self/cmdline");

		List<String> command = new ArrayList<>();
		if (cmdline.canRead()) {
			// Linux: the exact command line, arguments separated by NUL
			command.addAll(Arrays.asList(new String(Files.readAllBytes(cmdline.toPath())).split("\0")));
		} else {
			command.add(java);
			command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.addAll(Arrays.asList(System.getProperty("sun.java.command").split(" ")));
		}

		List<String> waiter = new ArrayList<>(List.of(java, "-cp",
				new File(JavaSystemSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				Waiter.class.getName(), String.valueOf(ProcessHandle.current().pid())));
		waiter.addAll(command);
		_log.info("Restarting: " + command);
		new ProcessBuilder(waiter).inheritIO().start();
	}

	/**
	 * Waits for the process given as first argument to end, then runs the remaining arguments as a
	 * command. It uses JDK classes only, as it runs with this class's location as class path.
	 */
	public static class Waiter {
		public static void main(String[] args) throws Exception {
			ProcessHandle.of(Long.parseLong(args[0])).ifPresent(process -> process.onExit().join());
			new ProcessBuilder(Arrays.copyOfRange(args, 1, args.length)).inheritIO().start();
		}
	}
}
