/*
 * Turns a decoded bitmap into an OpenGL ES 1.x texture plus direct buffers of vertices and texture
 * coordinates for one or more sprite elements cut from it. Each element row holds an anchor x, an
 * anchor y and a flip-flag word, then x,y pixel pairs. The constructor packs all elements back to
 * back. Callers bind once and then draw elements by index as triangle strips. Textures are cached
 * per resource id in the nested class.
 */
package com.motorola.blur.weather2.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public final class SpriteSheet {
    private static final String TAG = "SpriteSheet";

    private static final int HEADER_SIZE = 3;
    public static final int NONE = 0;
    public static final int HFLIP = 1;
    public static final int VFLIP = 2;

    private final Texture mTexture;
    FloatBuffer textCoords;
    FloatBuffer verts;
    int[] vertOffsets;
    private int mElementCount;

    public static SpriteSheet create(Context ctx, int id) {
        return create(ctx, id, (int[][]) null);
    }

    public static SpriteSheet create(Context ctx, int id, int options) {
        Texture tex = Texture.create(ctx, id);
        return new SpriteSheet(tex, createElementData(tex.getWidth(), tex.getHeight(), options));
    }

    public static SpriteSheet create(Context ctx, int id, int[][] elementData) {
        Texture tex = Texture.create(ctx, id);
        SpriteSheet s = new SpriteSheet(tex, elementData);
        return s;
    }

    private SpriteSheet(Texture texture, int[][] elementData) {
        mTexture = texture;
        int texWidth = mTexture.getWidth();
        int texHeight = mTexture.getHeight();
        if (elementData == null) {
            elementData = createElementData(texWidth, texHeight, NONE);
        }
        int element, i, src, len, vertMaxCount;
        int relVertX, relVertY;
        float scaleX, scaleY;
        mElementCount = elementData.length;
        // vertOffsets holds running vertex counts, with the total in the last slot, so draw gets
        // element i's length as offsets[i+1] - offsets[i]; element sizes 4 and 6 give {0, 4, 10}.
        vertOffsets = new int[mElementCount + 1];// +1 for count
        vertMaxCount = 0;
        for (element = 0; element < mElementCount; element++) {
            // 2 values per vertex + 3 values for base header
            len = (elementData[element].length - HEADER_SIZE) / 2;
            vertOffsets[element] = vertMaxCount;
            vertMaxCount += len;
        }
        vertOffsets[mElementCount] = vertMaxCount;
        float[] vert = new float[vertMaxCount * 3];
        float[] tex = new float[vertMaxCount * 2];
        int vi = 0, ti = 0;
        for (element = 0; element < mElementCount; element++) {
            int[] e = elementData[element];
            len = (e.length - HEADER_SIZE) / 2;
            // An odd number of values after the header is rejected, because the halving above
            // would silently drop the last value.
            if (len < 3) {
                throw new IllegalArgumentException("Sprite element must have at least 4 vertices");
            } else if (((e.length - HEADER_SIZE) & 1) != 0) {
                throw new IllegalArgumentException("Sprite element must have two values per vertex");
            }
            src = HEADER_SIZE;
            for (i = len; i > 0; --i) {
                // Dividing the pixel coordinates by the bitmap size gives the 0 to 1 range that GL
                // samples over.
                tex[ti++] = (float) e[src++] / texWidth;
                tex[ti++] = (float) e[src++] / texHeight;
            }
            // Vertices are made relative to the anchor with y pointing up, so a vertex is (x -
            // anchorX, anchorY - y). Each axis is then negated when its flip bit is set.
            relVertX = e[0];
            relVertY = texHeight - e[1];
            scaleX = (e[2] & HFLIP) > 0 ? -1.0f : 1.0f;
            scaleY = (e[2] & VFLIP) > 0 ? -1.0f : 1.0f;
            src = HEADER_SIZE;
            for (i = len; i > 0; --i) {
                vert[vi++] = (e[src++] - relVertX) * scaleX;
                vert[vi++] = (texHeight - e[src++] - relVertY) * scaleY;
                vert[vi++] = 0.0f;
            }
        }
        // The arrays are copied into the buffers, and each buffer is reset to position 0 because
        // GL reads from the current position.
        textCoords = createFloatBuffer(vertMaxCount * 2);
        textCoords.rewind();
        textCoords.put(tex);
        textCoords.position(0);
        verts = createFloatBuffer(vertMaxCount * 3);
        verts.rewind();
        verts.put(vert);
        verts.position(0);
    }

    /**
     * Must run on the thread with the current GL context before any draw, since draw depends on
     * the array pointers and the texture set here.
     */
    public void bind() {
        // bind the texture to render
        mTexture.bind();

        // load buffers into OpenGL so they're processed during .draw()
        GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLES10.glVertexPointer(3, GL10.GL_FLOAT, 0, verts);
        GLES10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textCoords);
    }

    /**
     * An index outside 0 to the element count minus 1 throws from the offset lookup.
     */
    public void draw(int indexOfElementData) {
        int offset = vertOffsets[indexOfElementData];
        int length = vertOffsets[indexOfElementData + 1] - offset;
        GLES10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, offset, length);
    }

    public int getTextureID() {
        return mTexture.getId();
    }

    /**
     * Builds one element covering the whole bitmap, anchored at its centre, with the corners in
     * strip order. A 64 by 32 bitmap gives {32, 16, options, 0,32, 64,32, 0,0, 64,0} and vertices
     * (-32,-16), (32,-16), (-32,16), (32,16).
     */
    private static final int[][] createElementData(int width, int height, int options) {
        int[] elementData = new int[] {
                width / 2, height / 2, options, 0, height, width, height, 0, 0, width, 0
        };
        return new int[][] {
            elementData
        };
    }

    /**
     * Allocates 4 bytes per float, in native byte order, which is the layout that GL array
     * pointers read.
     */
    public static FloatBuffer createFloatBuffer(int alloc) {
        ByteBuffer bb = ByteBuffer.allocateDirect(alloc * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        return fb;
    }

    public static final class Texture {
        private static final HashMap<Integer, Texture> sMap = new HashMap<Integer, Texture>();
        private final int[] mTextureID;
        private final int mWidth, mHeight;

        {
            mTextureID = new int[] {
                0
            };
        }

        /**
         * Decodes and uploads the resource only on the first request for an id, under the cache
         * lock. Scaling is off so the texture keeps the bitmap's pixel size, which the element
         * coordinates are measured in. The bitmap is recycled after texImage2D has copied it into
         * GL.
         */
        static Texture create(Context ctx, int id) {
            synchronized (sMap) {
                Texture ret = sMap.get(id);
                if (ret == null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = false;
                    Resources res = ctx.getResources();
                    Bitmap img = BitmapFactory.decodeResource(res, id, opts);
                    ret = new Texture(img);
                    img.recycle();
                    sMap.put(id, ret);
                }
                return ret;
            }
        }

        /**
         * Only the cache entries are dropped, and the GL names are released later through
         * finalize. A later create for the same id uploads a new texture.
         */
        public static void clear() {
            synchronized (sMap) {
                sMap.clear();
            }
        }

        /**
         * Create new texture with given bitmap.
         */
        private Texture(Bitmap img) {
            mWidth = img.getWidth();
            mHeight = img.getHeight();

            GLES10.glGenTextures(1, mTextureID, 0);
            GLES10.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID[0]);

            GLES10.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER,
                    GL10.GL_LINEAR);

            GLES10.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER,
                    GL10.GL_LINEAR);

            GLES10.glTexEnvf(GL10.GL_TEXTURE_ENV,
                    GL10.GL_TEXTURE_ENV_MODE,
                    GL10.GL_REPLACE);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, img, 0);
        }

        /**
         * Bind texture
         */
        protected void bind() {
            GLES10.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID[0]);
        }

        protected int getWidth() {
            return mWidth;
        }

        protected int getHeight() {
            return mHeight;
        }

        protected int getId() {
            return mTextureID[0];
        }

        private void delete() {
            // Resetting the name to 0 makes a repeated delete do nothing.
            if (mTextureID[0] != 0) {
                GLES10.glDeleteTextures(1, mTextureID, 0);
                mTextureID[0] = 0;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            delete();
            super.finalize();
        }
    }
}
