/*
 * Builds M3G appearances for textured meshes and holds the parts of one sprite's transform. The
 * three static factories chain down to createAppearanceCulled: the first takes the zBuffer flag
 * from GameSettings.proMode, the second fixes back-face culling. Setters reset their transform
 * part to identity before applying it, while rotate adds onto the current rotation. getTransform
 * composes translation, rotation and scale into one reused Transform.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class Sprite3D {

    private Transform translation = null;
    private Transform rotation = null;
    private Transform anchor = null;
    private Transform scale = null;
    private Transform pivot = null;

    // the m3g mesh
    protected Mesh mesh = null;
 
    // texture
    public Texture2D texture = null;

    // combined transform, rebuilt and returned by getTransform()
    private Transform combined = new Transform();

	/**
	 * Every part starts as identity, so getTransform yields identity until a setter runs.
	 */
	public Sprite3D() {
		translation = new Transform();
		translation.setIdentity();
		pivot = new Transform();
		pivot.setIdentity();
		rotation = new Transform();
		rotation.setIdentity();
		anchor = new Transform();
		anchor.setIdentity();
		scale = new Transform();
		scale.setIdentity();
    }
    
    static public Appearance createAppearance(TextureCache texcache,String texname,int quality, boolean blend) {
		return createAppearanceFlagged(texcache, texname,quality,blend, GameSettings.proMode);	
	}
	
	static public Appearance createAppearanceFlagged(TextureCache texcache,String texname,int quality, boolean blend, boolean zBuffer) {
		return createAppearanceCulled(texcache, texname, blend, zBuffer,
				PolygonMode.CULL_BACK);
	}
	
	static public Appearance createAppearanceCulled(TextureCache texcache,
			String texname, boolean blend, boolean zBuffer, int culling) {

		Appearance nAppearance = new Appearance();

		PolygonMode poly_mode = new PolygonMode();
		poly_mode.setLocalCameraLightingEnable(false);
		poly_mode.setShading(PolygonMode.SHADE_FLAT);
		poly_mode.setTwoSidedLightingEnable(false);
		poly_mode.setCulling(culling);
		// Perspective correction is switched by GameSettings.audioEnabled.
		poly_mode.setPerspectiveCorrectionEnable(GameSettings.audioEnabled);

		// blending is kept only for "ts4"/"ts2" textures
		if (texname.indexOf("ts4") < 0 && texname.indexOf("ts2") < 0 || !GameSettings.getVibraIsEnabled())
			blend = false;

		nAppearance.setPolygonMode(poly_mode);
		// By this point blend has been forced to false unless the name contains "ts4" or "ts2" and
		// vibra is enabled, so getTexture only ever receives true in that case.
		nAppearance.setTexture(0, texcache.getTexture(texname, blend));

		CompositingMode nCompMode = new CompositingMode();
		// Blending and alpha writes are set only when getVibraIsEnabled is true; otherwise they
		// keep the values a new CompositingMode starts with.
		if (GameSettings.getVibraIsEnabled()) {
			if (blend)
				nCompMode.setBlending(CompositingMode.ALPHA);
			else
				nCompMode.setBlending(CompositingMode.REPLACE);
			nCompMode.setAlphaWriteEnable(true);
		}
		// With zBuffer false both depth write and depth test are off, so the mesh draws over
		// earlier geometry whatever its depth; true turns both on.
		if(!zBuffer) {
			nCompMode.setDepthWriteEnable(false);
			nCompMode.setDepthTestEnable(false);
		} else {
			nCompMode.setDepthWriteEnable(true);
			nCompMode.setDepthTestEnable(true);
			
		}
		nAppearance.setCompositingMode(nCompMode);

		return nAppearance;
	}

    /**
     * Replaces any earlier translation rather than adding to it.
     */
    public final void setTranslation(float x,float y,float z) {
    	translation.setIdentity();    	
    	translation.postTranslate(x,y,z);
    }

    /**
     * Resets rotation first, so only this one axis-angle rotation remains after the call.
     */
    public final void setRotation(float angle,float x,float y,float z) {
    	
    	rotation.setIdentity();
    	rotate(angle, x,y,z);	
    	
    }
    
    /**
     * Post-multiplies onto the current rotation, so repeated calls compose; any exception thrown
     * by postRotate is discarded.
     */
    public final void rotate(float angle,float x,float y,float z) {
    	try {
    		rotation.postRotate(angle,x, y, z);
    	} catch (Exception e) {
    	}
    }
 
    /**
     * Replaces any earlier scale rather than multiplying it.
     */
    public final void setScale(float x, float y, float z) {
      scale.setIdentity();
      scale.postScale(x, y, z);
    }

	public final Mesh getMesh() {
    	return mesh;
    }

	/**
	 * Returns the same shared Transform on every call, rebuilt as translation * rotation * scale,
	 * so a vertex is scaled, then rotated, then translated; a caller that keeps it sees it change
	 * on the next call.
	 */
	public final Transform getTransform() {   
		combined.setIdentity();
       combined.postMultiply(translation);
       combined.postMultiply(rotation);
       combined.postMultiply(scale);
       return combined;
    }

}
