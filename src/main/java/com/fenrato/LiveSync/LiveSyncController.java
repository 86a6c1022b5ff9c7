/*
 * Reads the command file that a sync places under the app's external files directory, deletes it,
 * and runs each line through the matching registered command in file order. executeCommandLine
 * splits a line into quote-aware tokens, strips surrounding quotes and dispatches by
 * case-insensitive name. Commands report their effects through the single static LiveSyncEvents
 * handler, which may be null.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LiveSyncController {
	/**
	 * Also reported by the supported-check receiver as its result code.
	 */
	public static final int protocolVersion = 3;
	private static LiveSyncEvents liveSyncEventsHandler;
	private static final String commandsFileName = "telerik.livesync.commands";
	private static final int androidNApiLevel = 24;
		
	private static LiveSyncCommands.Command[] commands = { 
		new LiveSyncCommands.DeployProjectCommand(), 
		new LiveSyncCommands.ReloadStartViewCommand(), 
		new LiveSyncCommands.RefreshCurrentViewCommand(), 
		new LiveSyncCommands.RestartApplicationCommand(), 
		new LiveSyncCommands.CreateDirectoryCommand(), 
		new LiveSyncCommands.DeleteDirectoryCommand(), 
		new LiveSyncCommands.RenameDirectoryCommand(), 
		new LiveSyncCommands.CopyFileCommand(), 
		new LiveSyncCommands.DeleteFileCommand(), 
		new LiveSyncCommands.RenameFileCommand(),
		new LiveSyncCommands.SyncFilesCommand()
	};	
	
	public static void setLiveSyncEventsHandler(LiveSyncEvents eventHandler) {
		LiveSyncController.liveSyncEventsHandler = eventHandler;
	}
	
	public static LiveSyncEvents getLiveSyncEventsHandler() {
		return LiveSyncController.liveSyncEventsHandler;
	}
	
	public static File getSourceRootDir(Context context) {
		// A fixed-name folder under the external files directory holds the incoming files and the
		// command file.
		File sourceRootDir = new File(context.getExternalFilesDir(null), "12590FAA-5EDD-4B12-856D-F52A0A1599F2");
		return sourceRootDir;
	}

	public static File getProjectDir(Context context) throws Exception {
		boolean isCordovaProject = UrlUtil.isCordovaProject(context);
		// Cordova projects use the Bootstrapper's project directory, and other projects use the
		// internal files directory.
		File mainProjectDir = isCordovaProject ? Bootstrapper.getCordovaProjectDir(context) : context.getFilesDir();
		return mainProjectDir;
	}
	
	public static void resetProjectDir(Context context, File projectDir) throws Exception {
		if(UrlUtil.isCordovaProject(context)) {
			FileUtil.resetCordovaProjectDir(projectDir);
		}
	}
	
	public static void execute(Context context) throws Exception {
		File sourceRootDir = getSourceRootDir(context);
			
		if(Build.VERSION.SDK_INT >= androidNApiLevel) {
			// Fix file/directory permissions  
			ChildProcess.exec("chmod -R 777 " + sourceRootDir.getPath());
		}
		
		File commandsFile = new File(sourceRootDir, commandsFileName);
		List<String> commandLines = getCommandLines(context, commandsFile);
		
		// The file is deleted after being read and before any command runs, so the batch is
		// consumed even when a command throws and stops the remaining lines.
		if(commandsFile.exists()) {
			commandsFile.delete();
		}
		
		for (String cmdLine : commandLines) {	
			executeCommandLine(context, cmdLine);
		}
	}
	
	public static void executeCommandLine(Context context, String commandLine) throws Exception{
		
		// Splits on runs of spaces followed by an even number of quotes up to the end of the line,
		// which means spaces outside quotes: CopyFile "a b.js" c.js gives CopyFile, "a b.js" and
		// c.js.
		String[] tokens = commandLine.split("[ ]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		String commandName = tokens[0];
		
		// Get rid of leading and trailing quotes on the arguments
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			
			// A token starting with a quote loses its first and last character, so "a b.js"
			// becomes a b.js.
			if(token.startsWith("\"")) {
				tokens[i] = token.substring(1, token.length()-1);
			}
		}
		
		LiveSyncCommands.Command command = null;
		
		for (LiveSyncCommands.Command com : commands) {
			if (com.getName().equalsIgnoreCase(commandName)) {
				command = com;
				break;
			}
		}

		if (command == null) {
			throw new Exception("Unknown command: " + commandLine);
		}

		command.execute(context, tokens);
	}
	
	private static List<String> getCommandLines(Context context, File commandsFile) throws FileNotFoundException, IOException {
	
		List<String> commandLines = new ArrayList<String>();
		
		BufferedReader br = null;
		try {
			// The file must exist; otherwise FileReader throws FileNotFoundException before any
			// command runs.
			br = new BufferedReader(new FileReader(commandsFile));

			String line = null;
			while ((line = br.readLine()) != null) {
				// Blank lines and lines whose first character is # are skipped; kept lines are not
				// trimmed.
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;

				commandLines.add(line);
			}
		} finally {
			if (br != null)
				br.close();
		}
		
		return commandLines;
	}
	
	// This interface characterizes the various event that the LiveSync application
	// might throw (moving files from the external storage to the internal storage, 
	// refreshing the WebView and etc.). Anyone interested in knowing about this
	// passes an implementation of this interface. 
	public interface LiveSyncEvents {
		public void onBeforeDeployProject(File projectDir) throws Exception;
		public void onReloadStartView() throws Exception;
		public void onRefreshCurrentView() throws Exception;		
		public void onRestartApplication() throws Exception;
		public void onCreateDirectory(File newDir) throws Exception;
		public void onDeleteDirectory(File dir) throws Exception;
		public void onRenameDirectory(File src, File dest) throws Exception;
		public void onCopyFile(File srcFile, File destFile) throws Exception;
		public void onDeleteFile(File file) throws Exception;
		public void onRenameFile(File src, File dest) throws Exception;
		public void onMoveDirectory(File oldLiveSyncDir, File mainProjectDir) throws Exception;
	}
}
