package com.briroro.recorder;

public class FilterFactory2 {

	/**
	 * Returns a new filter instance on every call. Returns null for a null type and for NONE,
	 * which has no case below, so callers must handle null.
	 */
	public static BaseFilter createFilter(FilterType filterType) {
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
			// The label must match the enum spelling PHOTOGRAGH.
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
		// Any constant without a case reaches this line and yields null.
		return null;
	}
}
