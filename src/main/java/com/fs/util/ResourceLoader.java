/*
 * Resolves resource names against an ordered list of search locations held by one shared instance:
 * directories, the classpath, and plain paths that File resolves as absolute or relative to the
 * working directory. Registration methods append or prepend Location entries. Lookup methods walk
 * that list in order and pass each location to openResourceIn, getFileFrom, getLastModifiedIn or
 * existsIn. Single-result lookups return the first hit and throw a RuntimeException naming the
 * searched locations when nothing matches, while listing methods merge results from every
 * location. All instance methods synchronize on the instance, and setPendingSuffix affects only
 * the next openResourceStream call.
 */
package com.fs.util;

import com.fs.util.container.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ResourceLoader {
	/**
	 * Created lazily by getInstance while holding the class lock.
	 */
	private static ResourceLoader instance = null;
	
	/**
	 * Search order: index 0 is checked first, so entries from addDirectoryAtFront take precedence
	 * over everything added earlier.
	 */
	private List<Location> locations = new ArrayList<Location>();
	private String pendingSuffix = null;//if this is not null, then only directories with this suffix get searched by the next openResourceStream call
	
	public static synchronized ResourceLoader getInstance(){
		if(instance==null){
			instance = new ResourceLoader();
		}
		return instance;
	}
	
	public synchronized void addDirectory(String dir){
		locations.add(new Location(LocationType.DIRECTORY, dir));
	}
	
	/**
	 * Each call prepends, so the most recently added front directory is searched first; payload is
	 * stored but never read in this class.
	 */
	public synchronized void addDirectoryAtFront(String dir, boolean optional, Object payload){
		locations.add(0, new Location(LocationType.DIRECTORY, dir, optional, payload));
	}
	
	public synchronized void addClasspath(){
		locations.add(new Location(LocationType.CLASSPATH, null));
	}
	
	public synchronized void addAbsoluteAndCwd(){
		locations.add(new Location(LocationType.ABSOLUTE_AND_CWD, null));
	}
	
	/**
	 * Returns the live list itself, so changes made through it alter the search order.
	 */
	public synchronized List<Location> getLocations(){
		return locations;
	}
	
	/**
	 * Open a resource, checking all locations in the order they were added.
	 * 
	 * A RuntimeException is thrown if the resource cannot be found
	 */
	public synchronized InputStream openResource(String resName) throws IOException{
		return openResourceStream(resName, true);
	}
	
	public synchronized void setPendingSuffix(String suffix){
		pendingSuffix = suffix;
	}
	
	public synchronized InputStream openResourceStream(String resName, boolean checkOptionalLocations) throws IOException {
		// Read and cleared before the search, so the suffix applies to this call alone, even when
		// the call throws.
		String suffix = pendingSuffix;
		pendingSuffix = null;
		String debugoutput = ""; // Searched locations, listed in the error message.

		// ABSOLUTE_AND_CWD contributes nothing to debugoutput, so the error message lists only
		// directory paths and CLASSPATH.
		for (Location loc : locations) {
			if(!checkOptionalLocations && loc.optional){
				continue;
			}
			switch (loc.type) {
				case DIRECTORY:
					debugoutput += loc.path + ",";
					break;
				case CLASSPATH:
					debugoutput += "CLASSPATH,";
					break;
				case ABSOLUTE_AND_CWD:
			}
			// Locations rejected here were already added to debugoutput. With suffix "mods", a
			// directory "/game/mods" is opened, while "/game/data" and the classpath are skipped.
			if(suffix!=null && (loc.type!=LocationType.DIRECTORY || !loc.path.endsWith(suffix))){
				continue;
			}
			InputStream loaded = openResourceIn(resName, loc);
			if(loaded!=null)
				return loaded;
		}
		debugoutput = debugoutput.substring(0, debugoutput.length() - 1); // Strip trailing ,
		throw new RuntimeException("Error loading [" + resName + "]" + " resource, not found in [" + debugoutput + "]");
	}
	
	/**
	 * Returns the first non-zero time in search order. Classpath locations always yield 0, and 0
	 * is also the result when nothing is found.
	 */
	public synchronized long getLastModifiedTime(String resName, boolean checkOptionalLocations) throws IOException {
		for (Location loc : locations) {
			if(!checkOptionalLocations && loc.optional){
				continue;
			}
			long time = getLastModifiedIn(resName, loc);
			if(time!=0)
				return time;
		}
		return 0;
	}
	
	/**
	 * Gives 0 when this location has no file, which the caller treats as "try the next location".
	 */
	public synchronized long getLastModifiedIn(String resName, Location loc) throws FileNotFoundException {
		switch (loc.type) {
		case DIRECTORY:
			File dirFile = new File(loc.path + "/" + resName);
			if (dirFile.exists()) {
				return dirFile.lastModified();
			}
			break;
		case ABSOLUTE_AND_CWD:
			File plainFile = new File(resName);
			if (plainFile.exists()) {
				return plainFile.lastModified();
			}
			break;
		case CLASSPATH:
			break;
		}
		return 0;
	}


	/**
	 * Returns one stream from every DIRECTORY location that has the resource, but at most one from
	 * the CLASSPATH and ABSOLUTE_AND_CWD kinds combined. The caller owns the returned streams.
	 */
	public synchronized List<Pair<Location,InputStream>> openAllResources(String resName) throws IOException {
		List<Pair<Location,InputStream>> retval = new ArrayList<Pair<Location,InputStream>>();
		
		String debugoutput = ""; // Searched locations, listed in the error message.
		// only the first hit from an absolute/classpath location is taken
		boolean foundAbsolute = false;
		boolean absolute = false;
		for (Location loc : locations) {
			// Reset on every pass so the flag describes only the current location.
			absolute = false;
			switch (loc.type) {
				case DIRECTORY:
					debugoutput += loc.path + ",";
					break;
				case ABSOLUTE_AND_CWD:
					absolute = true;
					break;
				case CLASSPATH:
					absolute = true;
					debugoutput += "CLASSPATH,";
					break;
			}
			InputStream data = openResourceIn(resName, loc);
			// Example: with locations [dirA, CLASSPATH, ABSOLUTE_AND_CWD, dirB] all holding the
			// resource, the result holds dirA, CLASSPATH and dirB; the later absolute hit is not
			// added.
			if(data!=null && (!absolute || !foundAbsolute)){
				if(absolute)
					foundAbsolute = true;
				Pair<Location, InputStream> pair = new Pair<ResourceLoader.Location, InputStream>(loc, data);
				retval.add(pair);
			} else if (data != null) {
				data.close();
			}
		}

		// Thrown only when no location matched at all.
		if(retval.isEmpty()){
			debugoutput = debugoutput.substring(0, debugoutput.length()-1);
			throw new RuntimeException("Error loading ["+resName+"]"+" resource, not found in ["+debugoutput+"]");
		}
		
		return retval;
	}
	
	/**
	 * When checkOptionalLocations is true, the result comes from listFilesWithSuffix as
	 * deduplicated, location-relative names. Otherwise every location is walked and absolute paths
	 * are returned, keeping the same name from several directories.
	 */
	public synchronized List<String> listResourceNames(String resName, final String suffix, boolean checkOptionalLocations) throws IOException {
		if(checkOptionalLocations){
			return listFilesWithSuffix(resName, suffix);
		}else{
			List<String> files = new ArrayList<String>();
			
			for (Location loc : locations) {
				File dir = null;
				switch (loc.type) {
				case DIRECTORY:
					dir = new File(loc.path + "/" + resName);
					break;
				case ABSOLUTE_AND_CWD:
					dir = new File(resName);
					break;
				case CLASSPATH:
				}
				if(dir!=null && dir.exists() && dir.isDirectory()){
					File[] toAdd = dir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(suffix);
						}
					});
					for(File f : toAdd){
						files.add(f.getAbsolutePath());
					}
				}
			}
			return files;
		}
	}
	
	/**
	 * Deduplicates on resName + "/" + fileName in search order. A file in an earlier location
	 * therefore hides a same-named file in a later one, and the result keeps first-seen order.
	 */
	public synchronized List<String> listFilesWithSuffix(String resName, final String suffix) throws IOException {
		Set<String> filePaths = new LinkedHashSet<String>();
		Set<String> slashFilePaths = new LinkedHashSet<String>();
		
		for (Location loc : locations) {
			File dir = null;
			String locPath = null;
			switch (loc.type) {
			case DIRECTORY:
				dir = new File(loc.path + "/" + resName);
				locPath = loc.path;
				break;
			case ABSOLUTE_AND_CWD:
				dir = new File(resName);
				break;
			case CLASSPATH:
			}
			if(dir!=null && dir.exists() && dir.isDirectory()){
				File[] toAdd = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(suffix);
					}
				});
				// The location's absolute form, so its prefix can be cut off each file's absolute
				// path.
				String cleanedLocPath = null;
				if(locPath!=null)
					cleanedLocPath = new File(locPath).getAbsolutePath();
				for(File f : toAdd){
					String slashPath = resName + "/" + f.getName();
					if(!slashFilePaths.contains(slashPath)){
						slashFilePaths.add(slashPath);
						String path = f.getAbsolutePath();
						if(cleanedLocPath!=null){
							// Example: with location "mods/x" under working directory "/w" and
							// resName "data", file "/w/mods/x/data/a.csv" loses "/w/mods/x" and
							// its leading separator to become "data/a.csv". ABSOLUTE_AND_CWD hits
							// keep their absolute path because cleanedLocPath stays null.
							if(path.length()>cleanedLocPath.length()){
								path = path.substring(cleanedLocPath.length());
								if(path.startsWith("\\"))
									path = path.substring(1);
								if(path.startsWith("/"))
									path = path.substring(1);
							}
						}
						filePaths.add(path);
					}
				}
			}
		}
		return new ArrayList<String>(filePaths);
	}
	

	/**
	 * Yields names like "dirName/child", deduplicated across locations in first-seen order; hidden
	 * and dot-prefixed folders are skipped, and the classpath is never scanned.
	 */
	public synchronized List<String> listSubdirectories(String dirName) {
		Set<String> dirPaths = new LinkedHashSet<String>();
		
		for (Location loc : locations) {
			File dir = null;
			switch (loc.type) {
			case DIRECTORY:
				dir = new File(loc.path + "/" + dirName);
				break;
			case ABSOLUTE_AND_CWD:
				dir = new File(dirName);
				break;
			case CLASSPATH:
			}
			if(dir!=null && dir.exists() && dir.isDirectory()){
				for(File file : dir.listFiles()){
					if(file.isDirectory()
							&& !file.isHidden()
							&& !file.getName().startsWith(".")){
						dirPaths.add(dirName+"/"+file.getName());
					}
				}
			}
		}
		return new ArrayList<String>(dirPaths);
	}
	
	/**
	 * Returns null when this location lacks the resource; any stream returned is buffered.
	 * Classpath lookups use this class's class loader with resName as given.
	 */
	public synchronized InputStream openResourceIn(String resName, Location loc) throws FileNotFoundException{
		InputStream retval = null;

		switch (loc.type) {
		case DIRECTORY:
			File dirFile = new File(loc.path + "/" + resName);
			if (dirFile.exists()) {
				retval = new BufferedInputStream(new FileInputStream(dirFile));
			}
			break;
		case ABSOLUTE_AND_CWD:
			File plainFile = new File(resName);
			if (plainFile.exists()) {
				retval = new BufferedInputStream(new FileInputStream(plainFile));
			}
			break;
		case CLASSPATH:
			retval = ResourceLoader.class.getClassLoader()
					.getResourceAsStream(resName);
			if (retval != null)
				retval = new BufferedInputStream(retval);
			break;
		}
		
		return retval;
	}

	/**
	 * Classpath locations are skipped.
	 * 
	 * @return the file - will throw a RuntimeException if it cannot be found.
	 */
	public synchronized File getFile(String resName, boolean checkOptionalLocations) throws IOException {
		// Classpath locations are passed over before getFileFrom is reached, which would throw for
		// them.
		String debugoutput = ""; // Searched locations, listed in the
									// error message.

		for (Location loc : locations) {
			if(!checkOptionalLocations && loc.optional){
				continue;
			}
			switch (loc.type) {
			case DIRECTORY:
				debugoutput += loc.path + ",";
				break;
			case ABSOLUTE_AND_CWD:
				break;
			case CLASSPATH:
				// This continue applies to the for loop, so a CLASSPATH location skips the
				// getFileFrom call below.
				continue;
			}
			File file = getFileFrom(resName, loc);
			if (file != null)
				return file;
		}
		debugoutput = debugoutput.substring(0, debugoutput.length() - 1); // Strip
																			// trailing
																			// ,
		throw new RuntimeException("Error loading [" + resName + "]"
				+ " resource, not found in [" + debugoutput + "]");
	}

	/**
	 * Returns the File only if it exists; a CLASSPATH location always throws instead of returning
	 * null.
	 */
	public synchronized File getFileFrom(String resName, Location loc) throws FileNotFoundException {
		File retval = null;

		switch (loc.type) {
		case DIRECTORY:
			File dirFile = new File(loc.path + "/" + resName);
			if (dirFile.exists()) {
				retval = dirFile;
			}
			break;
		case ABSOLUTE_AND_CWD:
			File plainFile = new File(resName);
			if (plainFile.exists()) {
				retval = plainFile;
			}
			break;
		case CLASSPATH:
			throw new RuntimeException("Can't find a file on the classpath - use openResource() instead.");
		}
		
		return retval;
	}


	/**
	 * Returns the last path segment of the first DIRECTORY location containing filePath, skipping
	 * locations whose path ends in "/res". Example: "/game/mods/foo" holding the file gives "foo";
	 * null if none does.
	 */
	public synchronized String getLocationNameOf(String filePath) throws IOException {
		// Don't find the name of absolute files
		for (Location loc : locations) {
			if(loc.type==LocationType.CLASSPATH)
				continue;
			if(loc.type==LocationType.ABSOLUTE_AND_CWD)
				continue;
			if(loc.path!=null && loc.path.endsWith("/res"))
				continue;
			if(existsIn(filePath, loc)){
				File dir = new File(loc.path);
				return dir.getName();
			}
		}
		return null;
	}

	public synchronized boolean existsIn(String path, Location loc) throws FileNotFoundException{
		boolean retval = false;

		switch (loc.type) {
		case DIRECTORY:
			File dirFile = new File(loc.path + "/" + path);
			retval = dirFile.exists();
			break;
		case ABSOLUTE_AND_CWD:
			File plainFile = new File(path);
			retval = plainFile.exists();
			break;
		case CLASSPATH:
			// The class loader reports existence here only by handing out a stream, so the stream
			// is opened just to test it and closed at once; a failed close becomes a
			// RuntimeException.
			InputStream stream = ResourceLoader.class.getClassLoader().getResourceAsStream(path);
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				retval = true;
			}
			break;
		}
		
		return retval;
	}

	/**
	 * path is null for CLASSPATH and ABSOLUTE_AND_CWD entries; optional defaults to false, so
	 * entries from the public constructor are never skipped.
	 */
	public static class Location {
		public LocationType type;
		public String path;
		public boolean optional = false;
		public Object payload = null;

		public Location(LocationType type, String path) {
			this.type = type;
			this.path = path;
		}
		
		/**
		 * Only addDirectoryAtFront sets optional and payload, through this constructor.
		 */
		private Location(LocationType type, String path, boolean optional, Object payload){
			this.type = type;
			this.path = path;
			this.optional = optional;
			this.payload = payload;
		}
	}

	/**
	 * ABSOLUTE_AND_CWD passes the name straight to File, so both absolute names and names relative
	 * to the working directory resolve.
	 */
	public static enum LocationType {
		DIRECTORY,
		ABSOLUTE_AND_CWD,
		CLASSPATH;
	}

}
