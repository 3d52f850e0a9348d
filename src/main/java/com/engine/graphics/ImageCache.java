/*
 * Preloads images and raw bytes on a background thread so the render thread can collect them
 * later. Callers queue locations, call startLoader, and later call getImage or getBytes. Those
 * poll every 10 ms while the location is queued or marked in progress, then hand over the finished
 * entry and remove it from the cache. The worker drains the byte queue first, then the image
 * queue, and ends once both are empty.
 */
package com.engine.graphics;

import com.fs.util.ResourceLoader;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ImageCache
{

    
	/**
	 * Marks a byte load in progress. It is compared by reference, so a real zero-length file, read
	 * into a distinct array, still counts as finished.
	 */
	private static byte[] emptyBytes = new byte[0];
	private static Logger logger = Logger.getLogger(ImageCache.class);
	private static final int maxCacheSize = 10 * 1024 * 1024; // 10 MB

	private static List<String> imageQueue = Collections.synchronizedList(new LinkedList<String>()); 
	private static Map<String, BufferedImage> imageCache = new ConcurrentHashMap<String, BufferedImage>();
	
	
	private static List<String> byteQueue = Collections.synchronizedList(new LinkedList<String>());
	private static Map<String, byte[]> byteCache = new ConcurrentHashMap<String, byte[]>();

	/**
	 * The image counterpart of emptyBytes, also compared by reference.
	 */
	private static BufferedImage placeholderImage = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);

	private static Thread loaderThread;
	
	public static void queueImage(String location)
	{
		imageQueue.add(location);
	}
	
	public static void queueBytes(String location)
	{
		byteQueue.add(location);
	}
	
	public static byte[] getBytes(String location)
	{
		// Loops while the location is queued or in the map. A missing entry or the sentinel means
		// sleep 10 ms and retry; a real array is removed and returned, so each loaded entry is
		// handed out only once. Returns null at once if the location was never queued or its load
		// failed.
		while (byteQueue.contains(location) || byteCache.containsKey(location))
		{
			byte[] entry = byteCache.get(location);
			
			if (entry == null || entry == emptyBytes)
			{
				try {
					// An interrupt is swallowed and the wait continues.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}
			} else
			{
				byteCache.remove(location);
				return entry;
			}
		}

		return null;
	}
	
	/**
	 * Works the same way as getBytes, but for decoded images.
	 */
	public static BufferedImage getImage(String location)
	{
	
		while (imageQueue.contains(location) || imageCache.containsKey(location))
		{
			BufferedImage entry = imageCache.get(location);
			
			if (entry == null || entry == placeholderImage)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}
			} else
			{
				imageCache.remove(location);
				return entry;
			}
		}

		return null;
	}
	
	public static void startLoader()
	{
		loaderThread = new Thread(new Runnable()
		{
			public void run()
			{
				BufferedImage image  = null;
				while (!byteQueue.isEmpty())
				{
					String location = null;
					
					// read next item from queue
					synchronized(byteQueue)
					{
						// Removing the location from the queue and marking the map happen under
						// the list's lock, which contains also takes. A waiter therefore never
						// sees the location missing from both and returns null early.
						location = byteQueue.remove(0);
						byteCache.put(location, emptyBytes); // mark as loading
					}
					
					// load bytes into memory
					try {
						byte [] b = readBytes(location);
						byteCache.put(location, b);
					} catch (Exception e) {
						// A failed load drops the marker, so waiters stop polling and get null.
						byteCache.remove(location);
		    			logger.error(e.getMessage(), e);
					}
				}
				
				
				// Images are decoded only after every byte load queued so far has finished.
				while (!imageQueue.isEmpty())
				{
					String location = null;
					
					// read next item from queue
					synchronized(imageQueue)
					{
						location = imageQueue.remove(0);
						imageCache.put(location, placeholderImage); // mark as loading
					}
					
					// load image into memory
					try {
						image = decodeImage(location);
						imageCache.put(location, image);
					} catch (Exception e) {
		    			imageCache.remove(location);
		    			logger.error(e.getMessage(), e);
					}
				}
			}
		});
		
		loaderThread.start();
	}
	
	/**
	 * Halts the worker abruptly and drops finished and in-progress entries, while the queues keep
	 * their locations.
	 */
	public static void stopLoader()
	{
		loaderThread.stop();
		imageCache.clear();
		byteCache.clear();
	}
	
    /**
     * Pre-loads an image but does not create a texture on the gl context
     *  
     * @param ref File to load
     * @return A buffered image with the contents of the file loaded.
     */
    private static BufferedImage decodeImage(String ref) throws IOException {

		BufferedInputStream in = new BufferedInputStream(ResourceLoader.getInstance().openResource(ref));
	
	    try {
	    	return ImageIO.read(in);
	    } finally {
	    	in.close();
	    }
	}
    
    /**
     * Copies the whole stream into memory in 16 KB chunks.
     */
    private static byte[] readBytes(String ref) throws IOException
    {

		BufferedInputStream in = new BufferedInputStream(ResourceLoader.getInstance().openResource(ref));
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		int t = 0;
		byte [] buffer = new byte[ 16 * 1024];
		
		
		try {
			while ((t = in.read(buffer, 0, buffer.length)) != -1)
				bs.write(buffer, 0, t);
		} finally {
			in.close();
		}
		
		bs.flush();
		
	    return bs.toByteArray();
    }
}
