/*
 * Builds a static textured mesh from pieces of a SpriteSheet and draws it with GL ES 1.x. The add
 * methods push placements onto a linked list. bake() expands each placement's triangle strip into
 * plain triangles, with position, flip, scale and repeats folded into the vertices, and stores
 * them in buffers. draw() uses only those buffers, so placements and setScale take effect at the
 * next bake(), while location, transform and alpha apply at draw time. draw() does not bind the
 * texture; bind() must come first.
 */
package com.motorola.blur.weather2.utils;

import android.opengl.GLES10;

import java.nio.FloatBuffer;

public class Layer {
    private static final String TAG = "Layer";

    protected float x = 0.0f;
    protected float y = 0.0f;
    protected float z = 0.0f;
    protected float scale = 1.0f;

    private float[] mTransformMatrix;

    /**
     * Newest placement first, since the add methods prepend; bake() follows that order.
     */
    private Element head;
    protected SpriteSheet mSheet;
    private FloatBuffer bakedVerts = null;
    private FloatBuffer bakedTex = null;
    /**
     * Stays zero until bake() runs, which keeps draw() from issuing anything.
     */
    protected int bakedCount = 0;

    private float scaleX = 1;
    private float scaleY = 1;

    private float mAlpha = 1.0f;

    private final BlurUtils.TexEnvivParam mTexEnvivParam = new BlurUtils.TexEnvivParam();

    private static final class Element {
        int elementIndex;
        Element next;
        /**
         * count, pitchX and pitchY are set only by addRepeating; the other add methods keep one
         * copy with no pitch.
         */
        int count = 1;
        int pitchX;
        int pitchY;
        float x;
        float y;
        /**
         * Bit 1 mirrors x and bit 2 mirrors y before the placement location is added.
         */
        int trans = 0;
    }

    public Layer(SpriteSheet source) {
        mSheet = source;
    }

    public void bake() {
        int totalVerts = 0;
        Element obj;

        for (obj = head; obj != null; obj = obj.next) {
            int v =
                    mSheet.vertOffsets[obj.elementIndex + 1] - mSheet.vertOffsets[obj.elementIndex];
            // draw as triangles
            v = (v - 2) * 3;
            v = v * obj.count; // number of repeats
            totalVerts = totalVerts + v;
        }

        float[] verts = new float[totalVerts * 3];
        float[] texs = new float[totalVerts * 2];
        int vi = 0;
        int ti = 0;

        // The last vertOffsets entry is the sheet's total vertex count; the source buffers are
        // copied once and rewound so later readers start at zero.
        int origVerts = mSheet.vertOffsets[mSheet.vertOffsets.length - 1];
        float[] oVerts = new float[origVerts * 3];
        mSheet.verts.get(oVerts, 0, oVerts.length);
        mSheet.verts.rewind();
        float[] oTexs = new float[origVerts * 2];
        mSheet.textCoords.get(oTexs, 0, oTexs.length);
        mSheet.textCoords.rewind();

        int v, p, t; // original index
        for (obj = head; obj != null; obj = obj.next) {
            float locationX = obj.x;
            float locationY = obj.y;
            int repeats = obj.count;

            int elementIndex = obj.elementIndex;
            p = mSheet.vertOffsets[elementIndex];

            int totalVertsThisElement =
                    (mSheet.vertOffsets[elementIndex + 1]
                            - mSheet.vertOffsets[elementIndex] - 2);

            // Scale is folded in with the flip, so setScale must come before bake().
            float flipX = ((obj.trans & 1) > 0) ? -scaleX : scaleX;
            float flipY = ((obj.trans & 2) > 0) ? -scaleY : scaleY;
            while (repeats-- > 0) {
                v = p * 3; // actual index
                t = p * 2; // actual index
                int thisVerts = totalVertsThisElement;
                while (thisVerts > 0) {
                    verts[vi++] = oVerts[v++] * flipX + locationX;
                    verts[vi++] = oVerts[v++] * flipY + locationY;
                    verts[vi++] = oVerts[v++]; // z coord is not involved in
                    // drawing

                    texs[ti++] = oTexs[t++];
                    texs[ti++] = oTexs[t++];

                    verts[vi++] = oVerts[v++] * flipX + locationX;
                    verts[vi++] = oVerts[v++] * flipY + locationY;
                    verts[vi++] = oVerts[v++]; // z coord is not involved in
                    // drawing

                    texs[ti++] = oTexs[t++];
                    texs[ti++] = oTexs[t++];

                    verts[vi++] = oVerts[v++] * flipX + locationX;
                    verts[vi++] = oVerts[v++] * flipY + locationY;
                    verts[vi++] = oVerts[v++];// z coord is not involved in
                    // drawing

                    texs[ti++] = oTexs[t++];
                    texs[ti++] = oTexs[t++];
                    // step back two vertices: the next triangle of the strip starts one vertex further
                    v -= 6;
                    t -= 4;
                    thisVerts--;
                }

                // Each repeat shifts by the pitch: x 10, pitch 32 and count 3 place copies at 10,
                // 42 and 74.
                locationX = locationX + obj.pitchX;
                locationY = locationY + obj.pitchY;
            }
        }

        bakedVerts = SpriteSheet.createFloatBuffer(verts.length);
        bakedVerts.rewind();
        bakedVerts.put(verts);
        bakedVerts.position(0);

        bakedTex = SpriteSheet.createFloatBuffer(texs.length);
        bakedTex.rewind();
        bakedTex.put(texs);
        bakedTex.position(0);

        bakedCount = totalVerts;
    }

    public void loadVerts() {
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, bakedVerts);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, bakedTex);
    }

    public void bind() {
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mSheet.getTextureID());
    }

    public void draw() {
        if (bakedCount > 0) {
            GLES10.glPushMatrix();
            GLES10.glTranslatef(x, y, z);
            GLES10.glScalef(scale, scale, 1.0f);

            // Applied after translation and scale, and read as 16 column-major floats.
            if (mTransformMatrix != null) {
                GLES10.glMultMatrixf(mTransformMatrix, 0);
            }

            // modulate the texture with the alpha-scaled color
            mTexEnvivParam.save(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE);
			GLES10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);

			// All four channels get the alpha, so with GL_MODULATE the texture color is scaled
			// along with its alpha.
			GLES10.glColor4f(mAlpha, mAlpha, mAlpha, mAlpha);
			
            loadVerts();
            drawArrays();
            GLES10.glPopMatrix();

            // The saved texture environment mode is put back so later draws see it unchanged.
            mTexEnvivParam.restore();
        }
    }

    public void add(int elementIndex, float x, float y) {
        /* int list position, x, y are all relative to sheet origin */
        add(elementIndex, x, y, 0);
    }

    public void add(int elementIndex, float x) {
        /*
         * int list position, x, y are all relative to sheet origin
         */
        add(elementIndex, x, 0, 0);
    }

    public void add(int elementIndex, float x, float y, int transform) {
        Element obj;

        obj = new Element();
        obj.elementIndex = elementIndex;
        obj.x = x;
        obj.y = y;
        obj.trans = transform;

        obj.next = head;
        head = obj;
    }

    public void addRepeating(int elementIndex, float x, float y, int count, int xpitch, int ypitch) {
        /*
         * int list position, x, y are all relative to sheet origin
         */
        Element obj;

        obj = new Element();
        obj.elementIndex = elementIndex;
        obj.x = x;
        obj.y = y;
        obj.count = count;
        obj.pitchX = xpitch;
        obj.pitchY = ypitch;

        obj.next = head;
        head = obj;
    }

    public void addMultiple(int elementIndex, int[] locations) {
        // Locations are x,y pairs; an odd-length array throws on the missing y.
        for (int n = 0; n < locations.length; n = n + 2) {
            add(elementIndex, locations[n], locations[n + 1]);
        }
    }

    public void setTransform(float[] tValues) {
        mTransformMatrix = tValues;
    }

    public void setAlpha(float alpha) {
        this.mAlpha = alpha;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setLocation(float pX, float pY, float pZ) {
        x = pX;
        y = pY;
        z = pZ;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    protected void drawArrays() {
        // draw as triangles
        GLES10.glDrawArrays(GLES10.GL_TRIANGLES, 0, bakedCount);
    }
}
