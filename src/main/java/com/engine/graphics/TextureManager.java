/*
 * Holds a process-wide registry from names to Textures plus one shared TextureLoader, and offers
 * static entry points for loading, unloading and reloading. The loader reads the deferred flag:
 * while it is true, loads and reloads create or update Texture objects without any GL call, and
 * later non-deferred reloads upload the pixels.
 */
package com.engine.graphics;

import com.fs.graphics.Texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TextureManager {


	
	private static boolean deferred = false;
	
	/**
	 * The first registration of a name wins; see registerTexture.
	 */
	protected static Map<String, Texture> textureMap = new HashMap<String, Texture>();
	protected static TextureLoader loader = new TextureLoader();
	private static Logger logger = Logger.getLogger(TextureManager.class);

    public static boolean isDeferred()
	{
		return deferred;
	}

	public static void setDeferred(boolean deferred)
	{
		TextureManager.deferred = deferred;
	}

    public static Texture lookupTexture(String name) {
        if (!textureMap.containsKey(name)) {
            return null;
        }

        return textureMap.get(name);
    }
    /**
     * Ignores a name that is already present, so loading again under the same internal name keeps
     * the original Texture.
     */
    public static void registerTexture(String name, Texture texture) {
        if (!textureMap.containsKey(name)) {
            textureMap.put(name, texture);
        }
    }

    /**
     * Empties both the loader's cache and the registry; it touches only these two maps.
     */
    public static void clearTextures()
    {
        loader.getTextureCache().clear();
        textureMap.clear();
    }

	public static void loadTexture(String internalName, String resourceName) throws IOException
	{
		loader.loadTexture(internalName, resourceName);
	}

	public static void loadTextureImage(String internalName, BufferedImage bufferedImage) throws IOException
	{
		loader.loadBufferedImage(internalName, bufferedImage);
	}
	
	/**
	 * The loader cache is keyed by resource name for file loads, so that entry is removed only
	 * when the internal and resource names match.
	 */
	public static void unloadTexture(String name)
	{
		loader.removeTexture(name);
		textureMap.remove(name);
	}
	
	public static Map<String, Texture> getTextureMap() {
		return textureMap;
	}

	/**
	 * Reloads every registered texture whose name starts with pattern: "ui/" matches "ui/button"
	 * but not "menu/ui".
	 */
	public static void reloadTextures(String pattern) throws IOException
	{
		for (String texName : textureMap.keySet())
    	{
    		if (!texName.startsWith(pattern))
    			continue;
    		
    		Texture texture = textureMap.get(texName);
    		loader.reloadTexture(texture);
    	}

	}
    
    public static void reloadDirtyTextures() throws IOException
    {

    	for (String texName : textureMap.keySet())
    	{
    		Texture texture = textureMap.get(texName);
    		
    		// Texture decides needsReload. After the reload the mipmapped flag is cleared.
    		if (texture.needsReload())
    		{
    			
    			loader.reloadTexture(texture);
    			texture.setMipmapped(false);
    		}
    	}
    	
    }

	public static TextureLoader getLoader() {
		return loader;
	}

	public static void setImageFilter(ImageFilter imageFilter)
	{
		loader.setImageFilter(imageFilter);
	}
	
}
