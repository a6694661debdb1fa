/*
 * Maps FilterType values to picker entries (string and icon resources) and to the filter objects
 * that render them. getAllFilters walks the enum in declaration order and keeps only the types
 * that buildFilter knows. createFilter builds a new BaseFilter subclass on each call. The two
 * switches cover different sets: BLACKCAT, LOMO, NASHVILLE and VALENCIA can be created but get no
 * picker entry, while NONE gets an entry but createFilter returns null for it.
 */
package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;

public class FilterFactory {
    /**
     * The list order follows FilterType.values(). So the enum's declaration order, not the switch
     * below, decides each entry's position, including which item the adapter treats as its head at
     * position 0.
     */
    public static ArrayList<FilterItem> getAllFilters() {
        ArrayList<FilterItem> items = new ArrayList<>();
        FilterType[] types = FilterType.values();
        for (FilterType type : types) {
            // A null from buildFilter means the type has no picker entry, so it is skipped rather
            // than added as a placeholder.
            FilterItem item = buildFilter(type);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private static FilterItem buildFilter(FilterType type) {
        // A new item is made on each call, so a caller may change its fields without affecting
        // lists built by other calls.
        FilterItem item = new FilterItem();
        item.type = type;
        switch (type) {
            // NONE sets only a name, so its iconRes keeps the int default of 0.
            case NONE:
                item.nameRes = R.string.fenix_common_none;
                break;
            case AIR:
                item.nameRes = R.string.fenix_video_filter_air;
                item.iconRes = R.drawable.fenix_video_filter_air;
                break;
            case CALM:
                item.nameRes = R.string.fenix_video_filter_calm;
                item.iconRes = R.drawable.fenix_video_filter_calm;
                break;
            case COOL:
                item.nameRes = R.string.fenix_video_filter_cool;
                item.iconRes = R.drawable.fenix_video_filter_cool;
                break;
            case WARM:
                item.nameRes = R.string.fenix_video_filter_warm;
                item.iconRes = R.drawable.fenix_video_filter_warm;
                break;
            case FAIRY:
                item.nameRes = R.string.fenix_video_filter_fairy;
                item.iconRes = R.drawable.fenix_video_filter_fairy;
                break;
            case IDEAL:
                item.nameRes = R.string.fenix_video_filter_ideal;
                item.iconRes = R.drawable.fenix_video_filter_ideal;
                break;
            case LATTE:
                item.nameRes = R.string.fenix_video_filter_latte;
                item.iconRes = R.drawable.fenix_video_filter_latte;
                break;
            case PIXAR:
                item.nameRes = R.string.fenix_video_filter_pixar;
                item.iconRes = R.drawable.fenix_video_filter_pixar;
                break;
            case SUNNY:
                item.nameRes = R.string.fenix_video_filter_sunny;
                item.iconRes = R.drawable.fenix_video_filter_sunny;
                break;
            case CRAYON:
                item.nameRes = R.string.fenix_video_filter_crayon;
                item.iconRes = R.drawable.fenix_video_filter_crayon;
                break;
            case SAKURA:
                item.nameRes = R.string.fenix_video_filter_sakura;
                item.iconRes = R.drawable.fenix_video_filter_sakura;
                break;
            case SKETCH:
                item.nameRes = R.string.fenix_video_filter_sketch;
                item.iconRes = R.drawable.fenix_video_filter_sketch;
                break;
            case SUNSET:
                item.nameRes = R.string.fenix_video_filter_sunset;
                item.iconRes = R.drawable.fenix_video_filter_sunset;
                break;
            case SWEETS:
                item.nameRes = R.string.fenix_video_filter_sweets;
                item.iconRes = R.drawable.fenix_video_filter_sweets;
                break;
            case TENDER:
                item.nameRes = R.string.fenix_video_filter_tender;
                item.iconRes = R.drawable.fenix_video_filter_tender;
                break;
            case ANTIQUE:
                item.nameRes = R.string.fenix_video_filter_antique;
                item.iconRes = R.drawable.fenix_video_filter_antique;
                break;
            case EMOTION:
                item.nameRes = R.string.fenix_video_filter_emotion;
                item.iconRes = R.drawable.fenix_video_filter_emotion;
                break;
            case FRAGANT:
                item.nameRes = R.string.fenix_video_filter_fragrant;
                item.iconRes = R.drawable.fenix_video_filter_fragrant;
                break;
            case INKWELL:
                item.nameRes = R.string.fenix_video_filter_inkwell;
                item.iconRes = R.drawable.fenix_video_filter_inkwell;
                break;
            case RECORDS:
                item.nameRes = R.string.fenix_video_filter_records;
                item.iconRes = R.drawable.fenix_video_filter_records;
                break;
            case ROMANCE:
                item.nameRes = R.string.fenix_video_filter_romance;
                item.iconRes = R.drawable.fenix_video_filter_romance;
                break;
            case SUNRISE:
                item.nameRes = R.string.fenix_video_filter_sunrise;
                item.iconRes = R.drawable.fenix_video_filter_sunrise;
                break;
            case VIBRANT:
                item.nameRes = R.string.fenix_video_filter_vibrant;
                item.iconRes = R.drawable.fenix_video_filter_vibrant;
                break;
            case EVERGREEN:
                item.nameRes = R.string.fenix_video_filter_evergreen;
                item.iconRes = R.drawable.fenix_video_filter_evergreen;
                break;
            case NOSTALGIA:
                item.nameRes = R.string.fenix_video_filter_nostalgia;
                item.iconRes = R.drawable.fenix_video_filter_nostalgia;
                break;
            case WHITENING:
                item.nameRes = R.string.fenix_video_filter_whitening;
                item.iconRes = R.drawable.fenix_video_filter_whitening;
                break;
            case PHOTOGRAGH:
                item.nameRes = R.string.fenix_video_filter_photograph;
                item.iconRes = R.drawable.fenix_video_filter_photograph;
                break;
            // Reached by BLACKCAT, LOMO, NASHVILLE, VALENCIA and any other value not listed above.
            // Those types produce no item, and getAllFilters drops them.
            default:
                return null;
        }
        return item;
    }

	/**
	 * Constructs a new renderer object on every call for each type that has a case below.
	 */
	public static BaseFilter createFilter(FilterType filterType) {
		// A switch on a null enum throws NullPointerException, so this guard turns a null type
		// into a null result instead.
		if(filterType == null) {
			return null;
		}

		switch (filterType) {
			case AIR:
				return new AirFilter();
			case BLACKCAT:
				return new BlackCatFilter();
			case WHITENING:
				return new WhiteningFilter();
			case ROMANCE:
				return new RomanceFilter();
			case SAKURA:
				return new SakuraFilter();
			case VIBRANT:
				return new VibrantFilter();
			case IDEAL:
				return new IdealFilter();
			case ANTIQUE:
				return new AntiqueFilter();
			case CALM:
				return new CalmFilter();
			case RECORDS:
				return new RecordsFilter();
			case PHOTOGRAGH:
				return new PhotographFilter();
			case INKWELL:
				return new InkwellFilter();
			case EMOTION:
				return new EmotionFilter();
			case LOMO:
				return new LomoFilter();
			case FRAGANT:
				return new FragrantFilter();
			case NASHVILLE:
				return new NashvilleFilter();
			case PIXAR:
				return new PixarFilter();
			case VALENCIA:
				return new ValenciaFilter();
			case FAIRY:
				return new FairyFilter();
			case EVERGREEN:
				return new EvergreenFilter();
			case COOL:
				return new CoolFilter();
			case SUNNY:
				return new SunnyFilter();
			case LATTE:
				return new LatteFilter();
			case WARM:
				return new WarmFilter();
			case TENDER:
				return new TenderFilter();
			case SWEETS:
				return new SweetsFilter();
			case NOSTALGIA:
				return new NostalgiaFilter();
			case SUNRISE:
				return new SunriseFilter();
			case SUNSET:
				return new SunsetFilter();
			case CRAYON:
				return new CrayonFilter();
			case SKETCH:
				return new SketchFilter();
		}
		// NONE and any type without a case fall through to here and return null. No exception is
		// thrown, so callers must handle null.
		return null;
	}
}
