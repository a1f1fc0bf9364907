package com.ralrovik.ralrovik.positionsharing;

import com.ralrovik.ralrovik.poi.PoiWithType;

/**
 * The position of a position-sharing friend on the map: NaN until the server has sent one, with
 * the time it was taken in milliseconds (0 = unknown).
 */
public class PoiFriend extends PoiWithType
{
	private static final long serialVersionUID = 1L;

	private long time = 0;

	public PoiFriend()
	{
		super(Double.NaN, Double.NaN);
		setType("friend");
	}

	/**
	 * A friend is known by its id alone, so an empty id is refused; the add dialog stays open
	 * then.
	 */
	@Override
	public void setIdentifier(final String pIdentifier)
	{
		if ((pIdentifier == null) || (pIdentifier.length() == 0))
			throw new IllegalArgumentException("empty friend id");
		super.setIdentifier(pIdentifier);
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(final long pTime)
	{
		time = pTime;
	}
}
