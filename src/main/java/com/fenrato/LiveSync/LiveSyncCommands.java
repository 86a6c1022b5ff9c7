/*
 * Defines the commands a live-sync command file can contain. Each Command checks its argument
 * count, resolves the project directory, stores the tokens and then runs onExecuteCore. That
 * method does the file work through FileUtil and afterwards notifies the optional LiveSyncEvents
 * handler held by LiveSyncController. Path arguments go through createProjectFile, which rejects
 * any path that resolves outside the project directory.
 */
package com.fenrato.LiveSync;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class LiveSyncCommands {

	public static final class CommandNames {
		public static final String DeployProject = "DeployProject";
		public static final String ReloadStartView = "ReloadStartView";
		public static final String RefreshCurrentView = "RefreshCurrentView";
		public static final String RestartApplication = "RestartApplication";
		public static final String CreateDirectory = "CreateDirectory";
		public static final String DeleteDirectory = "DeleteDirectory";
		public static final String RenameDirectory = "RenameDirectory";
		public static final String CopyFile = "CopyFile";
		public static final String DeleteFile = "DeleteFile";
		public static final String RenameFile = "RenameFile";
		public static final String SyncFiles = "SyncFiles";
	}
	
	/**
	 * Instances are reused for every matching command line, so tokens and projectDir are
	 * overwritten on each execute and getArg is meaningful only during onExecuteCore.
	 */
	public static abstract class Command {
		// INSTANCE state
		private String[] tokens;
		private int requiredArgsCount;
		private String name;
		private File projectDir;

		public String getName(){
			return this.name;
		}
		
		/**
		 * The count check runs first, so a wrong argument count throws before any state changes or
		 * file work happens.
		 */
		public void execute(Context context, String[] commandTokens) throws Exception {
			verifyArgsCount(commandTokens);
			projectDir = LiveSyncController.getProjectDir(context);
			tokens = commandTokens;
			onExecuteCore(context);
		}

		protected abstract void onExecuteCore(Context context) throws Exception;

		protected File createProjectFile(String path) throws Exception{
			File file = new File(projectDir, path);
			// Resolve ".." segments before checking that the file stays inside the project directory
			String projectPath = projectDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Accepts the project directory itself or anything below it. Appending the separator
			// stops a sibling such as /data/files2 from passing a prefix test against /data/files.
			// ../x from /data/files resolves to /data/x and is rejected.
			if(!filePath.equals(projectPath) && !filePath.startsWith(projectPath + File.separator)) {
				throw new Exception("Security error - path: " + path + " points outside project directory");
			}
			
			return file;
		}
		
		/**
		 * Index 0 holds the command name, so the first argument is getArg(1).
		 */
		protected String getArg(int index) {
			return tokens[index];
		}
		
		private void verifyArgsCount(String[] tokens) throws Exception {
			// The token count includes the command name, so CopyFile with requiredArgsCount 2
			// needs exactly 3 tokens.
			if (requiredArgsCount != tokens.length - 1)
				throw new Exception("Command " + this.name + " requires " + requiredArgsCount + " parameters.");
		}

		protected Command(String name, int requiredArgsCount) {
			this.name = name;
			this.requiredArgsCount = requiredArgsCount;
		}
	}

	public static class DeployProjectCommand extends Command {
		protected DeployProjectCommand() {
			super(LiveSyncCommands.CommandNames.DeployProject, 1);
		}
		@Override
		public void onExecuteCore(Context context) throws Exception {			
			File projectDir = LiveSyncController.getProjectDir(context);
			if(UrlUtil.isCordovaProject(context)) {
				FileUtil.resetCordovaProjectDir(projectDir);
			}

			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onBeforeDeployProject(projectDir);
			}

			SyncFilesCommand.syncFiles(context);
			
			String argNewLiveSyncUrl = getArg(1);
			String newLiveSyncUrl =  UrlUtil.decodeUrlFromUrlScheme(context, argNewLiveSyncUrl);
            PersistenceSettings.persistLiveSyncUrl(context, newLiveSyncUrl);
		}
	}

	public static class RestartApplicationCommand extends Command {
		protected RestartApplicationCommand() {
			super(LiveSyncCommands.CommandNames.RestartApplication, 0);
		}
		
		public void onExecuteCore(Context context) throws Exception {
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onRestartApplication();
			}
		}
	}

	public static class ReloadStartViewCommand extends Command {
		protected ReloadStartViewCommand() {
			super(LiveSyncCommands.CommandNames.ReloadStartView, 0);
		}
		public void onExecuteCore(Context context) throws Exception {
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onReloadStartView();
			}
		}
	}

	public static class RefreshCurrentViewCommand extends Command {
		protected RefreshCurrentViewCommand () {
			super(LiveSyncCommands.CommandNames.RefreshCurrentView, 0);
		}
		
		public void onExecuteCore(Context context) throws Exception {
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onRefreshCurrentView();
			}
		}
	}

	public static class CreateDirectoryCommand extends Command {
		protected CreateDirectoryCommand() {
			super(LiveSyncCommands.CommandNames.CreateDirectory, 1);
		}
		public void onExecuteCore(Context context) throws Exception {
			// Creating a directory that already exists succeeds silently, and the handler is still
			// notified.
			File newDir = createProjectFile(this.getArg(1));	
			FileUtil.createDirectory(newDir);
			
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onCreateDirectory(newDir);
			}
		}
	}

	public static class DeleteDirectoryCommand extends Command {
		protected DeleteDirectoryCommand() {
			super(LiveSyncCommands.CommandNames.DeleteDirectory, 1);
		}
		public void onExecuteCore(Context context) throws Exception {
			File dir = createProjectFile(this.getArg(1));	
			// Removes the tree through DirectoryWalker; the handler receives the File resolved
			// under the project directory.
			FileUtil.deleteDirectoryRecursively(dir.getPath());
			
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onDeleteDirectory(dir);
			}
		}
	}

	public static class RenameDirectoryCommand extends Command {
		protected RenameDirectoryCommand() {
			super(LiveSyncCommands.CommandNames.RenameDirectory, 2);
		}
		public void onExecuteCore(Context context) throws Exception {
			// Parent directories of dest are not created here, unlike in RenameFileCommand, so
			// renaming into a missing folder makes renamePath throw.
			File src = createProjectFile(this.getArg(1));
			File dest = createProjectFile(this.getArg(2));
			FileUtil.renamePath(src, dest);
			
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onRenameDirectory(src, dest);
			}
		}
	}

	public static class CopyFileCommand extends Command {
		protected CopyFileCommand() {
			super(LiveSyncCommands.CommandNames.CopyFile, 2);
		}
		public void onExecuteCore(Context context) throws Exception {
			File sourceFile = createProjectFile(getArg(1));
			File destinationFile = createProjectFile(getArg(2));
			// Both ends are checked to stay inside the project. The destination is created or
			// overwritten, and copyFile closes the source stream.
			FileUtil.copyFile(sourceFile.getPath(), destinationFile.getPath());
			
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onCopyFile(sourceFile, destinationFile);
			}
		}
	}

	public static class DeleteFileCommand extends Command {
		protected DeleteFileCommand() {
			super(LiveSyncCommands.CommandNames.DeleteFile, 1);
		}
		public void onExecuteCore(Context context) throws Exception {
			File file = createProjectFile(getArg(1));
			// Deleting a file that does not exist is a no-op, yet the handler is still notified.
			FileUtil.deletePath(file);
			
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onDeleteFile(file);
			}
		}
	}
	
	public static class RenameFileCommand extends Command {
		protected RenameFileCommand () {
			super(LiveSyncCommands.CommandNames.RenameFile, 2);
		}
		public void onExecuteCore(Context context) throws Exception {
			File src = createProjectFile(getArg(1));
			File dest = createProjectFile(getArg(2));

			File destDirectory = dest.getParentFile();
			// Missing parent folders of the destination are created first, so renaming into a new
			// subfolder works. A failure reports both original arguments.
			if(!destDirectory.exists() && !destDirectory.mkdirs()){
				throw new IOException("Failed to RenameFile from: " + this.getArg(1) + " to: " + this.getArg(2));
			}

			FileUtil.renamePath(src, dest);
			
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onRenameFile(src, dest);
			}
		}
	}
	
	public static class SyncFilesCommand extends Command {
		protected SyncFilesCommand() {
			super(LiveSyncCommands.CommandNames.SyncFiles, 0);
		}
		
		/**
		 * Moves everything from the external source root into the project directory. SyncFiles and
		 * DeployProject share this code, and it ignores the tokens.
		 */
		public static void syncFiles(Context context) throws Exception {
			File projectDir = LiveSyncController.getProjectDir(context);
			File sourceDir = LiveSyncController.getSourceRootDir(context);
			FileUtil.moveDirectory(sourceDir, projectDir);
			
			LiveSyncController.LiveSyncEvents liveSyncEventsHandler = LiveSyncController.getLiveSyncEventsHandler();
			if(liveSyncEventsHandler != null) {
				liveSyncEventsHandler.onMoveDirectory(sourceDir, projectDir);
			}
		}
		
		public void onExecuteCore(Context context) throws Exception {
			syncFiles(context);
		}
	}
}
