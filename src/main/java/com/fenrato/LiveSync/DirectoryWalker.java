/*
 * Performs a post-order walk over a file tree, driven by a two-step callback. onBeforeProcess can
 * prune a subtree; otherwise the children are visited recursively and doProcess then runs on the
 * node itself. DeleteDirectoryCallback and MoveDirectoryCallback rely on this order to empty a
 * directory before they handle it. An exception from either callback stops the walk and propagates
 * to the caller.
 */
package com.fenrato.LiveSync;

import java.io.File;

/**
 * Walks a file or a directory tree. A directory's children are processed before the directory
 * itself, so a callback that deletes finds each directory already emptied.
 */
public class DirectoryWalker {

	public interface DirectoryWalkerCallback {
		/**
		 * Returning false skips the file or directory and everything below it.
		 */
		boolean onBeforeProcess(File fileOrDirectory) throws Exception;

		void doProcess(File fileOrDirectory) throws Exception;
	}

	private final DirectoryWalkerCallback callback;

	public DirectoryWalker(DirectoryWalkerCallback callback) {
		this.callback = callback;
	}

	public void execute(File fileOrDirectory) throws Exception {
		if (!callback.onBeforeProcess(fileOrDirectory)) {
			return;
		}

		// listFiles returns null for a plain file or for a directory that cannot be listed, so
		// such a node gets only doProcess.
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				execute(child);
			}
		}

		callback.doProcess(fileOrDirectory);
	}

	public static class DeleteDirectoryCallback implements DirectoryWalkerCallback {
		@Override
		public boolean onBeforeProcess(File fileOrDirectory) {
			return true;
		}

		@Override
		public void doProcess(File fileOrDirectory) throws Exception {
			FileUtil.deletePath(fileOrDirectory);
		}
	}

	/**
	 * Moves each file to the same relative path under destDir, replacing a file already there, and
	 * removes the source directories that the move empties.
	 */
	public static class MoveDirectoryCallback implements DirectoryWalkerCallback {
		private final File srcDir;
		private final File destDir;

		public MoveDirectoryCallback(File srcDir, File destDir) {
			this.srcDir = srcDir;
			this.destDir = destDir;
		}

		@Override
		public boolean onBeforeProcess(File fileOrDirectory) {
			return true;
		}

		@Override
		public void doProcess(File fileOrDirectory) throws Exception {
			// Every walked path must start with srcDir's path, so the walk has to begin at srcDir;
			// with srcDir /a, the file /a/js/x.js gives /js/x.js and is placed at destDir/js/x.js.
			String relativePath = fileOrDirectory.getPath().substring(srcDir.getPath().length());
			File destFile = new File(destDir, relativePath);

			if (fileOrDirectory.isDirectory()) {
				FileUtil.createDirectory(destFile);
				String[] children = fileOrDirectory.list();
				// Children were moved first, so the source directory is normally empty here and is
				// removed; a null listing leaves it in place.
				if (children != null && children.length == 0) {
					FileUtil.deletePath(fileOrDirectory);
				}
			} else {
				FileUtil.createDirectory(destFile.getParentFile());
				// Deleting the destination first is how an existing file gets replaced.
				FileUtil.deletePath(destFile);
				// Copied, not renamed: the source may be on another file system than the project.
				FileUtil.copyFile(fileOrDirectory.getPath(), destFile.getPath());
				FileUtil.deletePath(fileOrDirectory);
			}
		}
	}
}
