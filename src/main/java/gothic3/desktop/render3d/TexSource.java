package gothic3.desktop.render3d;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;

import javax.microedition.lcdui.Image;

/**
 * source of GL textures for images, plus the vertex layout the quads use.
 */
public interface TexSource {
    /**
     * SpriteLayer batches by texture identity, so repeat calls should return the same object.
     */
    Texture get(Image im);

    /** shared quad vertex layout */
    VertexAttributes ATTRS = QuadBuilder.ATTRS;
}
