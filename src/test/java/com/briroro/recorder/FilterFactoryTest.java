package com.briroro.recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The colour filters the editor offers: each type builds its filter, whose shaders and lookup
 * textures load from the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterFactoryTest {

    @Test
    public void everyFilterTypeBuildsAFilterThatLoadsItsResources() {
        assertNull(FilterFactory.createFilter(FilterType.NONE));
        for (FilterType type : FilterType.values()) {
            if (type == FilterType.NONE) {
                continue;
            }
            BaseFilter filter = FilterFactory.createFilter(type);
            assertNotNull(type.name(), filter);
            filter.init();
            filter.resize(64, 36);
            filter.setTextureId(1);
            filter.draw();
            assertFalse(type.name(), filter.hasError());
            filter.release();
        }
    }

    @Test
    public void shaderSourcesComeFromRawResources() {
        String vertex = FrameBufferUtil.loadShaderSource(ShaderRes.Shaders.base_vert);
        assertTrue(vertex.contains("attribute vec4 aPosition"));
        assertTrue(FrameBufferUtil.loadShaderSource(Res.Shaders.oes_dynamic_blur_frag).contains("samplerExternalOES"));
        assertTrue(FrameBufferUtil.loadTexture(ShaderRes.Textures.pixar_curves) > 0);
    }
}
