/*
 * Renders drawing into an offscreen texture through an EXT framebuffer object and hands the result
 * out as a Sprite. The constructor checks for the extension and allocates one framebuffer id.
 * begin creates a power-of-two RGBA texture, attaches it, verifies completeness, saves the
 * viewport, installs an orthographic projection and clears to black. Everything drawn until end
 * lands in that texture. end undoes the state changes in reverse order, detaches and unbinds,
 * optionally rebuilds mipmaps and wraps the texture in a new Sprite. setOrthoProjection and
 * restoreProjection push and pop matching attribute and matrix stacks, so they must always be
 * called as a pair.
 */
package com.engine.graphics;

import com.fs.graphics.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLContext;

public class FrameBuffer {
	
	private Sprite sprite = null;
	private boolean supported = false;
	private boolean attribsPushed = false;
	private Texture texture = null;
	private Texture oldTexture = null;
	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Static, so it is shared by every instance; begin sets it before any checks, so it is true
	 * even when begin returns false, and only end clears it.
	 */
	public static boolean active = false;
	/**
	 * Holds the framebuffer id from the constructor; 0 means none was allocated or release has
	 * run, and end skips all framebuffer work in that case.
	 */
	private int fbo = 0;
	private boolean mipmapped = false;
	private int depthBuffer = 0;
	private int stencilBuffer = 0;
	
	public FrameBuffer() {
			// Starts from the extension flag and is cleared below if the driver hands back id 0,
			// so supported also means an id is held.
			supported = GLContext.getCapabilities().GL_EXT_framebuffer_object;
			if (supported) {
				// LWJGL needs a direct buffer in native byte order; one int slot is enough for one
				// generated name.
				IntBuffer buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
				EXTFramebufferObject.glGenFramebuffersEXT(buffer);
				fbo = buffer.get();
				if (fbo == 0) {
					logger.info("Error allocating FBO");
					supported = false;
				}
			}
	}
	
	public static boolean isSupported() {
		return GLContext.getCapabilities().GL_EXT_framebuffer_object;
	}
	
	/**
	 * Returns true only when the texture is attached, complete and bound for drawing. x and y
	 * shift the orthographic view, while width and height are rounded up to the texture size.
	 */
	public boolean begin(int x, int y, int width, int height, boolean mipmappedParam) {
		active = true;
		mipmapped = mipmappedParam;
		// For example, 300 by 200 becomes a 512 by 256 texture, and the viewport below covers the
		// whole texture.
		int texWidth = nextPowerOfTwo(width);
		int texHeight = nextPowerOfTwo(height);
		
		IntBuffer buffer = BufferUtils.createByteBuffer(64).asIntBuffer();
		GL11.glGetInteger(GL11.GL_MAX_VIEWPORT_DIMS, buffer);
		
		if (supported) {
			IntBuffer texBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
			GL11.glGenTextures(texBuffer);
			int id = texBuffer.get(0); 
			texture = new Texture(GL11.GL_TEXTURE_2D, id);
			texture.setWidth(texWidth);
			texture.setHeight(texHeight);
			texture.setX(width);
			texture.setY(height);
			texture.bind();
			if (mipmappedParam) {
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR );
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
			} else {
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR );
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_FALSE);
			}
			// Passing null allocates storage at the rounded size without uploading any pixels, so
			// the image is undefined until the clear below.
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, texWidth, texHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
			
			EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, fbo);
			EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, id, 0);

			
			
			// On an incomplete framebuffer, the default framebuffer is bound again so later
			// drawing does not go into a broken target. attribsPushed stays false, so end does no
			// pops.
			try {
				checkStatus(fbo);
			} catch (RuntimeException e) {
				EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
				attribsPushed = false; 
				logger.info(e, e);
				return false;
			}
			
			attribsPushed = true;
			// This viewport push is popped last in end, after restoreProjection has popped the
			// state pushed by setOrthoProjection, because the attribute stack is last in, first
			// out.
			GL11.glPushAttrib(GL11.GL_VIEWPORT_BIT); // Saves the current viewport.

			GL11.glViewport(0, 0, texWidth, texHeight);
			FrameBuffer.setOrthoProjection(x, y, texWidth, texHeight, 1000);
			
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			
			// Clears to opaque black so the texture starts from known content.
			GL11.glClearColor(0, 0, 0, 1f);
			GL11.glColorMask(true, true, true, true);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			return true;
		}
		// Without extension support nothing is bound or pushed, but active has already been set to
		// true.
		return false;
	}
	
	/**
	 * Closes a capture opened by begin. It also runs after a failed begin, but then no pops
	 * happen.
	 */
	public void end() {
		
		active = false;
		// Leaves alpha writes switched off after every end, even when no capture was active.
		GL11.glColorMask(true, true, true, false);
		
		if (attribsPushed) {
			// Pops the modelview and projection matrices and the attributes from
			// setOrthoProjection before popping the viewport saved in begin.
			FrameBuffer.restoreProjection();
			
			GL11.glPopAttrib();
		}
		
		

		if (supported && fbo != 0) {
			// Detaches the texture before unbinding, so the framebuffer no longer refers to a
			// texture that is about to become a Sprite.
			EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, 0, 0);
			EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
			// Mipmaps are rebuilt here because the base level only now holds the finished drawing;
			// texture 0 is bound afterwards.
			if (mipmapped && texture != null) {
				Texture.bind(GL11.GL_TEXTURE_2D, texture.getId());
				EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
				Texture.bind(GL11.GL_TEXTURE_2D, 0);
			}
			if (oldTexture != null)
				GL11.glDeleteTextures(oldTexture.getId());
			deleteRenderbuffers();
		
			// Clearing texture means a second end without a new begin makes no extra Sprite;
			// getSprite returns the Sprite from the latest end.
			if (texture != null) {
				sprite = new Sprite(texture);
				texture = null;
			}
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
	}
	
	/**
	 * fbo is reset to 0, so repeated calls do nothing.
	 */
	public void release() {
		if (fbo != 0) {
			// rewind moves the position back to 0, so the delete call reads the id just written;
			// without it, the buffer would look empty.
			IntBuffer buffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			buffer.put(fbo);
			buffer.rewind();
			EXTFramebufferObject.glDeleteFramebuffersEXT(buffer);
			fbo = 0;
		}
	}
	
	/**
	 * Deletes the depth and stencil renderbuffers only when their ids are non-zero, then zeroes
	 * the ids so a later call skips them.
	 */
	private void deleteRenderbuffers() {
		if (depthBuffer != 0) {
			IntBuffer buffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			buffer.put(depthBuffer);
			buffer.rewind();
			EXTFramebufferObject.glDeleteRenderbuffersEXT(buffer);
			depthBuffer = 0;
		}
		if (stencilBuffer != 0) {
			IntBuffer buffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			buffer.put(stencilBuffer);
			buffer.rewind();
			EXTFramebufferObject.glDeleteRenderbuffersEXT(buffer);
			stencilBuffer = 0;
		}
	}
	
	
	/**
	 * Checks whichever framebuffer is currently bound; the argument only appears in the messages.
	 * It returns normally only when the status is complete and throws for every other status.
	 */
	private void checkStatus(int framebufferId) {
		int status = EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);
		
		
		switch (status) {
		case EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT :
			return;
		case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT :
			throw new RuntimeException("FrameBuffer: "+framebufferId+", has caused a GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT exception");
		case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT :
			throw new RuntimeException("FrameBuffer: "+framebufferId+", has caused a GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT exception");
		case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT :
			throw new RuntimeException("FrameBuffer: "+framebufferId+", has caused a GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT exception");
		case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT :
			throw new RuntimeException("FrameBuffer: "+framebufferId+", has caused a GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT exception");
		case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT :
			throw new RuntimeException("FrameBuffer: "+framebufferId+", has caused a GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT exception");
		case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT :
			throw new RuntimeException("FrameBuffer: "+framebufferId+", has caused a GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT exception");
		default:
			throw new RuntimeException("Unexpected reply from glCheckFramebufferStatusEXT: " + status);
		}
	}
	
	public Sprite getSprite() {
		return sprite;
	}
	
	// Smallest power of two (at least 2) that is not below i.
	private int nextPowerOfTwo(int i) {
		// For example, i = 300 steps through 2, 4 and so on up to 512 and stops; i = 256 returns
		// 256; i of 2 or less, including 0 and negative values, returns 2.
		int j;
		for (j = 2; j < i; j *= 2)
			;
		return j;
	}
	
	/**
	 * Sets up an orthographic view mapping x..x+width and y..y+height, with y growing upward and
	 * depth from -far to far. Blending, depth testing and lighting are switched off, and modelview
	 * is left as the current matrix mode.
	 */
	public static void setOrthoProjection(int x, int y, int width, int height, int far) {
		GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		// Pushes and resets whichever matrix stack is current on entry. restoreProjection pops
		// that stack last, with modelview selected, so the stacks stay balanced only if modelview
		// was current here.
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glOrtho(x, x + width, y, y + height, -far, far);
		GL11.glDisable(GL11.GL_BLEND);

		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_LIGHTING);
		
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glTranslatef(0.01f, 0.01f, 0);
	}

	/**
	 * Pops in the reverse order of setOrthoProjection: first the modelview push made last, then
	 * projection, then the matrix pushed on entry, and finally the three attribute groups.
	 */
	public static void restoreProjection() {

		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
		GL11.glPopAttrib();

	}
	
	
	
}
