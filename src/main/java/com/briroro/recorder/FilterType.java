package com.briroro.recorder;

/**
 * Selectable colour filters. FilterFactory creates one filter per constant except NONE, which
 * produces null there. A new constant needs a matching case in the factory.
 */
public enum FilterType {
    /**
     * 原片
     */
    NONE,
    /**
     * 樱花
     */
    SAKURA,

    AIR,
    /**
     * 平静
     */
    CALM,

    /**
     * 拿铁
     */
    LATTE,

    /**
     * 理想
     */
    IDEAL,

    /**
     * 怀旧
     */
    ANTIQUE,

    /**
     * 唱片
     */
    RECORDS,

    /**
     * Built as PhotographFilter by FilterFactory.
     */
    PHOTOGRAGH,

    /**
     * 浪漫
     */
    ROMANCE,

    /**
     * 美白
     */
    WHITENING,

    /**
     * 落日
     */
    SUNSET,

    /**
     * 朝阳
     */
    SUNRISE,

    NOSTALGIA,

    /**
     * 皮克斯
     */
    PIXAR,

    /**
     * 情绪
     */
    EMOTION,
    /**
     * 温柔
     */
    TENDER,

    /**
     * 冷艳
     */
    COOL,
    /**
     * 长青
     */
    EVERGREEN,

    /**
     * 艳阳
     */
    SUNNY,
    /**
     * 墨韵
     */
    INKWELL,

    /**
     * 素描
     */
    SKETCH,
    /**
     * 蜡笔
     */
    CRAYON,

    /**
     * 温暖
     */
    WARM,
    /**
     * 芳香
     */
    FRAGANT,

    VIBRANT,

    FAIRY,

    SWEETS,

    BLACKCAT,

    /**
     * LOMO卡片
     */
    LOMO,

    NASHVILLE,

    VALENCIA
}
