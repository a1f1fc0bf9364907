/*
 * Draws a polar sky plot of satellites on a black canvas, and redraws it whenever a
 * satellite-change broadcast arrives while the view is attached. Each draw reads the display
 * rotation and the current heading from GpsData and rotates the canvas about its centre. It then
 * draws three rings, a crosshair and a north marker, and plots satellites from GpsData or, when
 * the gps.useNMEA setting is true, from the four NMEA constellation positions. Both paintSatellite
 * overloads use the same polar mapping, with the zenith at the centre and the horizon on the outer
 * ring. The canvas is restored before the constellation legend is drawn, so the corner labels stay
 * upright.
 */
package com.ralrovik.ralrovik.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.ralrovik.gps.GpsSatellite;
import com.ralrovik.ralrovik.gps.NmeaGpsPosition;
import com.ralrovik.ralrovik.gps.NmeaPosition;
import com.ralrovik.ralrovik.gps.NmeaSatellite;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;

import java.util.Vector;

/**
 * view showing the satellites on a sky map
 */
public class SatelliteMapView extends View implements RalroVikConfigKeys
{
	private final static String CLASS_NAME = SatelliteMapView.class.getName();

	public SatelliteMapView(final Context context)
	{
		super(context);
		init(context);	
	}
	
	public SatelliteMapView(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Left empty; both constructors call it after the super constructor.
	 */
	private void init(final Context context)
	{
		
	}
	
	/**
	 * A broadcast only schedules a redraw, and onDraw reads the current data itself, so the
	 * intent's contents are never used.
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
		// The receiver is a field, so this registration and the unregister in onDetachedFromWindow
		// act on the same instance.
		getContext().registerReceiver(broadcastReceiver, filter);		
	}

	@Override
	protected void onDetachedFromWindow()
	{			
		super.onDetachedFromWindow();
		// Unregistering a receiver that is not registered throws IllegalArgumentException;
		// catching Throwable logs that case so detaching still completes.
		try
		{
			getContext().unregisterReceiver(broadcastReceiver);
		}
		catch (final Throwable t)
		{
			Logger.warn(CLASS_NAME, "onDetachedFromWindow", t);
		}
	}
	
	/**
	 * draw the content of the view
	 */
	@Override
	public void onDraw(final Canvas pCanvas)
	{
		final String METHOD_NAME = "onDraw";
		Logger.trace(CLASS_NAME, METHOD_NAME, "start");
		
		try
		{
			// reset of UI will use all with black
			pCanvas.drawColor(Color.BLACK);
						
			// get the current rotation (in order to compensate changed SurfaceOrientation)
			final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			// getRotation returns one of the four Surface constants, and the switch turns it into
			// degrees. For example, ROTATION_90 gives 90, which is then subtracted from the canvas
			// rotation.
			final int rotation = windowManager.getDefaultDisplay().getRotation();
			int orientation = 0;
			switch (rotation)
			{
				case Surface.ROTATION_0:	orientation = 0; break;
				case Surface.ROTATION_90:	orientation = 90; break;
				case Surface.ROTATION_180:	orientation = 180; break;
				case Surface.ROTATION_270:	orientation = 270; break;}
			Logger.trace(CLASS_NAME, METHOD_NAME, "orientation: " + orientation);
			
			// save the canvas so we can perform canvas manipulations
			pCanvas.save();

			// rotate
			final float azi = GpsData.getInstance().getDirection();					
			// A NaN direction means no heading is known; the test below treats NaN the same as 0
			// unless the display itself is rotated.
			Logger.info(CLASS_NAME, METHOD_NAME, "azi: " + azi);
			
			// only rotate if the display is rotated or a direction is known
			if (orientation != 0 || (!Float.isNaN(azi) && azi != 0))
			{
				// Turns the map so the current heading points up, then takes off the display
				// rotation. With azi 90 and orientation 0 the canvas turns 270 degrees, so north
				// ends up on the left. An unknown heading turns only by the display rotation.
				pCanvas.rotate((Float.isNaN(azi) ? 0 : (-azi + 360) % 360) - orientation, getWidth() / 2, getHeight() / 2);
			}
			
			// frame
			final Paint paint = new Paint();
			paint.setColor(Color.BLUE);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setStrokeWidth(3);
					
			// draw the dial background with filled triangle
			final int mapRadius = Math.min(getWidth() / 2, getHeight() / 2) - 7;
			pCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mapRadius, paint);
			pCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mapRadius - mapRadius / 3, paint);
			pCanvas.drawCircle(getWidth() / 2, getHeight() / 2, mapRadius - mapRadius / 3 * 2, paint);
			
			// The vertical and horizontal lines cross at the centre and each spans the outer
			// ring's diameter.
			pCanvas.drawLine(getWidth() / 2, getHeight() / 2 - mapRadius, getWidth() / 2, getHeight() / 2 + mapRadius, paint);
			pCanvas.drawLine(getWidth() / 2 - mapRadius, getHeight() / 2, getWidth() / 2 + mapRadius, getHeight() / 2, paint);
			
			// north within dial
			paint.setColor(Color.WHITE	);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			final Path triangle = new Path();
			triangle.setFillType(Path.FillType.EVEN_ODD);
			// The triangle's tip sits at the top of the outer ring, and its base is a fifth of the
			// radius lower and a fifth of the radius wide. It is drawn on the rotated canvas, so
			// it turns with azimuth 0 as used in paintSatellite.
			triangle.moveTo(getWidth() / 2, getHeight() / 2 - mapRadius);
			triangle.lineTo(getWidth() / 2 - mapRadius / 10, getHeight() / 2 - mapRadius + mapRadius / 5);
			triangle.lineTo(getWidth() / 2 + mapRadius / 10, getHeight() / 2 - mapRadius + mapRadius / 5);
			triangle.lineTo(getWidth() / 2, getHeight() / 2 - mapRadius);
			triangle.close();
			pCanvas.drawPath(triangle, paint);
					
			// overlay
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1);
			
			// These flags record which constellations had at least one satellite drawn, so the
			// legend names only those.
			boolean	gpsVisible = false;
			boolean	galileoVisible = false;
			boolean	glonassVisible = false;
			boolean	beidouVisible = false;
			
			// use NMEA data?
			if (!ConfigurationAndroid.getInstance().getBooleanValue("gps.useNMEA", false))
			{
				// paint each satellite
				for (GpsSatellite sat : GpsData.getInstance().getSatellites())
				{
					// determine color
					switch (sat.getProvider())
					{
						// Satellites with an UNKNOWN provider count toward the GPS legend.
						case UNKNOWN: gpsVisible = true; break;
						case GPS: gpsVisible = true; break;
						case GALILEO: galileoVisible = true; break;
						case GLONASS: glonassVisible = true; break;
						case BEIDOU: beidouVisible = true; break;
					}

					// In this branch each satellite supplies its own color, and paintSatellite
					// doubles the dot size when usedInFix is true.
					paint.setColor(sat.getColorARGB());
					
					paintSatellite(sat, pCanvas, mapRadius, paint);
				}
			}
			else
			{
				// The constellations are drawn one after another, so a later one paints over
				// earlier dots at the same point.
				final NmeaGpsPosition gps = NmeaPosition.getInstance().getGpsPosition();
				final NmeaGpsPosition glonass = NmeaPosition.getInstance().getGlonassPosition();
				final NmeaGpsPosition beidou = NmeaPosition.getInstance().getBeidouPosition();
				final NmeaGpsPosition galileo = NmeaPosition.getInstance().getGalileoPosition();
			
				final Vector<NmeaSatellite> gpsSats = gps.getSatellites();
				final Vector<NmeaSatellite> glonassSats = glonass.getSatellites();
				final Vector<NmeaSatellite> beidouSats = beidou.getSatellites();
				final Vector<NmeaSatellite> galileoSats = galileo.getSatellites();
			
				// In NMEA mode the color depends on SNR: a positive value gives the bright tint
				// and anything else a dim one. paintSatellite doubles the dot radius under the
				// same condition.
				for (NmeaSatellite sat : gpsSats)
				{
					// determine color
					if (sat.getSignalNoiseRatio() > 0) paint.setColor(Color.rgb(255, 255, 0)); else paint.setColor(Color.rgb(100, 100, 0));
					paintSatellite(sat, pCanvas, mapRadius, paint);
					gpsVisible = true;
				}
				
				paint.setColor(Color.CYAN);
				for (NmeaSatellite sat : glonassSats)
				{
					// determine color
					if (sat.getSignalNoiseRatio() > 0) paint.setColor(Color.rgb(0, 255, 255)); else paint.setColor(Color.rgb(0, 100, 100));
					paintSatellite(sat, pCanvas, mapRadius, paint);
					glonassVisible = true;
				}
				
				paint.setColor(Color.RED);
				for (NmeaSatellite sat : beidouSats)
				{
					// determine color
					if (sat.getSignalNoiseRatio() > 0) paint.setColor(Color.rgb(255, 0, 0)); else paint.setColor(Color.rgb(100, 0, 0));
					paintSatellite(sat, pCanvas, mapRadius, paint);
					beidouVisible = true;
				}
				
				paint.setColor(Color.YELLOW);
				for (NmeaSatellite sat : galileoSats)
				{
					// determine color
					if (sat.getSignalNoiseRatio() > 0) paint.setColor(Color.rgb(255, 0, 255)); else paint.setColor(Color.rgb(100, 0, 100));
					paintSatellite(sat, pCanvas, mapRadius, paint);
					galileoVisible = true;
				}
			}
			
			// restore the canvas - so we get our rotation removed
			pCanvas.restore();

			// show legend
			if (gpsVisible) PaintHelper.paintLargeValue(pCanvas, "GPS", PaintHelper.ALIGN_TOP | PaintHelper.ALIGN_LEFT, 1./12, GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.GPS));
			// The legends are drawn after restore, so they stay fixed in the screen corners
			// whatever the heading. Their colors come from GpsSatellite.getColorARGB for each
			// provider in both modes.
			if (glonassVisible) PaintHelper.paintLargeValue(pCanvas, "GLONASS", PaintHelper.ALIGN_TOP | PaintHelper.ALIGN_RIGHT, 1./12, GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.GLONASS));
			if (beidouVisible) PaintHelper.paintLargeValue(pCanvas, "BEIDOU", PaintHelper.ALIGN_BOTTOM | PaintHelper.ALIGN_LEFT, 1./12, GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.BEIDOU));
			if (galileoVisible) PaintHelper.paintLargeValue(pCanvas, "GALILEO", PaintHelper.ALIGN_BOTTOM | PaintHelper.ALIGN_RIGHT, 1./12, GpsSatellite.getColorARGB(NmeaGpsPosition.Provider.GALILEO));
		}
		
		catch (final OutOfMemoryError e)
		{
			// An OutOfMemoryError while drawing is logged after a System.gc request, and the frame
			// stays as far as it got; the next redraw tries again.
			System.gc();
			Logger.warn(CLASS_NAME, METHOD_NAME, e);
		}
		
		catch (final Throwable t)
		{
			Logger.warn(CLASS_NAME, METHOD_NAME, t);
		}
		Logger.trace(CLASS_NAME, METHOD_NAME, "finished");
	}
	
	/**
	 * paint a satellite
	 * @param sat satellite to paint
	 * @param pCanvas canvas to paint on
	 * @param pSatRadius radius of the satellite view
	 */
	private void paintSatellite(final NmeaSatellite sat, final Canvas pCanvas, final int pSatRadius, final Paint paint)
	{
		// The distance from the centre is pSatRadius*(90-elevation)/90, with azimuth measured
		// clockwise from up; y is negated because canvas y grows downward. Example: radius 193,
		// azimuth 90 and elevation 45 give x=96 and y=0, right of the centre.
		final int x= (int)(Math.sin(Math.toRadians(sat.getAzimuth())) * pSatRadius / 90 * (90 - sat.getElevation()));
		final int y= -(int)(Math.cos(Math.toRadians(sat.getAzimuth())) * pSatRadius / 90 * (90 - sat.getElevation()));
		// The dot radius is 1% of the smaller view side, doubled for a positive SNR; integer
		// division makes it 0 below 100 px.
		final int radius = Math.min(getWidth(), getHeight()) / 100;
		
		pCanvas.drawCircle(getWidth() / 2 + x, getHeight() / 2 + y, (sat.getSignalNoiseRatio() > 0 ? radius * 2 : radius), paint);
	}
	
	/**
	 * paint a satellite
	 * @param sat satellite to paint
	 * @param pCanvas canvas to paint on
	 * @param pSatRadius radius of the satellite view
	 */
	private void paintSatellite(final GpsSatellite sat, final Canvas pCanvas, final int pSatRadius, final Paint paint)
	{
		// This uses the same polar mapping as the NMEA overload; only the size test differs, using
		// usedInFix instead of SNR.
		final int x= (int)(Math.sin(Math.toRadians(sat.getAzimuth())) * pSatRadius / 90 * (90 - sat.getElevation()));
		final int y= - (int)(Math.cos(Math.toRadians(sat.getAzimuth())) * pSatRadius / 90 * (90 - sat.getElevation()));
		final int radius = Math.min(getWidth(), getHeight()) / 100;
				
		pCanvas.drawCircle(getWidth() / 2 + x, getHeight() / 2 + y, (sat.usedInFix() ? radius * 2 : radius), paint);
	}
	
}
