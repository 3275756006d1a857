package org.obdato.memberguide;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A flat textured rectangle centred on the origin, drawn by CardGlRenderer for the card and its
 * backdrop.
 */
public class Card3d {

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;

	public Card3d(float width, float height, float z) {
		// Half extents centre the quad on the origin: width 2 and height 1 give x from -1 to 1 and
		// y from -0.5 to 0.5.
		float w = width / 2f;
		float h = height / 2f;
		// Triangle strip: bottom left, bottom right, top left, top right.
		vertexBuffer = toBuffer(new float[] { -w, -h, z, w, -h, z, -w, h, z, w, h, z });
		// Bitmap rows run top down, so the top corners take texture row 0.
		textureBuffer = toBuffer(new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f });
	}

	private static FloatBuffer toBuffer(float[] values) {
		// GL10 pointers read native memory, so the buffer is direct and in the platform's byte
		// order.
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * Float.BYTES);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(values);
		// put left the position at the end; GL reads from the current position, so it is rewound
		// to 0.
		fb.position(0);
		return fb;
	}

	/**
	 * Binds the texture and draws the quad; while the back shows (reverse) the clockwise winding
	 * counts as the front face.
	 */
	public void draw(GL10 gl, int textureId, boolean reverse) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glFrontFace(reverse ? GL10.GL_CW : GL10.GL_CCW);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		// Four vertices in a strip make the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Client states and texturing are switched off again, so later draws start without them.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
