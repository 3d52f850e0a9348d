/*
 * A short example of a caller: opens the GL context, registers a resource directory and the
 * classpath, loads a texture and an animation, advances the animation in an AnimationSet, draws the
 * texture into a FrameBuffer and prints what came back. Run it with examples/run.
 */
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import com.engine.graphics.FrameBuffer;
import com.engine.graphics.TextureManager;
import com.fs.graphics.Texture;
import com.fs.graphics.anim.AnimationLoader;
import com.fs.graphics.anim.AnimationSet;
import com.fs.graphics.anim.SpriteAnimation;
import com.fs.util.ResourceLoader;

public class Example {
	public static void main(String[] args) throws Exception {
		// A 64x64 display supplies the GL context that every texture, animation and framebuffer
		// call below needs; the finally block destroys it even if a step throws.
		Display.setDisplayMode(new DisplayMode(64, 64));
		Display.create();
		try {
			// Locations are searched in the order they are added, so examples/res is tried before
			// the classpath.
			ResourceLoader.getInstance().addDirectory("examples/res");
			ResourceLoader.getInstance().addClasspath();

			TextureManager.loadTexture("logo", "logo.png");
			Texture logo = TextureManager.lookupTexture("logo");
			logo.bind();
			// The size comes from GL for the texture just bound, so it is the uploaded size, which
			// may be rounded up to powers of two (3x5 becomes 4x8).
			int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
			int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
			System.out.println("texture id " + logo.getId() + ", size " + width + "x" + height);
			System.out.println("average " + logo.getColor() + ", upper half " + logo.getTint()
					+ ", median " + logo.getBackgroundColor());

			AnimationLoader.load("blink", "anim", "blink.properties");
			SpriteAnimation blink = AnimationLoader.get("blink");
			AnimationSet set = new AnimationSet();
			set.addAnimation(blink);
			// Which frame 0.25 s lands on depends on the frame count and duration in
			// blink.properties.
			set.advance(0.25f);
			System.out.println("animation frame after 0.25 s: " + blink.getCurrentFrame().getSource());

			FrameBuffer frameBuffer = new FrameBuffer();
			// The capture region is the logo's uploaded size, matching the quad's corners from (0,
			// 0) to (width, height).
			frameBuffer.begin(0, 0, width, height, false);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			logo.bind();
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glTexCoord2f(0, 0); GL11.glVertex2f(0, 0);
			GL11.glTexCoord2f(1, 0); GL11.glVertex2f(width, 0);
			GL11.glTexCoord2f(1, 1); GL11.glVertex2f(width, height);
			GL11.glTexCoord2f(0, 1); GL11.glVertex2f(0, height);
			GL11.glEnd();
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			frameBuffer.end();

			Texture drawn = frameBuffer.getSprite().getTexture();
			Texture.bind(GL11.GL_TEXTURE_2D, drawn.getId());
			ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
			GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
			// Pixel (2, 2) starts at byte (2 + 2 * width) * 4, for width 16 that is 8 + 128 = 136,
			// followed by G, B and A; & 0xff turns signed bytes into 0 to 255.
			System.out.printf("sprite texture id %d, pixel (2, 2): %d,%d,%d,%d%n", drawn.getId(),
					pixels.get(8 + 2 * width * 4) & 0xff, pixels.get(9 + 2 * width * 4) & 0xff,
					pixels.get(10 + 2 * width * 4) & 0xff, pixels.get(11 + 2 * width * 4) & 0xff);
			frameBuffer.release();
		} finally {
			Display.destroy();
		}
	}
}
