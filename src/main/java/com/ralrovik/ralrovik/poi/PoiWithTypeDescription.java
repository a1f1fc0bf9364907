/*
 * Extends the typed POI with a free-text description and an optional elevation, and appends the
 * description to the parent's toString text.
 */
package com.ralrovik.ralrovik.poi;

public class PoiWithTypeDescription extends PoiWithType
{
    protected String description = "";
    /**
     * NaN stands for no elevation: hasElevation is false until setElevation gets a real number,
     * and setting Float.NaN again clears it.
     */
    protected float elevation = Float.NaN;

    private static final long serialVersionUID = 1L;

    private static final String CLASS_NAME = "com.ralrovik.ralrovik.poi.PoiWithTypeDescription";

    public PoiWithTypeDescription(final double pLat, final double pLon)
    {
        super(pLat, pLon);

    }

    public PoiWithTypeDescription(final double pLat, final double pLon, final String pName, final String pId)
    {
        super(pLat, pLon, pName, pId);

    }

    public PoiWithTypeDescription(final double pLat, final double pLon, final String pName, final String pId, final String pDescription)
    {
        super(pLat, pLon, pName, pId);
        // Uses the setter; the other constructors leave the description at its empty default.
        setDescription(pDescription);
    }
    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(String pDescription)
    {
        this.description = pDescription;
    }

    public float getElevation()
    {
        return this.elevation;
    }

    public void setElevation(float pElevation)
    {
        this.elevation = pElevation;
    }

    public boolean hasElevation()
    {
        return !Float.isNaN(this.elevation);
    }

    public String toString()
    {
        final StringBuilder s = new StringBuilder();
        s.append("PoiWithTypeDescription: ");
        s.append(super.toString());

        // The description starts as an empty string, so this branch needs setDescription(null);
        // otherwise "abc", for example, adds " description-length: 3 description: abc".
        if (getDescription() == null)
        {
            s.append(" no description");
        }
        else
        {
            s.append(" description-length: ");
            s.append(getDescription().length());
            s.append(" description: ");
            s.append(getDescription());
        }
        return s.toString();
    }
}
