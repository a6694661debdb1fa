/*
 * Reads per-channel AAC prediction side info: a presence flag, a 5-bit reset group when present,
 * and one used flag per band up to the smaller of maxSfb and the band table's prediction limit. It
 * also keeps 672 predictor states, and all of them are reset at construction.
 */
package com.briroro.recorder;

public class IcPredictor
{
	private boolean predictionPresent;
	private int resetGroup;
	private boolean[] predictionUsed;

	private PredictorState[] predictors = new PredictorState[672];

	public IcPredictor()
	{
		resetAll();
	}

	public void decode(BitReader reader, int maxSfb, ScaleBandInfo bandInfo) throws FlaggedIoException
	{
		bandInfo.getPredictorCount();
		if (predictionPresent = reader.readBool())
		{
			resetGroup = reader.readBits(5);
		}

		int maxPredSfb = bandInfo.getMaxPredictionSfb();
		int limit = Math.min(maxSfb, maxPredSfb);
		predictionUsed = new boolean[limit];

		for (int i = 0; i < limit; i++)
		{
			predictionUsed[i] = reader.readBool();
		}
		Logger.i("icp", "ICPrediction: maxSFB=" + maxSfb + ", maxPredSFB=" + maxPredSfb);
	}

	// ip = iPredict
	private void resetPredictor(int ip)
	{
		// States are created on first reset, so every slot is filled once the constructor has run.
		PredictorState p = predictors[ip];
		if (p == null)
		{
			p = predictors[ip] = new PredictorState();
		}
		p.variance0 = 0;
		p.variance1 = 0;
		p.lastValue0 = 0;
		p.lastValue1 = 0;
		p.corr0 = 16256.0f;
		p.corr1 = 16256.0f;
	}

	private void resetAll()
	{
		for (int i = 0; i < predictors.length; i += 1)
		{
			resetPredictor(i);
		}
	}

	final static class PredictorState
	{
		float lastValue0 = 0;
		float lastValue1 = 0;
		float corr0 = 0;
		float corr1 = 0;
		float variance0 = 1;
		float variance1 = 1;

		private PredictorState()
		{
		}
	}
}
