/*
 * A map point whose type string picks its icon: getIcon asks the factory's POI icon set for the
 * icon named by getIconType, which returns the type unless a subclass overrides it.
 */
package com.ralrovik.ralrovik.poi;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.graphics.Bitmap;

/**
 *  represents a POI on the map that has a type
 *
 *      The type string selects the icon of the POI.
 *
 */
public class PoiWithType extends Poi
{
    /**
     * Starts empty rather than null, so toString reports " no type" only after setType(null).
     */
    protected String type = "";
    private static final long serialVersionUID = 1L;

    private static final String CLASS_NAME = "com.ralrovik.ralrovik.poi.PoiWithType";

    public PoiWithType(final double pLat, final double pLon)
    {
        super(pLat, pLon);

    }

    public PoiWithType(final double pLat, final double pLon, final String pName, final String pId)
    {
        super(pLat, pLon, pName, pId);

    }

    public String getType() {
        return this.type;
    }

    public void setType(String pType) {
        this.type = pType;
    }

    public Bitmap getIcon() {
        // Goes through getIconType rather than the field, so a subclass that overrides getIconType
        // changes the icon; "default" is passed along with it to the icon lookup.
        return RalroVikFactory.getInstance().getPoiIcon().getIconByType(this.getIconType(), "default");
    }
    public String getIconType() {
        return getType();
    }

    public String toString()
    {
        final StringBuffer s = new StringBuffer();
        s.append("PoiWithType: ");
        s.append(super.toString());

        if (getType() == null)
        {
            s.append(" no type");
        }
        else
        {
            s.append(" type: ");
            s.append(getType());
        }
        return s.toString();
    }
}
