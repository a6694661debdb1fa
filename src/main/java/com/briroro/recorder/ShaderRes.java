package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * The filters' shader sources (res/raw/*.glsl) and lookup textures (res/drawable-nodpi) by name.
 */
public class ShaderRes {

    public static class Shaders {
        public static final int base_frag = R.raw.base_frag;
        public static final int base_vert = R.raw.base_vert;
        public static final int blur_gaussian_frag = R.raw.blur_gaussian_frag;
        public static final int magic_air_frag = R.raw.magic_air_frag;
        public static final int magic_antique_frag = R.raw.magic_antique_frag;
        public static final int magic_blackcat_frag = R.raw.magic_blackcat_frag;
        public static final int magic_calm_frag = R.raw.magic_calm_frag;
        public static final int magic_cool_frag = R.raw.magic_cool_frag;
        public static final int magic_crayon_frag = R.raw.magic_crayon_frag;
        public static final int magic_emotion_frag = R.raw.magic_emotion_frag;
        public static final int magic_evergreen_frag = R.raw.magic_evergreen_frag;
        public static final int magic_fairy_frag = R.raw.magic_fairy_frag;
        public static final int magic_fragant_frag = R.raw.magic_fragant_frag;
        public static final int magic_ideal_frag = R.raw.magic_ideal_frag;
        public static final int magic_inkwell_frag = R.raw.magic_inkwell_frag;
        public static final int magic_latte_frag = R.raw.magic_latte_frag;
        public static final int magic_lomo_frag = R.raw.magic_lomo_frag;
        public static final int magic_nashville_frag = R.raw.magic_nashville_frag;
        public static final int magic_nostalgia_frag = R.raw.magic_nostalgia_frag;
        public static final int magic_photograph_frag = R.raw.magic_photograph_frag;
        public static final int magic_pixar_frag = R.raw.magic_pixar_frag;
        public static final int magic_records_frag = R.raw.magic_records_frag;
        public static final int magic_romance_frag = R.raw.magic_romance_frag;
        public static final int magic_sakura_frag = R.raw.magic_sakura_frag;
        public static final int magic_sketch_frag = R.raw.magic_sketch_frag;
        public static final int magic_sunny_frag = R.raw.magic_sunny_frag;
        public static final int magic_sunrise_frag = R.raw.magic_sunrise_frag;
        public static final int magic_sunset_frag = R.raw.magic_sunset_frag;
        public static final int magic_sweets_frag = R.raw.magic_sweets_frag;
        public static final int magic_tender_frag = R.raw.magic_tender_frag;
        public static final int magic_valencia_frag = R.raw.magic_valencia_frag;
        public static final int magic_vibrant_frag = R.raw.magic_vibrant_frag;
        public static final int magic_warm_frag = R.raw.magic_warm_frag;
        public static final int magic_whitening_frag = R.raw.magic_whitening_frag;
        public static final int mosaic_blur_frag = R.raw.mosaic_blur_frag;
        public static final int mosaic_hexagon_frag = R.raw.mosaic_hexagon_frag;
        public static final int mosaic_rect_frag = R.raw.mosaic_rect_frag;
        public static final int oes_dynamic_blur_frag = R.raw.oes_dynamic_blur_frag;
        public static final int oes_frag = R.raw.oes_frag;
    }

    public static class Textures {
        public static final int overlay_map = R.drawable.overlay_map;
        public static final int photograph_blow_out = R.drawable.photograph_blow_out;
        public static final int photograph_curves = R.drawable.photograph_curves;
        public static final int photograph_map = R.drawable.photograph_map;
        public static final int photograph_overlay_map_new = R.drawable.photograph_overlay_map_new;
        public static final int pixar_curves = R.drawable.pixar_curves;
        public static final int records_blowout = R.drawable.records_blowout;
        public static final int records_contrast = R.drawable.records_contrast;
        public static final int records_luma = R.drawable.records_luma;
        public static final int records_process = R.drawable.records_process;
        public static final int records_screen = R.drawable.records_screen;
        public static final int valenciagradientmap = R.drawable.valenciagradientmap;
        public static final int valenciamap = R.drawable.valenciamap;
        public static final int vibrant_map = R.drawable.vibrant_map;
        public static final int vignette_map_new = R.drawable.vignette_map_new;
    }
}
