/*
 * Checks ResourceLoader's location list against temporary directories and the classpath: search
 * order, a one-shot location suffix, the not-found message, one stream per location, merged
 * listings and per-location file lookups. The loader is a shared instance, so its locations are
 * cleared before each test.
 */
package com.fs.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fs.util.ResourceLoader.Location;
import com.fs.util.container.Pair;

public class ResourceLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ResourceLoader loader = ResourceLoader.getInstance();
	private String a, b;

	@Before
	public void clearLocations() {
		loader.getLocations().clear();
		a = folder.getRoot().getPath() + "/a";
		b = folder.getRoot().getPath() + "/b";
	}

	/**
	 * Writes UTF-8 text, creating parent directories, and returns the file.
	 */
	private File write(String dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Reads the whole stream and closes it, so each opened resource is released.
	 */
	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void openResourceFollowsSearchOrder() throws Exception {
		String front = folder.getRoot().getPath() + "/front";
		write(a, "x.txt", "a");
		write(b, "x.txt", "b");
		write(front, "x.txt", "front");
		loader.addDirectory(a);
		loader.addDirectory(b);
		// front goes to the head of the search order, ahead of a and b.
		loader.addDirectoryAtFront(front, true, null);

		assertEquals("front", read(loader.openResource("x.txt")));
		// With false, a's copy is expected rather than front's.
		assertEquals("a", read(loader.openResourceStream("x.txt", false)));
		loader.setPendingSuffix("/b");
		// The pending suffix steers one lookup to the location whose path ends in /b; the next
		// call is back to front.
		assertEquals("b", read(loader.openResource("x.txt")));
		assertEquals("front", read(loader.openResource("x.txt")));
		try {
			loader.openResource("none.txt");
			fail("a name found nowhere must throw");
		} catch (RuntimeException e) {
			// The message lists every location in search order, comma-separated with no spaces.
			assertEquals("Error loading [none.txt] resource, not found in [" + front + "," + a + "," + b + "]", e.getMessage());
		}
	}

	@Test
	public void openAllResourcesGivesOnePairPerLocation() throws Exception {
		write(a, "anim/walk.properties", "a");
		write(b, "anim/walk.properties", "b");
		loader.addDirectory(a);
		loader.addClasspath();
		loader.addAbsoluteAndCwd();
		loader.addClasspath();
		loader.addDirectory(b);

		// Locations are a, classpath, absolute and cwd, classpath again, b; the file is in a, b
		// and the classpath, and the classpath yields one pair though added twice.
		List<Pair<Location, InputStream>> all = loader.openAllResources("anim/walk.properties");
		assertEquals(3, all.size());
		assertEquals("a", read(all.get(0).two));
		// Pairs follow location order, each carrying the location it came from.
		assertEquals(ResourceLoader.LocationType.CLASSPATH, all.get(1).one.type);
		assertTrue(read(all.get(1).two).startsWith("prefix=walk"));
		assertEquals(b, all.get(2).one.path);
		assertEquals("b", read(all.get(2).two));
	}

	@Test
	public void listsFilesAndSubdirectories() throws Exception {
		write(a, "data/1.csv", "");
		write(a, "data/2.csv", "");
		write(a, "data/skip.txt", "");
		write(b, "data/2.csv", "");
		write(b, "data/3.csv", "");
		new File(a, "data/sub").mkdir();
		new File(a, "data/.hidden").mkdir();
		new File(b, "data/sub").mkdir();
		new File(b, "data/other").mkdir();
		loader.addDirectory(a);
		loader.addDirectory(b);

		// Names merge over both directories: 2.csv counts once, and skip.txt and the
		// subdirectories fall outside the suffix.
		assertEquals(Arrays.asList("data/1.csv", "data/2.csv", "data/3.csv"), sorted(loader.listFilesWithSuffix("data", ".csv")));
		assertEquals(sorted(loader.listFilesWithSuffix("data", ".csv")), sorted(loader.listResourceNames("data", ".csv", true)));
		// With false each location gives its own full paths, so 2.csv appears twice.
		assertEquals(Arrays.asList(a + "/data/1.csv", a + "/data/2.csv", b + "/data/2.csv", b + "/data/3.csv"),
				sorted(loader.listResourceNames("data", ".csv", false)));
		// sub is listed once though both directories have it, and .hidden is left out.
		assertEquals(Arrays.asList("data/other", "data/sub"), sorted(loader.listSubdirectories("data")));
	}

	/**
	 * Directory listings have no set order, so they are compared sorted.
	 */
	private static List<String> sorted(List<String> names) {
		List<String> copy = new ArrayList<String>(names);
		Collections.sort(copy);
		return copy;
	}

	@Test
	public void findsFilesDatesAndLocations() throws Exception {
		String res = folder.getRoot().getPath() + "/res";
		String mods = folder.getRoot().getPath() + "/mods";
		write(res, "x.txt", "res");
		File file = write(mods, "x.txt", "mods");
		loader.addClasspath();
		loader.addDirectory(res);
		loader.addDirectory(mods);
		// The classpath was added first, so it is index 0, then res at 1 and mods at 2.
		Location classpath = loader.getLocations().get(0);

		// The classpath holds no files, so the first file found is res's copy.
		assertEquals(new File(res, "x.txt"), loader.getFile("x.txt", true));
		assertEquals(file, loader.getFileFrom("x.txt", loader.getLocations().get(2)));
		assertEquals(new File(res, "x.txt").lastModified(), loader.getLastModifiedTime("x.txt", true));
		// A name found nowhere gives 0 rather than an exception.
		assertEquals(0, loader.getLastModifiedTime("none.txt", true));
		// The location name, though, is mods, the later directory holding the file, named by its
		// last path part.
		assertEquals("mods", loader.getLocationNameOf("x.txt"));
		assertTrue(loader.existsIn("anim/walk.properties", classpath));
		assertFalse(loader.existsIn("x.txt", classpath));
		// Asking the classpath for a File throws, with a message pointing to openResource.
		try {
			loader.getFileFrom("x.txt", classpath);
			fail("the classpath holds no files");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("openResource"));
		}
	}
}
