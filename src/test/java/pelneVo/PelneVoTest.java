/*
 * Tests the pelneVo chunk tool end to end and through its static helpers. Each test gets a fresh
 * temporary home holding a copy of append.sh, an empty out folder and a .cache path. The tool is
 * then run in a child JVM with that home as user.home, so files are stored, appended, touched and
 * evicted there. The run arguments are the chunk path, whether it is already cached, the
 * destination folder, the target file and a cache limit. The last two tests call executeCommand,
 * getFolderSize and getLeastRecentTouchedFile directly.
 */
package pelneVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PelneVoTest {

	@TempDir
	Path home;
	/**
	 * Working directory of the child process; a test reassigns it before calling run.
	 */
	Path work;
	Path cache;
	/**
	 * Ends in a slash because tests build file paths as dest + "f".
	 */
	String dest;
	/**
	 * Stdout and stderr of the last run, merged by redirectErrorStream.
	 */
	String output;

	@BeforeEach
	void copyAppendScript() throws Exception {
		Files.copy(Paths.get("append.sh"), home.resolve("append.sh"));
		work = home;
		cache = home.resolve(".cache");
		dest = home.resolve("out") + "/";
		new File(dest).mkdir();
	}

	// Runs the tool as its users do: a separate java, in work (home unless set), append.sh in home.
	int run(final String... args) throws Exception {
		// Uses the same java.home as the tests and only the compiled main classes.
		final List<String> command = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", new File("target/classes").getAbsolutePath(),
				"-Duser.home=" + home, "pelneVo.PelneVo"));
		command.addAll(List.of(args));
		final Process process = new ProcessBuilder(command).directory(work.toFile())
				.redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot block on a full pipe.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	String read(final String file) throws Exception {
		return Files.readString(Paths.get(file));
	}

	@Test
	void storesNewChunksAndAppendsThem() throws Exception {
		Files.writeString(home.resolve("c1"), "AB");
		Files.writeString(Files.createDirectory(home.resolve("in")).resolve("c2"), "CD");
		assertEquals(0, run("c1", "no", dest, "f", "0"));
		assertEquals(0, run("in/c2", "no", dest, "f", "0"));
		// Both chunks land in one file in the order they were run.
		assertEquals("ABCD", read(dest + "f"));
		// The new chunk is moved into home/.cache, not copied.
		assertFalse(Files.exists(home.resolve("c1")));
		assertEquals("AB", read(cache + "/c1"));
	}

	@Test
	void appendsCachedChunkAndTouchesIt() throws Exception {
		work = Files.createDirectories(home.resolve("w/.cache")).getParent();
		final File chunk = Files.writeString(work.resolve(".cache/c1"), "AB").toFile();
		// An old time, so any touch makes lastModified larger.
		chunk.setLastModified(1000);
		assertEquals(0, run("c1", "yes", dest, "f", "0"));
		assertEquals("AB", read(dest + "f"));
		assertTrue(chunk.lastModified() > 1000);
	}

	@Test
	void evictsLeastRecentlyTouchedOnlyUnderALimit() throws Exception {
		Files.createDirectory(cache);
		final File old = cache.resolve("old").toFile();
		old.createNewFile();
		old.setLastModified(1000);
		cache.resolve("new").toFile().createNewFile();
		Files.write(home.resolve("c1"), new byte[(int) PelneVo.MB]);
		Files.write(home.resolve("c2"), new byte[(int) PelneVo.MB]);
		// Limit "0" leaves old in place.
		assertEquals(0, run("c1", "no", dest, "f", "0"));
		assertTrue(Files.exists(cache.resolve("old")));
		// Makes c1 newer than old (2000 against 1000), so old is the least recently touched.
		cache.resolve("c1").toFile().setLastModified(2000);
		assertEquals(0, run("c2", "no", dest, "f", "1"));
		assertFalse(Files.exists(cache.resolve("old")));
		assertTrue(Files.exists(cache.resolve("c1")) && Files.exists(cache.resolve("c2")));
	}

	@Test
	void failedAppendExitsWithStatusOne() throws Exception {
		assertEquals(1, run("missing", "yes", dest, "f", "0"));
		// The printed command joins home, ".", ".cache" and the chunk name.
		assertTrue(output.contains("append.sh, " + home + "/./.cache/missing"));
		assertTrue(output.contains("Error in appending the chunk."));
	}

	@Test
	void executeCommandCollapsesRepeatsAndFlagsFailure() throws Exception {
		final StringBuilder error = new StringBuilder("stale");
		// "a\na\nb\na" gives "a\nb\na\n": the adjacent repeat is dropped, the later a is kept, and
		// each line ends in a newline.
		assertEquals("a\nb\na\n",
				PelneVo.executeCommand(List.of("printf", "a\\na\\nb\\na"), ".", error));
		// The flag replaces "stale" instead of being appended to it.
		assertEquals("false", error.toString());
		PelneVo.executeCommand(List.of("false"), ".", error);
		assertEquals("true", error.toString());
	}

	@Test
	void folderSizeAndLeastRecentTouchedFile() throws Exception {
		final File sub = Files.createDirectories(home.resolve("d/sub")).toFile();
		final File folder = sub.getParentFile();
		assertNull(PelneVo.getLeastRecentTouchedFile(sub));
		Files.writeString(home.resolve("d/a"), "123").toFile().setLastModified(1000);
		Files.writeString(home.resolve("d/sub/b"), "4567");
		// 3 bytes in a plus 4 in sub/b.
		assertEquals(7, PelneVo.getFolderSize(folder));
		assertEquals("a", PelneVo.getLeastRecentTouchedFile(folder).getName());
	}
}
