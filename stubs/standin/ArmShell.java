/*
 * STAND-IN for the shell of an ARM controller (see Controllers): it reads the command lines that
 * the program writes and answers plainly as the device would. It is not a shell.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

class ArmShell implements Command, Runnable {
	private final Controllers.Controller controller;
	private InputStream in;
	private OutputStream out;
	private ExitCallback exit;

	ArmShell(Controllers.Controller controller) {
		this.controller = controller;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public void setErrorStream(OutputStream err) {
	}

	public void setExitCallback(ExitCallback exit) {
		this.exit = exit;
	}

	public void start(ChannelSession channel, Environment env) {
		new Thread(this, "stand-in shell").start();
	}

	public void destroy(ChannelSession channel) {
	}

	public void run() {
		try {
			BufferedReader lines = new BufferedReader(new InputStreamReader(in));
			PrintStream answers = new PrintStream(out, true);
			String line;
			while ((line = lines.readLine()) != null && !line.trim().equals("exit")) {
				String answer = answer(line.trim());
				Controllers.say("SSH " + controller.ip + " $ " + line.trim() + " -> " + answer);
				answers.print(answer + "\n");
				answers.flush();
			}
		} catch (Exception e) {
			Controllers.say("SSH shell " + e);
		}
		exit.onExit(0);
	}

	private String answer(String line) {
		if (line.startsWith("rpm -i ")) {
			String path = line.substring(7);
			File rpm = new File(controller.root, path);
			return rpm.isFile() ? "Installed package " + rpm.getName() + " (" + rpm.length() + " bytes)"
					: "error: open of " + path + " failed: No such file or directory";
		} else if (line.startsWith("/tmp/rpm/rpm_post_install ")) {
			String model = line.substring(26).replaceAll("^'|'$", "");
			return "Post-install for model " + model + " done";
		} else if (line.equals("/sbin/changeover")) {
			return "Changeover: the next start runs the other firmware bank";
		} else if (line.equals("/sbin/rollback")) {
			return "Rollback: the next start runs the previous firmware";
		}
		return "sh: " + line.split(" ")[0] + ": not found";
	}
}
