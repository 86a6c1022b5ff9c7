/*
 * Static file helpers for the live-sync commands: stream copying, line-by-line content comparison,
 * deletion, renaming, directory creation, recursive delete or move through DirectoryWalker
 * callbacks, and whole-file text reading and writing. File operations that report failure only
 * through a boolean are turned into IOException with the path in the message.
 * resetCordovaProjectDir chains rename, create and delete to empty a project directory while
 * keeping its plugin files.
 */
package com.fenrato.LiveSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtil
{
	/**
	 * Copies in 10240-byte chunks until read returns -1, writing only the byteCount bytes each
	 * read filled. Neither stream is closed here, so callers own both.
	 */
	public static void copyFileStream(InputStream inputFileStream, FileOutputStream outputFileStream) throws IOException
	{		
		byte[] buffer = new byte[10240];
		int byteCount = 0;
		while ((byteCount = inputFileStream.read(buffer)) != -1)
		{
			outputFileStream.write(buffer, 0, byteCount);
		}
	}
	
	public static void copyFile(String inputPath, String outputPath) throws IOException
	{
		FileInputStream inputFileStream = new FileInputStream(inputPath);
		extractFile(inputFileStream, true, outputPath);
	}

	/**
	 * Creates or truncates the file at outputPath and copies the whole stream into it. The output
	 * is always closed, and the input only when closeInputStream is true. An IOException while
	 * closing is printed and swallowed, so only open, read or write failures reach the caller.
	 */
	public static void extractFile(InputStream inputFileStream, boolean closeInputStream, String outputPath) throws IOException
	{
		FileOutputStream outputFileStream = null;

		try
		{
			outputFileStream = new FileOutputStream(outputPath);
			copyFileStream(inputFileStream, outputFileStream);
		}
		finally
		{
			try
			{
				if(closeInputStream && inputFileStream != null)
				{
					inputFileStream.close();
				}
				
				if (outputFileStream != null)
					outputFileStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static boolean fileContentEquals(InputStream inF1, InputStream inF2) throws IOException
	{
		return fileContentEquals(inF1, inF2, -1);
	}
	
	public static boolean fileContentEquals(InputStream inF1, InputStream inF2, int maxLineCount) throws IOException
	{
		boolean same = true;
		BufferedReader is1 = new BufferedReader(new InputStreamReader(inF1));
		BufferedReader is2 = new BufferedReader(new InputStreamReader(inF2));

		String l1 = "", l2 = "";
		int currentLine = 0;

		do
		{
			currentLine++;

			if (maxLineCount > 0 && maxLineCount < currentLine)
				break;

			l1 = is1.readLine();
			l2 = is2.readLine();

			if (l1 != null && l2 != null)
			{
				same = l1.trim().equals(l2.trim());
			}
			else if (l1 == l2)
			{
				same = true;
			}
			else
			{
				same = false;
			}

		} while (l1 != null && same);

		return same;
	}

	/**
	 * A missing path is a no-op. The path is made writable first so a read-only entry can be
	 * removed. File.delete fails on a non-empty directory, which surfaces as IOException.
	 */
	public static void deletePath(File path) throws IOException {
		if(path.exists()) {
			path.setWritable(true);
			
			if(!path.delete()) {
				throw new IOException("Cannot delete path: " + path.getPath());
			}
		}
	}

	
	public static void deleteDirectoryRecursively(File f) throws Exception {
		DirectoryWalker dw = new DirectoryWalker(new DirectoryWalker.DeleteDirectoryCallback());
		dw.execute(f);
	}
	
	public static void deleteDirectoryRecursively(String fsPath) throws Exception {
		
		File f = new File(fsPath);
		DirectoryWalker dw = new DirectoryWalker(new DirectoryWalker.DeleteDirectoryCallback());
		dw.execute(f);
	}
	
	/**
	 * path is resolved under both roots, so "plugins" moves source/plugins to dest/plugins; if it
	 * is absent under source, nothing happens.
	 */
	public static void renamePathIfExist(File source, File dest, String path) throws Exception{
		File oldEntry = new File(source, path);
		if(oldEntry.exists()) {
			File newEntry = new File(dest, path);
			renamePath(oldEntry, newEntry);
		}
	}
	
	public static void renamePath(File source, File dest) throws IOException {
		if(!source.renameTo(dest)) {
			throw new IOException("Cannot rename path from: " + source.getPath() + " to: " + dest.getPath()); 
		}
	}
	
	/**
	 * Succeeds when the directory already exists and creates missing parents otherwise. It throws
	 * only when a non-directory holds the name or mkdirs fails.
	 */
	public static void createDirectory(File dir) throws IOException{
		if(dir.exists()) {
			if(!dir.isDirectory()) {
				throw new IOException("Cannot create directory " + dir.getPath() + " because a file with the same name already exists");
			}		
		}
		else {
			if(!dir.mkdirs()) {
				throw new IOException("Cannot create directory " + dir.getPath());
			}
		}
	}
	
	public static void moveDirectory(File srcDir, File destDir) throws Exception {
		DirectoryWalker dw = new DirectoryWalker(new DirectoryWalker.MoveDirectoryCallback(srcDir, destDir));
		dw.execute(srcDir);
	}
	
	public static void resetCordovaProjectDir(File projectDir) throws Exception {
		
		if (!projectDir.exists()) {
			throw new Exception("Internal error: Project directory does not exist!");
		}
		
		File oldProjectDir = new File(projectDir.getParentFile(), "telerik-temp" + projectDir.getName());
		// The backup is a sibling of projectDir named with a fixed prefix plus projectDir's name.
		// A leftover backup from an earlier run is removed so the rename has a free target.
		if(oldProjectDir.exists()) {
			deleteDirectoryRecursively(oldProjectDir.getPath());
		}
		
		renamePath(projectDir, oldProjectDir); // rename PROJECT\www to PROJECT\telerik-tempwww
		createDirectory(projectDir); // create new PROJECT\www
		
		renamePathIfExist(oldProjectDir, projectDir, "plugins"); // restore plugins dir (in oldProjectDir) to PROJECT\www\plugins
		renamePathIfExist(oldProjectDir, projectDir, "cordova_plugins.js"); // restore PROJECT\www\cordova_plugins.js
		
		deleteDirectoryRecursively(oldProjectDir.getPath()); // delete old project dir
	}

	/**
	 * Reads with the platform default charset and appends a newline after every line. CRLF endings
	 * therefore become LF, a last line without a terminator gains one, and an empty stream yields
	 * an empty string.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
    	InputStreamReader isr = null; 
    	BufferedReader reader = null;
        try {
        	isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally { 
        	if(isr != null) {
        		isr.close();
        	}
        	
            if (reader != null) {
                 reader.close();
            }  
        }        	
    }
	
	public static String getStringFromFile (File file) throws Exception {
    	FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return convertStreamToString(fis);
		} finally {
			if(fis != null) {
				fis.close();
			}
		}
    }
	
	/**
	 * Overwrites any existing file using the default charset. Closing the writer flushes its
	 * buffer before the underlying stream is closed.
	 */
	public static void writeStringToFile(File file, String data) throws Exception {
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		try {
			fos = new FileOutputStream(file);
		    writer = new OutputStreamWriter(fos);
		    writer.write(data);
		}
		finally {
			if(writer != null) {
				writer.close();
			}

			if(fos != null) {
				fos.close();
			}
		}
	}
}
