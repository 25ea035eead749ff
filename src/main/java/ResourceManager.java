/**
 * Loads models with the textures of the shared cache, Assets.textureCache. Every call returns a
 * new Model, with its own transform.
 */
public class ResourceManager {

    public static final ResourceManager instance = new ResourceManager();

    public Model loadModel(String modelPath, String texPath, boolean blend, boolean keep) {
        return new Model(Assets.textureCache, modelPath, texPath, GameSettings.textureFilter, blend, keep);
    }

    public Model loadModelHalfRes(String modelPath, String texPath, boolean blend, boolean keep) {
        return loadModel(modelPath, texPath, blend, keep);
    }

    public Model loadModel(String modelPath, String texPath, boolean blend) {
        return loadModel(modelPath, texPath, blend, false);
    }

    public Model loadModelCached(String modelPath, String texPath, boolean blend) {
        return loadModel(modelPath, texPath, blend, false);
    }
}
