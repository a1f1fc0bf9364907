/*
 * Draws a bar chart of satellite signal-to-noise ratios over a green-to-red vertical gradient, and
 * redraws it whenever a satellite-change broadcast arrives while attached. The gps.useNMEA setting
 * is read on every draw. In NMEA mode the bars cover all satellites of the four constellations;
 * otherwise they show GpsData's used-satellite list sorted by provider and PRN. Each bar gets an
 * equal slice of the width, and both paintSatellite overloads scale SNR to bar height on a 0 to 50
 * range. The top corners show the active count over the total and the data source.
 */
package com.ralrovik.ralrovik.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.gps.GpsSatellite;
import com.ralrovik.ralrovik.gps.NmeaGpsPosition;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.gps.NmeaSatellite;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * view showing the signal strength of the satellites
 */
public class SatelliteSignalView extends View implements RalroVikConfigKeys
{
	private final static String CLASS_NAME = SatelliteSignalView.class.getName();

	public SatelliteSignalView(final Context context)
	{
		super(context);
		init(context);	
	}
	
	public SatelliteSignalView(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Public but empty; both constructors call it.
	 */
	public void init(final Context context)
	{
		
	}
		 
	/**
	 * A broadcast only schedules a redraw, and onDraw fetches the data itself, so the intent's
	 * contents are ignored.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			invalidate();
		}	
	};
		
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Register receiver to get the events
		final IntentFilter filter = new IntentFilter("com.ralrovik.data.nmea.sat.change");					
		getContext().registerReceiver(broadcastReceiver, filter);		
	}

	@Override
	protected void onDetachedFromWindow()
	{			
		super.onDetachedFromWindow();
		// This must pair with the registration in onAttachedToWindow; both calls use the same
		// field instance.
		getContext().unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * draw the content of the view
	 */	
	@Override
	public void onDraw(final Canvas pCanvas)
	{
		Logger.trace(CLASS_NAME, "onDraw", "start");
		
		try
		{
			// The setting is read on every draw, so a change takes effect at the next redraw.
			final Configuration config = ConfigurationAndroid.getInstance();
			final boolean useNmea = config.getBooleanValue("gps.useNMEA", false);

			final Paint paint = new Paint();
	        
			paint.setAntiAlias(true);
			paint.setStrokeWidth(0);

			// sky
			LinearGradient shader = new LinearGradient(0, 0, 0, getHeight(), Color.GREEN, Color.RED, Shader.TileMode.MIRROR);
			// The gradient runs from green at the top to red at the bottom over the full view
			// height, and the bars are drawn on top of it.
			paint.setShader(shader);
			pCanvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
					
			int noUsedSats = 0;
			int noSats = 0;
			if (useNmea)
			{
				final NmeaGpsPosition gps = NmeaPosition.getInstance().getGpsPosition();
				final NmeaGpsPosition glonass = NmeaPosition.getInstance().getGlonassPosition();
				final NmeaGpsPosition beidou = NmeaPosition.getInstance().getBeidouPosition();
				final NmeaGpsPosition galileo = NmeaPosition.getInstance().getGalileoPosition();
			
				final Vector<NmeaSatellite> gpsSats = gps.getSatellites();
				final Vector<NmeaSatellite> glonassSats = glonass.getSatellites();
				final Vector<NmeaSatellite> beidouSats = beidou.getSatellites();
				final Vector<NmeaSatellite> galileoSats = galileo.getSatellites();

				// This total is both the right-hand count and the number of bar slots.
				noSats = gpsSats.size() + glonassSats.size() + beidouSats.size() + galileoSats.size();
				if (noSats > 0)
				{
					// Slots get an integer share of the width: 1080 px and 12 satellites give 90
					// px each, and any leftover pixels stay empty at the right edge.
					int satWidth = getWidth() / Math.max(noSats, 1);
		
					// The index runs across all constellations, so bars continue left to right:
					// GPS, then GLONASS, then BeiDou, then Galileo.
					int iServiceSat = 0;
					int color = Color.rgb(255, 255, 0);
					for (NmeaSatellite sat : gpsSats) 
					{ 
						// A positive SNR gives the bright constellation tint and counts toward the
						// used total; zero or less gives a dim tint.
						color = (sat.getSignalNoiseRatio() > 0 ? Color.rgb(255, 255, 0) : Color.rgb(100, 100, 0));
						paintSatellite(sat, pCanvas, iServiceSat++, satWidth, color);
						if (sat.getSignalNoiseRatio() > 0) noUsedSats++;
					}

					for (NmeaSatellite sat : glonassSats)
					{
						color = (sat.getSignalNoiseRatio() > 0 ? Color.rgb(0, 255, 255) : Color.rgb(0, 100, 100));
						paintSatellite(sat, pCanvas, iServiceSat++, satWidth, color);
						if (sat.getSignalNoiseRatio() > 0) noUsedSats++;
					}

					for (NmeaSatellite sat : beidouSats)
					{
						color = (sat.getSignalNoiseRatio() > 0 ? Color.rgb(255, 0, 0) : Color.rgb(100, 0, 0));
						paintSatellite(sat, pCanvas, iServiceSat++, satWidth, color);
						if (sat.getSignalNoiseRatio() > 0) noUsedSats++;
					}

					for (NmeaSatellite sat : galileoSats)
					{
						color = (sat.getSignalNoiseRatio() > 0 ? Color.rgb(255, 0, 255) : Color.rgb(100, 0, 100));
						paintSatellite(sat, pCanvas, iServiceSat++, satWidth, color);
						if (sat.getSignalNoiseRatio() > 0) noUsedSats++;
					}
				}
			}
			else
			{
				final Vector<GpsSatellite> sats = GpsData.getInstance().getUsedSatellites(); 
				
				// sort satellites by provider, then by prn
				Collections.sort(sats, new Comparator<GpsSatellite>()
				{
					@Override
					public int compare(GpsSatellite sat1, GpsSatellite sat2)
					{
						// Sorts by provider enum ordinal, then by PRN ascending, so each
						// constellation's bars sit together.
						if (sat1.getProvider().ordinal() > sat2.getProvider().ordinal())
							return 1;
						if (sat1.getProvider().ordinal() < sat2.getProvider().ordinal())
							return -1;
						return Integer.compare(sat1.getPrn(), sat2.getPrn());
					}
		        });
				
				// The right-hand total comes from getNrSats, while the slot width is computed from
				// the size of the drawn list.
				noSats = GpsData.getInstance().getNrSats();
				int satWidth = getWidth() / Math.max(sats.size(), 1);

				int iServiceSat = 0;
				int	color = Color.rgb(255, 255, 255);
				for (GpsSatellite sat : sats) 
				{ 
					color = sat.getColorARGB();
					paintSatellite(sat, pCanvas, iServiceSat++, satWidth, color);
					// Here the numerator counts satellites that are usedInFix, not those with a
					// positive SNR.
					if (sat.usedInFix()) noUsedSats++;
				}
			}

			// Shows the active count over the total, such as "7/12", at the top right, and the
			// source label at the top left.
			PaintHelper.paintLargeValue(pCanvas, "" + noUsedSats + "/" + noSats, PaintHelper.ALIGN_TOP | PaintHelper.ALIGN_RIGHT, 1./6);
			PaintHelper.paintLargeValue(pCanvas, (useNmea ? "NMEA" : "Android"), PaintHelper.ALIGN_TOP | PaintHelper.ALIGN_LEFT, 1./6);
		}
		
		catch (final OutOfMemoryError e)
		{
			System.gc();
			Logger.warn(CLASS_NAME, "onDraw", e);
		}
		
		catch (final Throwable t)
		{
			Logger.warn(CLASS_NAME, "onDraw", t);
		}
		Logger.trace(CLASS_NAME, "onDraw", "finished");
	}
	
	/**
	 * paint a satellite
	 * @param sat satellite to paint
	 * @param pCanvas canvas to paint on
	 * @param pSatNr index of the satellite
	 * @param pWidth width of a satellite
	 * @param pColor satellite color to use
	 */
	private void paintSatellite(final NmeaSatellite sat, final Canvas pCanvas, final int pSatNr, final int pWidth, final int pColor)
	{
		// The border is a tenth of the slot width, clamped to 1 to 3 px: a 90 px slot gives 3 and
		// a 15 px slot gives 1.
		int border = Math.min(Math.max(pWidth / 10, 1), 3);
		final Paint paint = new Paint();
        final int textSize = 60;

		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);

		// empty
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		// Bar height is SNR/50 of the view height: a 500 px view with SNR 40 puts the top at
		// 500-400 = 100, and an SNR above 50 puts it above the view. The grey rectangle forms the
		// outline, and the colored one is inset by the border on every side.
		pCanvas.drawRect(pSatNr * pWidth, (int)(getHeight() - getHeight() / 50.0F * sat.getSignalNoiseRatio()), (pSatNr + 1) * pWidth, getHeight() - 1, paint);

		// filled
		paint.setColor(pColor);
		pCanvas.drawRect(pSatNr * pWidth + border, (int)(getHeight() - getHeight() / 50.0F * sat.getSignalNoiseRatio() + border), (pSatNr + 1) * pWidth - border, getHeight() - 1 - border, paint);
		
		// Black labels are centred in the slot: the name sits 5 px above the bottom, and the SNR
		// sits at the bar's top edge.
		final Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The text size is half the slot width, capped at 60.
        textPaint.setTextSize(Math.min(pWidth / 2, textSize));
		
		// prn / name
		if (sat.getName() != null) pCanvas.drawText(sat.getName(), pSatNr * pWidth + pWidth / 2, getHeight() - 5, textPaint);
		
		// snr
		if (sat.getSignalNoiseRatio() > 0) pCanvas.drawText(new DecimalFormat("00").format(sat.getSignalNoiseRatio()), pSatNr * pWidth + pWidth / 2, (float)(getHeight() - getHeight() / 50. * sat.getSignalNoiseRatio()), textPaint);
	}
	
		
	/**
	 * paint a satellite
	 * @param sat satellite to paint
	 * @param pCanvas canvas to paint on
	 * @param pSatNr index of the satellite
	 * @param pWidth width of a satellite
	 * @param pColor satellite color to use
	 */
	private void paintSatellite(final GpsSatellite sat, final Canvas pCanvas, final int pSatNr, final int pWidth, final int pColor)
	{
		// Same layout as the NMEA overload but using getSnr; the PRN label at the bottom is always
		// drawn.
		int border = Math.min(Math.max(pWidth / 10, 1), 3);
        final int textSize = 60;
        
		final Paint paint = new Paint();
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		// empty
		paint.setColor(Color.LTGRAY);
		pCanvas.drawRect(pSatNr * pWidth, (int)(getHeight() - getHeight() / 50.0F * sat.getSnr()), (pSatNr + 1) * pWidth, getHeight() - 1, paint);

		// filled
		paint.setColor(pColor);
		pCanvas.drawRect(pSatNr * pWidth + border, (int)(getHeight() - getHeight() / 50.0F * sat.getSnr() + border), (pSatNr + 1) * pWidth - border, getHeight() - 1 - border, paint);
		
		final Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(Math.min(pWidth / 2, textSize));
		
		pCanvas.drawText("" + sat.getPrn(), pSatNr * pWidth + pWidth / 2, getHeight() - 5, textPaint);
		
		// The SNR label appears only for a positive SNR, padded to two digits, so 7 shows as "07".
		if (sat.getSnr() > 0) pCanvas.drawText(new DecimalFormat("00").format(sat.getSnr()), pSatNr * pWidth + pWidth / 2, (float)(getHeight() - getHeight() / 50. * sat.getSnr()), textPaint);
	}

}
