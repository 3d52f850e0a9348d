/*
 * Turns image files or in-memory images into OpenGL 2D textures and keeps a per-loader cache of
 * the results. A load runs loadImage (ImageCache first, else ImageIO), then the optional
 * imageFilter, then fillBuffer, which copies pixels bottom-up into a power-of-two direct buffer
 * and computes average, upper-half and median colors. The buffer is then passed to glTexImage2D or
 * glTexSubImage2D, and releaseBuffer frees its native memory. While TextureManager is deferred no
 * GL call is made: a Texture with id -1 is cached, and a later uploadTexture gives it a real id.
 */
package com.engine.graphics;

import com.fs.graphics.Texture;
import com.fs.util.ResourceLoader;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL14.GL_GENERATE_MIPMAP;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

/**
 * A utility class to load textures for OpenGL.
 * 
 * Images are copied into a byte buffer which is then used as
 * source for the OpenGL texture.
 */
public class TextureLoader
{
    /**
     * Maps the resource name (or, for in-memory images, the caller's internal name) to its
     * Texture. Entries stay until removeTexture or TextureManager.clearTextures.
     */
    private HashMap textureCache = new HashMap();
    private ColorModel rgbaColorModel;
    private ColorModel rgbColorModel;
    /**
     * One-slot buffer reused by every glGenTextures call; only index 0 is read.
     */
    private IntBuffer textureIdBuffer = BufferUtils.createIntBuffer(1);
    private static Logger logger = Logger.getLogger(TextureLoader.class);
    ImageFilter imageFilter = null;
    /**
     * Running total of uploaded bytes across all loaders, used only for the debug log. It is an
     * int, so totals above Integer.MAX_VALUE wrap.
     */
    private static int loadedBytes = 0;
    /**
     * Dimensions of the most recently loaded source image. uploadTexture and decodePng write them
     * and read them later in the same call, so they only mean something during a load.
     */
    private int textureWidth, textureHeight;
    /**
     * fillBuffer writes these and the caller copies them into the Texture right after it returns.
     * fillBuffer resets them to white first, so an image with no counted pixels keeps white.
     */
    private Color medianColor = Color.white;
    private Color averageColor = Color.white;
    private Color upperColor = Color.white;
    /**
     * One RGB buffer reused for every opaque 2048x2048 image. It is allocated on first use and
     * never released, because releaseBuffer skips it.
     */
    private static ByteBuffer sharedBuffer = null;
    private Logger log = Logger.getLogger(getClass());
	/**
	 * Create a new texture loader.
	 */
	public TextureLoader()
	{
		// Both are 8-bits-per-channel sRGB byte models: this one has a non-premultiplied alpha
		// channel and the next one is opaque.
		rgbaColorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                new int[] {8, 8, 8, 8},
                true,
                false,
                Transparency.TRANSLUCENT,
                DataBuffer.TYPE_BYTE);
		rgbColorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                new int[] {8, 8, 8, 0},
                false,
                false,
                Transparency.OPAQUE,
                DataBuffer.TYPE_BYTE);

	}
	

	/**
	 * Loads from the cache or the resource, tags the texture with internalName and registers it.
	 * TextureManager keeps the earlier texture if internalName is already registered.
	 */
	public void loadTexture(String internalName, String resourceName) throws IOException
	{
		log.debug("Loading [" + resourceName + "] as texture with id [" + internalName + "]");
		Texture texture = getTexture(resourceName);
		texture.setSource(internalName);
		TextureManager.registerTexture(internalName, texture);
	}
	
	public void loadBufferedImage(String internalName, BufferedImage image) throws IOException
	{
		log.debug("Loading image as [" + internalName + "]");
		Texture texture = getTextureFromImage(internalName, image);
		texture.setSource(internalName);
		TextureManager.registerTexture(internalName, texture);
	}
	
	
	private int generateTextureId()
	{
		glGenTextures(textureIdBuffer);
		return textureIdBuffer.get(0);
	}
	public Texture getTexture(String resourceName) throws IOException
	{
		// A cache hit returns the same Texture instance, even a deferred one still at id -1.
		Texture texture = (Texture) textureCache.get(resourceName);
		
		if (texture != null)
			return texture;
		
		// Deferred mode makes no GL call: the placeholder has id -1 and the mipmapped flag set,
		// and uploadTexture later sees the -1 and generates an id. Otherwise the upload uses
		// update=false, so a new texture store is allocated.
		if (TextureManager.isDeferred())
		{
			Texture deferred = new Texture(GL_TEXTURE_2D, -1, resourceName);
			deferred.setMipmapped(true);
			textureCache.put(resourceName, deferred);
			return deferred;
		}
		
		// load the texture
		texture = uploadTexture(null, resourceName, GL_TEXTURE_2D,
					GL_RGBA,
					GL_LINEAR,
					GL_LINEAR, false);

		textureCache.put(resourceName, texture);
		
		return texture;
	}
	
	public Texture getTextureFromImage(String resourceName, BufferedImage image) throws IOException
	{
		// Keyed by the caller's name rather than by any file, so a second image passed under the
		// same name returns the first texture.
		Texture texture = (Texture) textureCache.get(resourceName);
		
		if (texture != null)
			return texture;
		
		if (TextureManager.isDeferred())
		{
			Texture deferred = new Texture(GL_TEXTURE_2D, -1, resourceName);
			deferred.setMipmapped(true);
			textureCache.put(resourceName, deferred);
			return deferred;
		}
		
		// load the texture
		texture = createTexture(image, GL_TEXTURE_2D,
					GL_RGBA,
					GL_LINEAR,
					GL_LINEAR);

		textureCache.put(resourceName, texture);
		
		return texture;
	}
	
	/**
	 * Reuses the texture's GL id and re-caches it under resourceName. With update=true the pixels
	 * go through glTexSubImage2D, but only for images over 1024 on a side; smaller ones switch to
	 * a full glTexImage2D upload for mipmapping.
	 */
	public void reloadIntoTexture(Texture existingTexture, String resourceName) throws IOException
	{
		// Deferred mode only records the new name and the mipmapped flag; the pixels are loaded by
		// a later non-deferred call.
		if (TextureManager.isDeferred())
		{
			existingTexture.setMipmapped(true);
			existingTexture.setName(resourceName);
			return;
		}
		
		log.debug(String.format("Loading image %s into existing tex id %d", resourceName, existingTexture.getId()));
		uploadTexture(existingTexture, resourceName, GL_TEXTURE_2D,
					GL_RGBA,
					GL_LINEAR,
					GL_LINEAR, true);
	
		textureCache.put(resourceName, existingTexture);
	}

	/**
	 * Reloads from the name the texture was last loaded under, and throws RuntimeException if it
	 * has none.
	 */
	public void reloadTexture(Texture texture) throws IOException
	{
		if (TextureManager.isDeferred())
		{
			texture.setMipmapped(true);
			return;
		}
		
		String resourceName = texture.getName();
		
		if (resourceName == null)
			throw new RuntimeException("Can't reload texture - was not loaded using a resourceName");
		
		reloadIntoTexture(texture, resourceName);
	}
	
	/**
	 * Uploads an in-memory image into a new texture id without mipmaps. The buffer is allocated at
	 * power-of-two size, which is why glTexImage2D is given the get2Fold dimensions.
	 */
	public Texture createTexture(BufferedImage bufferedImage, int target, int dstPixelFormat, int minFilter, int magFilter) throws IOException
	{

        int srcPixelFormat = 0;

        // The filter runs before the alpha check, so a filter that adds or drops alpha changes the
        // upload format.
        if (imageFilter != null)
        {
        	bufferedImage = imageFilter.filter(bufferedImage);
        }
        
        // create the texture ID for this texture
        int textureID = generateTextureId();
        Texture texture = new Texture(target,textureID);
        // Must come before glTexParameteri and glTexImage2D, because both act on the texture
        // currently bound to target.
        Texture.bind(target, textureID);
        
        texture.setX(bufferedImage.getWidth());
        texture.setY(bufferedImage.getHeight());

        // srcPixelFormat must match the bytes per pixel that fillBuffer writes (4 with alpha, 3
        // without); both branch on the same hasAlpha test.
        if (bufferedImage.getColorModel().hasAlpha()) {
            srcPixelFormat = GL_RGBA;
        } else {
            srcPixelFormat = GL_RGB;
        }
        
        // convert that image into a byte buffer of texture data
        ByteBuffer textureBuffer = fillBuffer(bufferedImage, texture);
        // Must follow fillBuffer, which computes these colors as a side effect.
        texture.setColor(averageColor);
        texture.setTint(upperColor);
        texture.setBackgroundColor(medianColor);

        if (target == GL_TEXTURE_2D)
        {
            glTexParameteri(target, GL_TEXTURE_MIN_FILTER, minFilter);
            glTexParameteri(target, GL_TEXTURE_MAG_FILTER, magFilter);
        }

        // produce a texture from the byte buffer

        glTexImage2D(target,
                     0,
                     dstPixelFormat,
                     get2Fold(bufferedImage.getWidth()),
                     get2Fold(bufferedImage.getHeight()),
                     0,
                     srcPixelFormat,
                     GL_UNSIGNED_BYTE,
                     textureBuffer);
        
		// Counts the padded buffer, not the source image: a 300x200 RGBA image adds 512*256*4 =
		// 524288 bytes.
		loadedBytes += textureBuffer.capacity();
		log.debug(String.format("Loaded %.2f MB of texture data so far", loadedBytes/1048576.0f));

        // clean up our buffer
        releaseBuffer(textureBuffer, texture.getSource());
        
        return texture;		
	}
	
	/**
	 * Loads resourceName from ImageCache or the resource and uploads it into texture, creating a
	 * new GL id when texture is null or still at the deferred -1. Example: a 300x200 image sets
	 * textureWidth 300 and textureHeight 200, is mipmapped, and is uploaded as 512x256.
	 */
	public Texture uploadTexture(Texture texture, String resourceName, int target, int dstPixelFormat, int minFilter, int magFilter, boolean update) throws IOException
	{
        int srcPixelFormat = 0;

        if (texture == null || texture.getId() == -1)
        {
            // create the texture ID for this texture; a deferred texture takes it itself
            int textureID = generateTextureId();
            if (texture == null)
                texture = new Texture(target, textureID, resourceName);
            else
                texture.setId(textureID);
        }
        
        // Storing the name lets reloadTexture find the source again later.
        texture.setName(resourceName);
        
        texture.bind();

        ByteBuffer textureBuffer = null;
    
        if (textureBuffer == null)
        {
	        BufferedImage bufferedImage = loadImage(resourceName);
	        
	        // Taken before the filter runs, so the mipmap decision and the upload size follow the
	        // unfiltered image.
	        textureWidth = bufferedImage.getWidth();
	        textureHeight = bufferedImage.getHeight();
	
	        if (imageFilter != null)
	        {
	        	bufferedImage = imageFilter.filter(bufferedImage);
	        }
	        
	        texture.setX(bufferedImage.getWidth());
	        texture.setY(bufferedImage.getHeight());

	        if (bufferedImage.getColorModel().hasAlpha()) {
	            srcPixelFormat = GL_RGBA;
	        } else {
	            srcPixelFormat = GL_RGB;
	        }
	        
	        // convert that image into a byte buffer of texture data
	        textureBuffer = fillBuffer(bufferedImage, texture);
	        texture.setColor(averageColor);
	        texture.setTint(upperColor);
	        texture.setBackgroundColor(medianColor);
        }
        
        // only images up to 1024x1024 get mipmaps
        
        boolean mipmap = textureWidth <= 1024 && textureHeight <= 1024;
        // Mipmapped uploads force update off, so they always take the glTexImage2D path. For
        // example, a 1024x1024 image is mipmapped, while a 2048x1024 image is not and uses the
        // caller's minFilter.
        if (mipmap)
        {
        	update = false;
            glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            glTexParameteri(target, GL_TEXTURE_MAG_FILTER, magFilter);
            // GL_GENERATE_MIPMAP is the GL 1.4 texture parameter that makes the driver build the
            // lower levels from the level 0 data uploaded below.
            glTexParameteri(GL_TEXTURE_2D, GL_GENERATE_MIPMAP, GL_TRUE);
        } else
        {
            glTexParameteri(target, GL_TEXTURE_MIN_FILTER, minFilter);
            glTexParameteri(target, GL_TEXTURE_MAG_FILTER, magFilter);
            glTexParameteri(target, GL_GENERATE_MIPMAP, GL_FALSE);
        }

        // produce a texture from the byte buffer
        if (update)
        {
        	// Overwrites the pixels of the existing store in place. This path is reached only for
        	// non-mipmapped reloads, and the bound store must already be at least the padded size.
        	glTexSubImage2D(target,
                    0,
                    0,
                    0, 
                    get2Fold(textureWidth),
                    get2Fold(textureHeight),
                    srcPixelFormat,
                    GL_UNSIGNED_BYTE,
                    textureBuffer);
        } else 
        {
	  		glTexImage2D(target,
	                 0,
	                 dstPixelFormat,
	                 get2Fold(textureWidth),
	                 get2Fold(textureHeight),
	                 0,
	                 srcPixelFormat,
	                 GL_UNSIGNED_BYTE,
	                 textureBuffer);
        }
        
        
        // Mipmap levels add about a third of level 0 (1/4 + 1/16 + ...), so a 1 MB buffer is
        // counted as about 1.33 MB.
        loadedBytes += textureBuffer.capacity();
        
        // estimate of the extra memory used by mipmaps
        if (mipmap)
        	loadedBytes += (int) (textureBuffer.capacity() * 0.33f);
        
        log.debug(String.format("Loaded %.2f MB of texture data so far", loadedBytes/1048576.0f));

        // clean up our buffer
        releaseBuffer(textureBuffer, resourceName);
        
        return texture;
	}
	
	/**
	 * Frees a direct buffer's native memory at once instead of waiting for garbage collection, so
	 * the buffer must not be used afterwards. The shared 2048x2048 buffer is skipped so it can be
	 * reused. Any failure is logged as a warning and swallowed, leaving the buffer to the
	 * collector; textureName appears only in log messages.
	 */
	public static void releaseBuffer(ByteBuffer buffer, String textureName)
	{
        if (buffer == sharedBuffer)
        	return;

        // deallocate buffer
        try {
	        // The cast path uses JDK-internal sun.* types. The else branch reaches the same
	        // cleaner through reflection for buffers that don't implement DirectBuffer.
	        if (buffer instanceof DirectBuffer)
	        {
		        Cleaner cleaner = ((DirectBuffer) buffer).cleaner();

		        if (cleaner != null)
		        	cleaner.clean();

		        logger.info(String.format("Cleaned buffer for texture %s (using cast)", textureName));
	        
	        } else {
	        	
	        	// use reflection
		        Method cleanerMethod = buffer.getClass().getMethod("cleaner");
		        cleanerMethod.setAccessible(true);
		        Object cleaner = cleanerMethod.invoke(buffer);
		        
				if (cleaner != null)
				{
			        Method cleanMethod = cleaner.getClass().getMethod("clean");
			        cleanMethod.setAccessible(true);
			        cleanMethod.invoke(cleaner);
			        logger.info(String.format("Cleaned buffer for texture %s (using reflection)", textureName));
				} else
				{
			        logger.warn(String.format("Buffer for texture %s can not be destroyed", textureName));
				}
	        }
        } catch(Exception e)
        {
        	logger.warn(e.getMessage(), e);
        }
	}
	

    /**
     * Reads a PNG straight into an RGBA direct buffer, first treating resourceName as a file path
     * and then falling back to the class path. It returns null unless both sides are powers of two
     * of at least 2: 256x128 decodes, while 300x200 or 1x1 returns null.
     */
    private ByteBuffer decodePng(String resourceName) throws IOException
    {
    	InputStream in = null;
		
    	try {
	    	URL res = TextureLoader.class.getClassLoader().getResource(resourceName);
	    	
	    	try {
	    		System.out.println(resourceName);
	    		in = new BufferedInputStream(new FileInputStream(resourceName));    		
	    	} catch(Exception e)
	    	{
	    		// The class-path fallback is tried only if the resource URL exists; otherwise the
	    		// load fails with RuntimeException.
	    		if (res == null)
	    			throw new RuntimeException("Error loading [" + resourceName +"] image, url is null");
	    		
	    		in = this.getClass().getClassLoader().getResourceAsStream(resourceName);
	    	}
			
	    	PNGDecoder decoder = new PNGDecoder(in);
	    	textureWidth = decoder.getWidth();
	    	textureHeight = decoder.getHeight();
	    	
	    	if (textureWidth != get2Fold(textureWidth) || textureHeight != get2Fold(textureHeight))
	    		return null;
	    	
	    	ByteBuffer textureBuffer = ByteBuffer.allocateDirect(4*textureWidth*textureHeight);
	    	    		
	    	// The stride is width*4 bytes, with rows packed and no padding.
	    	decoder.decode(textureBuffer, textureWidth * 4, PNGDecoder.Format.RGBA);
	    	
	    	// prepare the buffer for reading
	    	textureBuffer.flip();
	    	
	    	return textureBuffer;

        } finally {
        	// Closes whichever stream was opened, including after the early null return.
        	if(in != null){
            	  in.close();
              }
        }
    }

	/**
	 * Get the closest greater power of 2 to the fold number
	 * 
	 * @param fold The target number
	 * @return The power of 2
	 */
	private int get2Fold(int fold) {
		// Starts at 2, so the result is never below 2: 1 gives 2, 300 gives 512, and 512 gives
		// 512.
		int ret = 2;
		while (ret < fold) {
			ret *= 2;
		}

		return ret;
	}

	/**
	 * Copies the image into a direct buffer padded to power-of-two sides and computes the three
	 * summary colors from the copied pixels. Pixel (x, y) starts at byte (x + y*width)*bpp, so for
	 * a 3x5 RGBA image the buffer is 4x8 and pixel x=1, y=2 starts at (1+2*4)*4 = 36. Freshly
	 * allocated buffers are zeroed, so padding and skipped pixels stay 0.
	 */
	private ByteBuffer fillBuffer(BufferedImage bufferedImage, Texture texture)
	{
	    int component;
	    
	    // calculate power of 2 of the image sizes
	    int height = 2;
	    int width = 2;

	    while (width < bufferedImage.getWidth())
	    {
	    	width *= 2;
	    }
	    
	    while (height < bufferedImage.getHeight())
	    {
	    	height *= 2;
	    }

	    texture.setWidth(width);
	    texture.setHeight(height);

	    ByteBuffer textureBuffer = null;

	    // Reset on each call so that colors from a previous image never carry over.
	    upperColor = Color.white;
	    averageColor = Color.white;
	    medianColor = Color.white;

	    // c counts the pixels that feed the statistics, and each histogram counts the 0-255 values
	    // of one channel.
	    float ar = 0, ag = 0, ab=0, c = 0;
    	float [] histR = new float[256];
    	float [] histG = new float[256];
    	float [] histB = new float[256];
	    
    	int bufferedImageWidth = bufferedImage.getWidth();
    	int bufferedImageHeight = bufferedImage.getHeight();
    	Raster bufferedImageRaster = bufferedImage.getData();

	    if (bufferedImage.getColorModel().hasAlpha()) // have alpha
	    {
	        int[] data = new int[4];
	    	
	        textureBuffer = BufferUtils.createByteBuffer(width * height * 4);
	        textureBuffer.position(0);
	        textureBuffer.limit(textureBuffer.capacity());
	        
	        for (int y=0;y<bufferedImageHeight;y++)
	        for (int x=0;x<bufferedImageWidth;x++)
	        {
	        	// Reads source row height-1-y, so the image's bottom row lands in buffer row 0,
	        	// the bottom-up order OpenGL uses for level 0.
	        	bufferedImageRaster.getPixel(x, bufferedImageHeight-y-1, data);
	        	
	        	// skip fully transparent pixels
	        	if (data[3] != 0)
	        	{
	        		// Transparent pixels are left as zero bytes and are excluded from c and the
	        		// histograms, so the colors describe only visible pixels.
	        		int offset = (x+y * width)*4;
		        	for (component = 0; component < 4; component++)
		            	textureBuffer.put(offset+component, (byte) data[component]);
	        		ar += data[0];
	            	ag += data[1];
	            	ab += data[2];
		        	c += 1f;
	            	histR[data[0]]++;
	            	histG[data[1]]++;
	            	histB[data[2]]++;
	        	}
	        }
	    }
	    else
	    {
	        int[] data = new int[3];
	        
	        // Opaque 2048x2048 images share one buffer of 2048*2048*3 = 12582912 bytes. Each such
	        // image overwrites it completely, because it fills the buffer with no padding.
	        if (bufferedImageWidth == 2048 && bufferedImageHeight == 2048)
	        {
	        	if (sharedBuffer == null)
	        	{
	        		sharedBuffer = BufferUtils.createByteBuffer(width * height * 3);
	        		textureBuffer = sharedBuffer;
	        	} else {
	        		textureBuffer = sharedBuffer;
	        	}
	        } else {
	        	textureBuffer = BufferUtils.createByteBuffer(width * height * 3);
	        }
	        
	        textureBuffer.position(0);
	        textureBuffer.limit(textureBuffer.capacity());
	        
	        for (int y=0;y<bufferedImageHeight;y++)
	        for (int x=0;x<bufferedImageWidth;x++)
	        {

	        	bufferedImageRaster.getPixel(x, bufferedImageHeight-y-1, data);
	        	
	        	// 3 bytes of color (rgb)
	        	int offset = (x+y * width)*3;
	        	
	        	for (component = 0; component < 3; component++)
	            	textureBuffer.put(offset+component, (byte) data[component]);
	        	
        		ar += data[0];
            	ag += data[1];
            	ab += data[2];
            	
            	// Keeps the histogram index inside 0-255; the sums above still include the value.
            	if (data[0] < 256 && data[1] < 256 && data[2] < 256 )
            	{

	            	histR[data[0]]++;
	            	histG[data[1]]++;
	            	histB[data[2]]++;
            	}
            	
	        	c += 1f;
	        }
	    }
	    

    	// c is 0 when every pixel is transparent, and the colors then stay white.
    	if (c > 0)
    	{
	    	// Integer mean per channel: the values 10, 20 and 40 give 70/3 = 23.
	    	int r = (int) (ar/c);
	    	int g = (int) (ag/c);
	    	int b = (int) (ab/c);
	    	if (r > 255) r = 255;
	    	if (g > 255) g = 255;
	    	if (b > 255) b = 255;
	    	if (r < 0) r = 0;
	    	if (g < 0) g = 0;
	    	if (b < 0) b = 0;
	    	averageColor = new Color(r,g,b,255);
	    	
	    	float percentil = 0.5f;
	    	// Mean of the brightest half of each channel: with the values 0, 0, 255 and 255 the
	    	// threshold is 2 pixels and the result is 255.
	    	r = (int) averageUpperHalf(histR, c*percentil);
	    	g = (int) averageUpperHalf(histG, c*percentil);
	    	b = (int) averageUpperHalf(histB, c*percentil);
	    	if (r > 255) r = 255;
	    	if (g > 255) g = 255;
	    	if (b > 255) b = 255;
	    	if (r < 0) r = 0;
	    	if (g < 0) g = 0;
	    	if (b < 0) b = 0;
	    	upperColor = new Color(r,g,b,255);
	    	
	    	
	    	// Median of each channel, computed by percentileIndex.
	    	r = (int) percentileIndex(histR, c);
	    	g = (int) percentileIndex(histG, c);
	    	b = (int) percentileIndex(histB, c);
	    	if (r > 255) r = 255;
	    	if (g > 255) g = 255;
	    	if (b > 255) b = 255;
	    	if (r < 0) r = 0;
	    	if (g < 0) g = 0;
	    	if (b < 0) b = 0;
	    	medianColor = new Color(r,g,b,255);
    	}

        return textureBuffer;
	}
	
	/**
	 * Returns the first value whose cumulative count reaches half of pixels, which is the median.
	 * Example: the values 10, 20 and 30 give a threshold of 1.5; the counts run 1, then 2, so the
	 * result is 20. Returns 0 if the total never reaches the threshold.
	 */
	private float percentileIndex (float [] histogram, float pixels)
	{
		float cumulative = 0;
		float percentil = 0.5f;
		int i;
		
		pixels = pixels * percentil;
		for (i = 0; i <= 255; i++)
		{
			cumulative += histogram[i];
			if (cumulative >= pixels)
				return i;
		}
		
		return 0f;
	}
	
	/**
	 * Walks down from 255, taking whole buckets until pixels is reached and only the needed part
	 * of the last bucket, then returns the weighted mean of what was taken. Example: 1 pixel at
	 * 200 and 3 at 100 with pixels=2 take 1 at 200 and 1 at 100, a sum of 300, so the result is
	 * 150. Returns 0 when nothing was taken.
	 */
	private float averageUpperHalf (float [] histogram, float pixels)
	{
		float cumulative = 0;
		float sum = 0;
		int i;
		
		for (i = 255; i >= 0; i--)
		{
			float h = histogram[i];
			if (cumulative + h >= pixels)
				h = pixels - cumulative;
			
			cumulative += h;
			sum += i * h;
			
			if (cumulative >= pixels)
				break;
		}
			
		if  (cumulative > 0)
			return sum/cumulative;
		else
			return 0;
	}

	/**
	 * Load a given resource as a buffered image.
	 * 
	 * @param ref The location of the resource to load
	 * @return The loaded buffered image
	 * @throws IOException Indicates a failure to find a resource
	 */
	private BufferedImage loadImage(String ref) throws IOException 
	{
	    // ImageCache.getImage blocks while the image is queued or being decoded, and returns null
	    // at once if it was never queued. A cached image is removed from ImageCache when handed
	    // over, so a second load of the same name reads the resource again.
	    BufferedImage tempImage = ImageCache.getImage(ref); // check cache
	    
	    if (tempImage != null)
	    	return tempImage;
	
	    BufferedInputStream bs = new BufferedInputStream(ResourceLoader.getInstance().openResource(ref));
	    // ImageIO picks the decoder from the stream contents and returns null when no registered
	    // reader supports the format.
	    try {
	    	tempImage = ImageIO.read(bs);
	    } finally {
	    	bs.close();
	    }

		return tempImage;
	}


	/**
	 * Sets a image filter to be applied to all loaded textures (before they are sent to the gpu)
	 * 
	 * @param imageFilter the filter to apply
	 */
	public void setImageFilter(ImageFilter imageFilter) {
		// Affects only later loads; textures already uploaded keep their pixels.
		this.imageFilter = imageFilter;
	}

	public void removeTexture(String name) {
		// Only drops the cache entry; the GL texture and any TextureManager registration are left
		// as they are.
		textureCache.remove(name);
	}


	/**
	 * Returns the live map, so clearing it, as TextureManager.clearTextures does, empties this
	 * loader's cache.
	 */
	public HashMap getTextureCache() {
		return textureCache;
	}
}
