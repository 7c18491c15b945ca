package pelneVo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class PelneVo {

	final static String YES = "yes";
	final static String cacheDirectory = "./.cache/";
	final static long KB = 1024;
	final static long MB = KB * 1024;

	long cacheLimit = Long.MAX_VALUE;

	public static String executeCommand(final List<String> commands,
			final String directory, final StringBuilder error)
			throws IOException, InterruptedException {

		// The buffer is reused as a result flag and ends up holding only "true" (nonzero exit) or
		// "false".
		error.delete(0, error.length());

		final ProcessBuilder pb = new ProcessBuilder(commands);
		pb.directory(new File(directory));
		// Merging stderr into stdout lets a single reader drain the process output.
		pb.redirectErrorStream(true);
		final Process process = pb.start();

		StringBuilder out = new StringBuilder();
		try (final BufferedReader br = new BufferedReader(new InputStreamReader(
				process.getInputStream()))) {
			String line = null;
			String previous = null;
			// Consecutive duplicate lines are collapsed into one
			while ((line = br.readLine()) != null)
				if (!line.equals(previous)) {
					previous = line;
					out.append(line).append('\n');
				}
		}

		if ((process.waitFor()) == 0) {
			error.append("false");
		} else {
			error.append("true");
			System.err.println(commands);
			System.err.println(out.toString());
		}

		return out.toString();
	}

	public static long getFolderSize(File folder) {
		long size = 0;
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				size += file.length();
			} else {
				size += getFolderSize(file);
			}
		}
		return size;
	}

	public static File getLeastRecentTouchedFile(File folder) {
		File lastTouched = null;
		long lastModified = Long.MAX_VALUE;
		for (File file : folder.listFiles()) {
			// Using <= means that among equal times the last file listed wins; an empty folder
			// yields null.
			if (file.lastModified() <= lastModified) {
				lastModified = file.lastModified();
				lastTouched = file;
			}
		}
		return lastTouched;
	}

	public PelneVo(final String sha1FileName,
			final String inCache, final String destDir,
			final String destFileName, final long cLimit) throws IOException,
			InterruptedException, URISyntaxException {

		// cLimit is in megabytes and 0 means no limit, e.g. 5 gives 5 * 1024 * 1024 = 5242880
		// bytes.
		if (cLimit != 0)
			cacheLimit = cLimit * MB;

		// If the chunk is not yet in the intermediate client's cache
		if (!inCache.equalsIgnoreCase(YES)) {

			// Write the chunk to the cache directory.
			// The directory location to store all the chunks for intermediate
			// client is ./.cache/
			File cacheDir = new File(cacheDirectory);
			if (!cacheDir.exists()) {
				try {
					cacheDir.mkdir();
				} catch (Exception e) {
					System.err
							.println("Error in creating cache directory.");
				}
			}

			// Delete if the size of all the files + size of new chunk> cache
			// limit
			// This will happen only if the limit is not the maximum
			File newChunk = new File(sha1FileName);
			// At most one file is removed per run, and only when a limit was given.
			if (cacheLimit != Long.MAX_VALUE
					&& (getFolderSize(cacheDir) + newChunk.length()) > cacheLimit) {
				File fileToBeDeleted = getLeastRecentTouchedFile(cacheDir);
				if (fileToBeDeleted != null)
					fileToBeDeleted.delete();
			}

			Files.move(newChunk.toPath(),
					cacheDir.toPath().resolve(newChunk.getName()),
					StandardCopyOption.REPLACE_EXISTING);

		}

		// The cached chunk, stored under its base name.
		File newChunk = new File(cacheDirectory, new File(sha1FileName).getName());

		// Append the chunk with the original file or create.
		final StringBuilder error = new StringBuilder();
		// append.sh is resolved relative to the user's home directory, so the chunk is handed on
		// by its absolute path.
		final String appendChunk = executeCommand(Arrays.asList("bash", "append.sh",
				newChunk.getAbsolutePath(), destDir + destFileName),
				System.getProperty("user.home"), error);

		if (error.toString().equalsIgnoreCase("true")) {
			System.err.println("Error in appending the chunk.");
			System.err.println(appendChunk);
			System.exit(1);
		}

		// Touching the cached chunk after each use keeps eviction least-recently-used, because
		// getLeastRecentTouchedFile picks the oldest modification time.
		newChunk.setLastModified(System.currentTimeMillis());

	}

	public static void main(String[] args) throws IOException,
			InterruptedException, URISyntaxException {

		// Arguments are the chunk file, the in-cache flag, the destination directory, the
		// destination name and the limit in MB.
		new PelneVo(args[0], args[1], args[2], args[3],
				Long.parseLong(args[4]));
	}

}
