/*
 * Loads frame-by-frame animations described by a properties file into a static registry keyed by
 * name, and hands out clones of them. The spec gives the prefix, frame count, duration and looping
 * flag. Each frame image is loaded through TextureManager under an id that adds the SAS_ prefix to
 * its path.
 */
package com.fs.graphics.anim;

import com.engine.graphics.TextureManager;
import com.fs.graphics.util.StringPadder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AnimationLoader {
	private static final String cachePrefix = "SAS_";

	/**
	 * Static and shared by every caller, so loading under a name that is already used replaces the
	 * earlier animation.
	 */
	private static Map<String, SpriteAnimation> animations = new HashMap<String, SpriteAnimation>();

	public static void load(String name, String path, String specFile) throws IOException {
		Properties props = new Properties();
		try (InputStream in = AnimationLoader.class.getClassLoader().getResourceAsStream(path + "/" + specFile)) {
			props.load(in);
		}
		String prefix = props.getProperty("prefix");
		// A missing or non-numeric frames entry makes parseInt throw, so nothing is registered for
		// that name.
		int frames = Integer.parseInt(props.getProperty("frames"));
		float duration = Float.parseFloat(props.getProperty("duration"));
		boolean looping = Boolean.parseBoolean(props.getProperty("looping"));
		SpriteAnimation anim = new SpriteAnimation(frames, duration, looping);
		for (int i = 0; i < frames; i++) {
			String frame = StringPadder.pad(i + "", 3, "0");
			// For example, path "anim", prefix "run" and a padded index give "anim/run" + index +
			// ".png".
			String texPath = path + "/" + prefix + frame + ".png";
			String texId = cachePrefix + texPath;
			TextureManager.loadTexture(texId, texPath);
			anim.addFrame(TextureManager.lookupTexture(texId), i);
		}
		animations.put(name, anim);
	}

	/**
	 * Returns a clone, never the registered instance itself, so callers cannot replace the stored
	 * entry. An unknown name gives null.
	 */
	public static SpriteAnimation get(String name) {
		SpriteAnimation anim = animations.get(name);
		if (anim != null) {
			return anim.clone();
		} else {
			return null;
		}
	}
}
